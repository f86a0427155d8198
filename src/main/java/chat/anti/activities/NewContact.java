/*
 * Lets the signed-in user add a local contact by typing a name and a phone number and tapping the
 * done menu item. The number is cleaned and normalized by AppHelper into a username. It is then
 * saved through AntiChatDatabase.addContact under the current user's username, and the
 * screen closes. The screen reports a view to the application's analytics Tracker on creation, and
 * it keeps AppHelper's shared screen and foreground flags in step with its lifecycle.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import chat.anti.MainApplication;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseUser;

public class NewContact extends ActionBarActivity {


    private ParseUser user;
    protected EditText nameField;
    protected EditText numberField;
    private AntiChatDatabase chatDatabase;

    private String from;
    private int invited;

    private String chatName;


    private Tracker tracker;

    private RelativeLayout root;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_new_contact);

        nameField = (EditText)findViewById(R.id.newContactName);
        numberField = (EditText)findViewById(R.id.newContactNumber);

        root = (RelativeLayout)findViewById(R.id.root);

        // Any touch on the background hides the keyboard. Returning false leaves the touch
        // unconsumed, so normal handling still happens.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppHelper.hideKeyboard(NewContact.this);
                return false;
            }
        });

        // The Tracker comes from MainApplication, so this cast requires the app's Application
        // class to be MainApplication.
        tracker = ((MainApplication) getApplication()).getTracker();

        tracker.setScreenName("new contact");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        user = AppHelper.getCurrentUser(getApplicationContext());
        chatDatabase = AntiChatDatabase.getInstance(NewContact.this);


        from = getIntent().getStringExtra("from");
        chatName = getIntent().getStringExtra("chatname");

        invited = getIntent().getIntExtra("invited",0);

        nameField.requestFocus();
    }


    /**
     * Both fields must hold at least two characters. Otherwise nothing is saved, the activity
     * stays open and an error message is shown.
     */
    private void addContact() {

        String name = nameField.getText().toString();
        String phone = numberField.getText().toString();

        if (name.length() > 1 && phone.length() > 1) {

            // The typed number is cleaned and then normalized, and that string becomes the
            // contact's username key. The same number typed with different formatting should
            // therefore map to the same contact.
            String username = AppHelper.stripNonDigits(phone);
            username = AppHelper.stripNonDigits(username);
            chatDatabase.addContact(user.getUsername(),name,username);

            closeActivity();

        }
        else {
            AppHelper.showMessage(this,getString(R.string.ERROR_TRY_LATER), 2);


        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done:
                // The done item is the only path that saves. The event is still passed on to the
                // superclass afterwards.
                addContact();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeActivity() {

        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        closeActivity();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // These shared AppHelper flags mark this screen as visible. onPause clears them.
        AppHelper.currentScreen = "new_contact";
        AppHelper.screenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }
}
