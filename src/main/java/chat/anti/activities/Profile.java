/*
 * Shows the signed-in user's avatar with the selected accessories and the karma, and lets them
 * edit the profile name. Without a user it shows an error and closes at once. saveProfile writes
 * the trimmed name on the user and saves in the background; only a successful save sets the
 * ever_edited_profile pref and closes the screen.
 */
package chat.anti.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * The own profile: avatar and karma, and the profile name, which is saved on the user.
 */
public class Profile extends ActionBarActivity {

    private EditText nameField;
    private ParseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ImageView avatarView = (ImageView) findViewById(R.id.profile_avatar);
        TextView karmaView = (TextView) findViewById(R.id.profile_karma);
        nameField = (EditText) findViewById(R.id.profile_name_field);
        Button saveButton = (Button) findViewById(R.id.profile_save);

        user = AppHelper.getCurrentUser(this);
        if (user == null) {
            AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            finish();
            return;
        }

        // The avatar extra, when present, wins over the user's stored avatar, which is only the
        // default.
        int avatar = getIntent().getIntExtra("avatar", user.getInt("avatar"));
        avatarView.setImageBitmap(AvatarCache.composeAvatar(avatar, ChatActions.getSelectedAccessories(user, this), this, 1.0f, 2, null));
        // Karma is rating minus antiKarma, e.g. 120 and 20 give 100.
        karmaView.setText(getString(R.string.profile_view_karma, user.getInt("rating") - user.getInt("antiKarma")));
        nameField.setText(user.getString("profileName"));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    private void saveProfile() {
        // The trimmed name is saved as it is, even when empty.
        user.put("profileName", nameField.getText().toString().trim());
        AppHelper.showProgress(this);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                AppHelper.hideProgress(Profile.this);
                if (e == null) {
                    SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
                    editor.putBoolean("ever_edited_profile", true);
                    // commit writes synchronously, so the flag is stored before the screen closes.
                    editor.commit();
                    finish();
                } else {
                    AppHelper.handleError(e, Profile.this);
                }
            }
        });
    }
}
