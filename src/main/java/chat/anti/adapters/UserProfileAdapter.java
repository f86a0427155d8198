/*
 * Binds Person profiles to rows showing a name, a role badge, an activity dot, a karma/gender/age
 * line or a bio, a blessing marker and an avatar. Each bind resets the recycled row's indicators
 * and then sets them from the person's data. The avatar is composed on a fresh background thread
 * and posted back through Activity.runOnUiThread. Rows are looked up in the list given to the
 * constructor, the same list ArrayAdapter holds.
 */
package chat.anti.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.helpers.AvatarCache;
import chat.anti.lite.R;
import chat.anti.model.Person;
import chat.anti.views.RoundedImageView;

import java.util.Date;
import java.util.List;

public class UserProfileAdapter extends ArrayAdapter<Person> {
    protected Activity activity;
    /**
     * The same list instance ArrayAdapter holds; getView indexes it directly by position.
     */
    protected List<Person> profiles;

    public UserProfileAdapter(Activity activity, List<Person> profileList) {
        super(activity, R.layout.users_profiles, profileList);
        this.activity = activity;
        profiles = profileList;
    }

    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ProfileViewHolder {
        TextView nameView;
        TextView modStatusView;
        TextView infoView;
        ImageView avatarView;
        ImageView onlineView;
        RoundedImageView blessingView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ProfileViewHolder holder;

        if (convertView == null) {

            vi = LayoutInflater.from(activity).inflate(R.layout.users_profiles, null);
            holder = new ProfileViewHolder();
            holder.nameView = vi.findViewById(R.id.name);
            holder.modStatusView = vi.findViewById(R.id.modstatus);
            holder.infoView = vi.findViewById(R.id.info);
            holder.avatarView = vi.findViewById(R.id.avatar);
            holder.onlineView = vi.findViewById(R.id.online);
            holder.blessingView = vi.findViewById(R.id.blessing);

            vi.setTag(holder);
        } else {

            holder = (ProfileViewHolder) vi.getTag();
        }

        Person person = profiles.get(position);

        final int karma = person.getKarma();
        final boolean female = person.isFemale();
        final int age = person.getAge();
        String name = person.getName();
        final int avatarId = person.getAvatarId();
        final int blessed = person.getBlessed();
        final boolean blocked = person.isBlocked();
        final Date lastOnline = person.getLastOnline();
        // Captured once per bind and compared against lastOnline in milliseconds.
        final long now = new Date().getTime();
        final String publicBio = person.getBio();

        // A recycled row may still show the previous person's badge or dot, so both are hidden and
        // the dot drawable is restored to green before the checks below.
        holder.modStatusView.setVisibility(View.GONE);
        holder.onlineView.setVisibility(View.INVISIBLE);
        holder.onlineView.setImageDrawable(activity.getResources().getDrawable(R.drawable.button_green_5dp));

        if (blocked) {
            // A blocked person gets the visible green dot whatever lastOnline holds.
            holder.onlineView.setVisibility(View.VISIBLE);
            holder.onlineView.setImageDrawable(activity.getResources().getDrawable(R.drawable.button_green_5dp));
        } else {
            // With no lastOnline the dot stays invisible from the reset above.
            if (lastOnline != null) {
                long delta = now - lastOnline.getTime();
                // Within four hours (4 × 3,600,000 ms = 14,400,000 ms) the yellow drawable is
                // shown.
                if (delta <= 4 * 3600000L) {//half active within 4 hours
                    holder.onlineView.setVisibility(View.VISIBLE);
                    holder.onlineView.setImageDrawable(activity.getResources().getDrawable(R.drawable.rounded_5dp_yellow));
                } else if (delta > 4 * 3600000L) {
                    holder.onlineView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The founder badge wins over the others; otherwise getAdmin() == 1 shows MOD even when
        // isMod() is also true.
        if (person.isFounder()) {
            holder.modStatusView.setVisibility(View.VISIBLE);
            holder.modStatusView.setText(activity.getString(R.string.FOUNDER));
            holder.modStatusView.setTextColor(activity.getResources().getColor(R.color.light_green));
        } else if (person.isMod() || person.getAdmin() == 1) {

            if (person.getAdmin() == 1) {//admin
                holder.modStatusView.setText(activity.getString(R.string.MOD));
                holder.modStatusView.setTextColor(activity.getResources().getColor(R.color.light_red_true));
            } else {
                holder.modStatusView.setText(activity.getString(R.string.GROUP_MOD));
                holder.modStatusView.setTextColor(activity.getResources().getColor(R.color.lightBlueNotTrans));
            }
            holder.modStatusView.setVisibility(View.VISIBLE);
        }

        // Ages of 55 and above collapse to "55+": age 54 stays "54", while age 60 shows "55+".
        String ageString = "" + age;
        if (age >= 55) ageString = "55+";

        String genderString = "\uD83D\uDEB9";
        if (female) genderString = "\uD83D\uDEBA";

        int color = 0;

        // Later checks overwrite earlier ones, so karma 50 ends red, 500 golden, 5000 light green
        // and 20000 purple.
        if (karma >= 10000) color = activity.getResources().getColor(R.color.purple);
        if (karma < 10000) color = activity.getResources().getColor(R.color.light_green);
        if (karma < 1000) color = activity.getResources().getColor(R.color.golden);
        if (karma < 100) color = activity.getResources().getColor(R.color.red);

        // For karma 250, a female person and age 60 this gives "₭250 /", the second glyph, then "/
        // 55+" and the trailing tag, which Html.fromHtml parses below.
        String info = "₭" + karma + " /" + genderString + "/ " + ageString + "</font>";

        holder.nameView.setText(name);
        holder.infoView.setText(Html.fromHtml(info));
        holder.infoView.setTextColor(color);

        // A bio replaces the info line only when karma is exactly 0, and a colon is then added to
        // the name.
        if (publicBio != null && karma == 0) {
            name += ":";
            holder.nameView.setText(name);
            holder.infoView.setText(publicBio);
            holder.infoView.setTextColor(activity.getResources().getColor(R.color.light_gray));
        }

        holder.avatarView.setVisibility(View.VISIBLE);
        // tags and avatar are held in finals so the background Runnable can capture them.
        final List<String> tags = person.getAccessories();
        final ImageView avatar = holder.avatarView;
        // Clears the previous person's bitmap so it is not shown while the new one is composed.
        holder.avatarView.setImageResource(android.R.color.transparent);
        // The tag now holds this Person; the UI-thread callback compares it by reference, so a
        // later bind of this view to any other object, even one with equal data, drops this
        // result.
        holder.avatarView.setTag(person);

        // A new thread is started on every bind. If the row is recycled before it finishes, the
        // tag no longer holds this person and the late result is dropped.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = AvatarCache.composeAvatar(avatarId, tags, activity, 0.3f, 1, null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (avatar.getTag() == person) avatar.setImageBitmap(bitmap);
                    }
                });
            }
        });
        thread.start();

        // Reset to invisible for recycled rows before the check below.
        holder.blessingView.setVisibility(View.INVISIBLE);
        // The blessing view shows only when blessed is exactly 1.
        if (blessed == 1) holder.blessingView.setVisibility(View.VISIBLE);

        return vi;
    }
}
