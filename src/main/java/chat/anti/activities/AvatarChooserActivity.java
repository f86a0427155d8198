/*
 * Shows every avatar id in a grid, highlights the one passed in the my_avatar extra and, on a tap,
 * saves the tapped id as the signed-in Parse user's avatar. onCreate fills avatarIds once, and
 * both the adapter and the click listener index into that list, so a grid position maps straight
 * to an avatar id. saveAvatar shows a progress dialog until the background save answers and closes
 * the screen only when it succeeds.
 */
package chat.anti.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.lite.R;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of every avatar (ids 1-112, 200-209, 300-304) with the current one (extra my_avatar)
 * marked; a tap saves the pick as the user's avatar and closes the screen.
 */
public class AvatarChooserActivity extends ActionBarActivity {

    /**
     * Avatar ids in grid order: 1-112, then 200-209, then 300-304, 127 entries in all.
     */
    private final List<Integer> avatarIds = new ArrayList<>();
    /**
     * Avatar to highlight; 0 when the extra is missing, which matches no id in the list, so
     * nothing is highlighted or scrolled to.
     */
    private int myAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_chooser);

        myAvatar = getIntent().getIntExtra("my_avatar", 0);
        for (int id = 1; id <= 112; id++) avatarIds.add(id);
        for (int id = 200; id <= 209; id++) avatarIds.add(id);
        for (int id = 300; id <= 304; id++) avatarIds.add(id);

        GridView grid = (GridView) findViewById(R.id.avatar_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return avatarIds.size();
            }

            @Override
            public Object getItem(int position) {
                return avatarIds.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The avatar id doubles as the row id, e.g. position 112 gives id 200.
                return avatarIds.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are recycled, so the bitmap and the background are both set on every call;
                // otherwise a reused cell would keep its old highlight.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(AvatarChooserActivity.this);
                    imageView.setAdjustViewBounds(true);
                }
                int id = avatarIds.get(position);
                imageView.setImageBitmap(AvatarCache.composeAvatar(id, null, AvatarChooserActivity.this, 0.5f, 1, null));
                imageView.setBackgroundColor(id == myAvatar ? Color.LTGRAY : Color.TRANSPARENT);
                return imageView;
            }
        });
        // Scrolls only when the current avatar is listed, since indexOf would give -1 otherwise.
        if (avatarIds.contains(myAvatar)) {
            grid.setSelection(avatarIds.indexOf(myAvatar));
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveAvatar(avatarIds.get(position));
            }
        });
    }

    private void saveAvatar(int avatarId) {
        ParseUser user = AppHelper.getCurrentUser(this);
        // Without a signed-in user nothing is changed and the screen stays open.
        if (user == null) {
            AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            return;
        }
        // The field is set on the local user before the save, so after a failed save it still
        // holds the new value while handleError reports the error and the screen stays open.
        user.put("avatar", avatarId);
        AppHelper.showProgress(this);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                AppHelper.hideProgress(AvatarChooserActivity.this);
                if (e == null) {
                    finish();
                } else {
                    AppHelper.handleError(e, AvatarChooserActivity.this);
                }
            }
        });
    }
}
