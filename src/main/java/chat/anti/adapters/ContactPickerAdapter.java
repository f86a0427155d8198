/*
 * Adapts a list of ContactItem rows for a picker, where each row's look is chosen by the item's
 * type string: separators, buttons and info rows, plain contacts, and user rows with an avatar and
 * a karma line. Row count and row lookup both go through the ContactFilter built in the
 * constructor, so filtering, reloading and clearing all act through that one object. Views are
 * recycled with a holder stored in each row's tag, so every bind first restores default colors and
 * visibilities before the type switch applies its own.
 */
package chat.anti.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.helpers.AvatarCache;
import chat.anti.lite.R;
import chat.anti.model.ContactItem;
import chat.anti.views.RoundedImageView;

import java.util.List;

public class ContactPickerAdapter extends ArrayAdapter<ContactItem> implements Filterable {

    /**
     * contacts and filteredContacts start as the same list reference handed to the constructor,
     * and both are passed to ContactFilter.
     */
    protected List<ContactItem> contacts;
    protected List<ContactItem> filteredContacts;
    protected Context context;

    /**
     * Set in the constructor and never cleared in this class, so getFilter's lazy branch does not
     * run for adapters built here.
     */
    private ContactFilter filter;

    public ContactPickerAdapter(Context context, List<ContactItem> contacts) {
        // The full list also goes to ArrayAdapter, but getCount and getView are overridden to read
        // the filter's list instead.
        super(context, R.layout.single_contact_picker_layout, contacts);
        this.context = context;
        this.contacts = contacts;
        this.filteredContacts = contacts;
        filter = new ContactFilter(contacts, filteredContacts, this, context);
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; it is stored as the row's
     * tag.
     */
    public static class ContactViewHolder {
        TextView nameView;
        TextView numberView;
        TextView usernameView;
        RelativeLayout rootLayout;

        ImageView avatarView;
        RoundedImageView blessingView;
        ProgressBar spinnerView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ContactViewHolder holder;

        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // holder attached as the tag; otherwise the tag still holds the holder from that earlier
        // inflation.
        if (convertView == null) {

            vi = LayoutInflater.from(context).inflate(R.layout.single_contact_picker_layout, null);
            holder = new ContactViewHolder();
            holder.nameView = vi.findViewById(R.id.contactNameSingle);
            holder.numberView = vi.findViewById(R.id.contactNumberSingle);
            holder.usernameView = vi.findViewById(R.id.username);
            holder.rootLayout = vi.findViewById(R.id.single_picker_root);

            holder.avatarView = vi.findViewById(R.id.avatar);
            holder.blessingView = vi.findViewById(R.id.blessing);
            holder.spinnerView = vi.findViewById(R.id.spinner);

            vi.setTag(holder);
        } else {
            holder = (ContactViewHolder) vi.getTag();
        }

        // The position indexes filter.getFilteredContacts(), which matches getCount(); indexing the contacts
        // list here could pick the wrong item once a filter is applied.
        final ContactItem contactItem = filter.getFilteredContacts().get(position);

        // The type selects the row style. A null type throws in the String switch, and
        // unknown values leave the defaults set below.
        final String type = contactItem.getType();
        // Recycled rows keep whatever the previous item set, so colors and visibilities are reset
        // here; without this, a separator's white background or a user row's avatar would carry
        // over to the next item bound to the same view.
        holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
        holder.numberView.setTextColor(context.getResources().getColor(R.color.gray));
        holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.background));

        holder.nameView.setVisibility(View.VISIBLE);
        holder.numberView.setVisibility(View.VISIBLE);
        holder.avatarView.setVisibility(View.GONE);
        holder.blessingView.setVisibility(View.GONE);
        holder.usernameView.setVisibility(View.GONE);
        holder.spinnerView.setVisibility(View.GONE);

        switch (type) {
            case "AC_SEPARATOR":
            case "NORM_SEPARATOR":
            case "GLOBAL_SEPARATOR":
                holder.nameView.setText(contactItem.getName());
                // Separators show only the name, in black on a white background.
                holder.numberView.setVisibility(View.GONE);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.black));
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            break;

            case "BUTTON_GROUP":
            case "BUTTON_RANDOM":
            case "AC_INFO":
            case "CONTACT_SYNCH":
            case "no_results":
                holder.nameView.setText(contactItem.getName());
                holder.numberView.setText(contactItem.getDescription());
                holder.numberView.setTextColor(context.getResources().getColor(R.color.gray));
                break;

            case "search_button":
                // Only the search_button row shows the spinner.
                holder.spinnerView.setVisibility(View.VISIBLE);
                holder.nameView.setText(contactItem.getName());
                holder.numberView.setText(contactItem.getDescription());
                holder.numberView.setTextColor(context.getResources().getColor(R.color.gray));
                break;

            // Plain contacts keep the default white name and gray description set above.
            case "NORMAL_CONTACT":
                holder.nameView.setText(contactItem.getName());
                holder.numberView.setText(contactItem.getDescription());
                break;

            case "ANTICHAT_CONTACT":
            case "GLOBAL_CONTACT":
                bindContactView(contactItem, holder);
                break;
            default:
                break;
        }
        return vi;
    }

    /**
     * Fills a user row: the gender glyph, the blessing view and the avatar.
     */
    private void bindContactView(ContactItem contact, ContactViewHolder holder) {
        // The footer goes into the username view, which is made visible only for these user rows.
        String name = contact.getName();
        String footer = contact.getFooter();
        holder.nameView.setText(name);
        holder.usernameView.setVisibility(View.VISIBLE);
        holder.usernameView.setText(footer);

        String genderString = "\uD83D\uDEB9";
        // The female flag picks the second glyph literal; otherwise the first one stays.
        if (contact.isFemale()) genderString = "\uD83D\uDEBA";

        int karma = contact.getRating();
        int age = contact.getAge();

        int color = 0;

        // Later checks overwrite earlier ones, so the lowest matching band wins: karma 500 passes
        // the <10000 check (light green) and then <1000 (golden) but not <100, ending golden;
        // karma 15000 stays purple, and any negative value ends red.
        if (karma >= 10000) color = context.getResources().getColor(R.color.purple);
        if (karma < 10000) color = context.getResources().getColor(R.color.light_green);
        if (karma < 1000) color = context.getResources().getColor(R.color.golden);
        if (karma < 100) color = context.getResources().getColor(R.color.red);

        // For karma 250 and age 30 this builds "₭250 /", the glyph, then "/ 30" and the trailing
        // tag, which Html.fromHtml parses before display.
        String info = "₭" + karma + " /" + genderString + "/ " + age + "</font>";
        holder.numberView.setText(Html.fromHtml(info));
        holder.numberView.setTextColor(color);

        holder.avatarView.setVisibility(View.VISIBLE);
        int avatarId = contact.getAvatarId();
        boolean blessed = contact.isBlessed();

        // Hidden first and shown again only when blessed, so a recycled row from a blessed contact
        // does not keep the view.
        holder.blessingView.setVisibility(View.GONE);
        if (blessed) holder.blessingView.setVisibility(View.VISIBLE);
        // The avatar bitmap is composed here on the calling thread during the bind, from the
        // avatar id and the contact's accessories.
        Bitmap bitmap = AvatarCache.composeAvatar(avatarId, contact.getAccessories(), context, 0.3f, 1, null);
        holder.avatarView.setImageBitmap(bitmap);
    }

    /**
     * Counting the filter's list keeps getCount in step with the positions getView indexes.
     */
    @Override
    public int getCount() {
        return filter.getFilteredContacts().size();
    }

    /**
     * Returns the filter's current list, not the list given to the constructor.
     */
    public List<ContactItem> getContacts() {
        return filter.getFilteredContacts();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter(contacts, filteredContacts, this, context);
        }
        return filter;
    }

    /**
     * Delegates to ContactFilter; any change to the displayed rows comes from the filter's list.
     */
    public void reloadContacts() {
        filter.reload();
    }

    /**
     * Delegates to ContactFilter.clear; getCount and getView then read whatever list the filter
     * holds.
     */
    public void clearFilter() {
        filter.clear();
    }

}
