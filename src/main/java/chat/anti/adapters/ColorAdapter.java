/*
 * Shows a list of color options, each row a swatch filled with the option's parsed color and a
 * mark shown only when that option is selected. Rows are recycled through a view holder stored in
 * the row's tag. getItem, colorAt and getColors all read the one list given to the constructor.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.lite.R;
import chat.anti.model.Option;

import java.util.List;

public class ColorAdapter extends BaseAdapter {

    /**
     * The list passed to the constructor is kept as is, so changes made through getColors show
     * once the host calls notifyDataSetChanged.
     */
    private List<Option> colors;
    private Context context;


    public Object getItem(int i) {
        return colorAt(i);
    }

    public ColorAdapter(Context context, List<Option> options) {
        this.context = context;
        this.colors = options;
    }

    public int getCount() {
        return colors.size();
    }

    public Option colorAt(int position) {
        return colors.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    // create a view for each color
    public View getView(int position, View convertView, ViewGroup parent) {

        ColorViewHolder holder;
        LayoutInflater inflater;

        if (convertView == null) {
            holder = new ColorViewHolder();
            inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.msg_color_layout, null);

            holder.selectedMark = convertView.findViewById(R.id.selectedMark);
            holder.colorSwatch = convertView.findViewById(R.id.color);

            convertView.setTag(holder);
        } else {
            holder = (ColorViewHolder) convertView.getTag();
        }

        Option option = colors.get(position);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // option must hold a valid color string.
        int color = Color.parseColor(option.getColor());
        // mutate gives this row its own drawable state, so setting the color does not repaint
        // other swatches that share the same background.
        GradientDrawable colorSwatch = (GradientDrawable) holder.colorSwatch.getBackground().mutate();
        colorSwatch.setColor(color);

        boolean selected = option.isSelected();
        // The selected flag marks the selected color; it is set on every bind so recycled rows do
        // not keep the old mark.
        if (selected)
            holder.selectedMark.setVisibility(View.VISIBLE);
        else
            holder.selectedMark.setVisibility(View.GONE);

        return convertView;
    }

    public List<Option> getColors() {
        return colors;
    }

    public static class ColorViewHolder {
        TextView selectedMark;
        ImageView colorSwatch;
    }
}
