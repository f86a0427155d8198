/*
 * Shows each Language as a row with its display label and a checkbox reflecting its enabled flag,
 * reusing row views through a holder kept in the view's tag.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Language;

import java.util.List;

public class LanguagePickerAdapter extends ArrayAdapter<Language> {

    protected List<Language> languages;
    protected Context context;

    public LanguagePickerAdapter(Context context, List<Language> languages) {
        super(context, R.layout.language_picker_item_layout, languages);
        this.context = context;
        this.languages = languages;

    }

    /**
     * Returns the list passed to the constructor, which is also the adapter's backing list, so
     * callers see the same Language objects the rows read from.
     */
    public List<Language> getLanguages() {
        return languages;
    }

    public static class LanguageViewHolder {
        TextView nameView;
        CheckBox checkBox;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        LanguageViewHolder holder;

        if (convertView == null) {

            vi = LayoutInflater.from(context).inflate(R.layout.language_picker_item_layout, null);
            holder = new LanguageViewHolder();
            holder.nameView = vi.findViewById(R.id.langname);
            holder.checkBox = vi.findViewById(R.id.langCB);

            vi.setTag(holder);
        } else {
            holder = (LanguageViewHolder) vi.getTag();
        }

        // getItem reads ArrayAdapter's backing list; a null item leaves the recycled row's
        // previous text and check state in place.
        Language language = getItem(position);
        if (language != null) {

            // The stored name goes through AppHelper.getLanguageLabel before it is shown.
            String name = AppHelper.getLanguageLabel(language.getName());
            holder.nameView.setText(name);
            // Only the checkbox state is set; no change listener is attached here, so toggling the
            // box does not update the Language.
            holder.checkBox.setChecked(language.isEnabled());
        }

        return vi;
    }
}
