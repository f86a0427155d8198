/*
 * Shows one user's profile and, for anyone but the signed-in user, the actions on them. onCreate
 * picks the source: the session user for one's own id, else the cached Person from
 * AntiChatDatabase, else a background fetch; showUser and the cache path both end in showProfile,
 * which also fills the fields the buttons use later. Block and unblock call ChatActions, then
 * update the local block tables on a worker thread while showBlocked swaps the two buttons. The
 * complaint button appears only with a dialogue id and a message id, and a successful report
 * returns RESULT_OK with the reported user.
 */
package chat.anti.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.KeyValue;
import chat.anti.model.Person;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

/**
 * Shows a user's name, avatar, karma and age: the own user from the session, others from the
 * local profile, or from the server when none is stored. For others it offers a private chat,
 * block/unblock and, when opened from a chat with a message to point at, a complaint; after a
 * complaint it returns RESULT_OK with complained, userId and msgtext.
 */
public class ProfileView extends ActionBarActivity {

    private ImageView avatarView;
    private TextView nameView;
    private TextView karmaView;
    private TextView ageView;
    private Button blockButton;
    private Button unblockButton;

    private String userId;
    private String myId;
    /**
     * Set by showProfile; the chat button passes it as the nick, so it is null until a profile has
     * been shown.
     */
    private String name;
    /**
     * Starts from the avatar extra; showProfile replaces it only with a non-zero id.
     */
    private int avatar;
    /**
     * Accessories of the shown profile, reused to draw the complaint dialog icon.
     */
    private List<String> accessories;
    /**
     * 1 marks a private chat; block, unblock and report pass it on as a boolean.
     */
    private int privateFlag;
    private AntiChatDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);

        avatarView = (ImageView) findViewById(R.id.profile_view_avatar);
        nameView = (TextView) findViewById(R.id.profile_view_name);
        karmaView = (TextView) findViewById(R.id.profile_view_karma);
        ageView = (TextView) findViewById(R.id.profile_view_age);
        Button chatButton = (Button) findViewById(R.id.profile_view_private_chat);
        blockButton = (Button) findViewById(R.id.profile_view_block);
        unblockButton = (Button) findViewById(R.id.profile_view_unblock);
        Button complainButton = (Button) findViewById(R.id.profile_view_complain);

        userId = getIntent().getStringExtra("userId");
        avatar = getIntent().getIntExtra("avatar", 0);
        privateFlag = getIntent().getIntExtra("private", 0);
        final String dialogueId = getIntent().getStringExtra("dialogueId");
        final String messageText = getIntent().getStringExtra("message");
        String messageId = getIntent().getStringExtra("messageId");
        // The message to report is the first that is set of the messageId, last_message and
        // last_photo extras.
        if (messageId == null) {
            messageId = getIntent().getStringExtra("last_message");
        }
        if (messageId == null) {
            messageId = getIntent().getStringExtra("last_photo");
        }
        final String reportedId = messageId;

        ParseUser currentUser = AppHelper.getCurrentUser(this);
        if (currentUser == null || userId == null) {
            AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            finish();
            return;
        }
        myId = currentUser.getObjectId();
        db = AntiChatDatabase.getInstance(this);

        // Every action starts hidden, so one's own profile, which returns below, shows none of
        // them.
        chatButton.setVisibility(View.GONE);
        blockButton.setVisibility(View.GONE);
        unblockButton.setVisibility(View.GONE);
        complainButton.setVisibility(View.GONE);

        if (userId.equals(myId)) {
            showUser(currentUser);
            return;
        }

        Person profile = db.loadProfile(userId, myId);
        // loadProfile hands back a Person even when nothing is cached; a null user id in it means
        // no cached profile.
        if (profile.getUserId() != null) {
            showProfile(profile.getName(), profile.getKarma(), profile.getAge(), profile.getAvatarId(), profile.getAccessories());
        } else {
            // The actions below are wired at once, without waiting for this fetch; until it
            // answers the name used by the chat button is still null.
            ParseUser.getQuery().getInBackground(userId, new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        showUser(user);
                    } else {
                        AppHelper.handleError(e, ProfileView.this);
                    }
                }
            });
        }

        chatButton.setVisibility(View.VISIBLE);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.startChat(userId, name, ProfileView.this, false, false);
            }
        });

        // The starting block state comes from the local silent list.
        showBlocked(db.isSilent(userId, myId));
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActions.blockUser(userId, ProfileView.this, privateFlag == 1, new BaseCallback() {
                    @Override
                    public void onStart(Object object) {
                        // The database writes run on a worker thread; the buttons switch right
                        // away without waiting for them.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A block is recorded three ways: the block pair, the silent entry
                                // that showBlocked is driven by, and the censoring of this
                                // sender's stored messages.
                                db.saveBlock(new KeyValue(myId, userId));
                                db.addSilent(userId, myId);
                                db.censorMessagesBySender(userId);
                            }
                        }).start();
                        showBlocked(true);
                    }
                });
            }
        });
        unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActions.unblockUser(userId, ProfileView.this, privateFlag == 1, new BaseCallback() {
                    @Override
                    public void onStart(Object object) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                db.deleteBlock(myId, userId);
                                db.removeSilent(userId, myId);
                            }
                        }).start();
                        showBlocked(false);
                    }
                });
            }
        });

        // Without a dialogue and a message to point at there is nothing to report, so the button
        // stays hidden.
        if (dialogueId != null && reportedId != null) {
            complainButton.setVisibility(View.VISIBLE);
            complainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog icon is drawn from the avatar and accessories showProfile last
                    // stored.
                    Bitmap bitmap = AvatarCache.composeAvatar(avatar, accessories, ProfileView.this, 0.3f, 0, null);
                    BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
                    AppHelper.showComplainDialog(messageText != null ? messageText : "", icon, ProfileView.this, new BaseCallback() {
                        @Override
                        public void onStart(Object object) {
                            // Only a chosen reason string leads to a report; Cancel calls nothing.
                            if (object instanceof String) {
                                AppHelper.reportMessage(dialogueId, reportedId, userId, privateFlag == 1, (String) object, ProfileView.this, new BaseCallback() {
                                    @Override
                                    public void onStart(Object o) {
                                        // The caller gets the reported user id and the message
                                        // text back with RESULT_OK.
                                        Intent data = new Intent();
                                        data.putExtra("complained", true);
                                        data.putExtra("userId", userId);
                                        data.putExtra("msgtext", messageText);
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    private void showUser(ParseUser user) {
        showProfile(user.getString("profileName"), user.getInt("rating") - user.getInt("antiKarma"), user.getInt("age"), user.getInt("avatar"), ChatActions.getSelectedAccessories(user, this));
    }

    private void showProfile(String name, int karma, int age, int avatarId, List<String> accessories) {
        this.name = name;
        // A zero id keeps the avatar taken from the intent extra.
        if (avatarId != 0) {
            avatar = avatarId;
        }
        this.accessories = accessories;
        nameView.setText(name);
        karmaView.setText(getString(R.string.profile_view_karma, karma));
        // An age of zero or less leaves the age field empty.
        if (age > 0) {
            ageView.setText(getString(R.string.profile_view_age, age));
        }
        avatarView.setImageBitmap(AvatarCache.composeAvatar(avatar, accessories, this, 1.0f, 2, null));
    }

    private void showBlocked(boolean blocked) {
        // Exactly one of the two buttons is visible at a time.
        blockButton.setVisibility(blocked ? View.GONE : View.VISIBLE);
        unblockButton.setVisibility(blocked ? View.VISIBLE : View.GONE);
    }
}
