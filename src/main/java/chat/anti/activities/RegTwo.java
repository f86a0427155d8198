/*
 * Creates the Parse account in the second sign-up step from the password typed here and the
 * username passed in the intent. A text watcher validates each edit and turns the continue button,
 * and the passwordValid flag it guards, on or off. After a successful sign-up the user is bound
 * and stored locally, the login and account list are saved to "prefs", the public IP is fetched
 * and RegThree is opened. Referral records and a taken-username message are handled in the sign-up
 * callback.
 */
package chat.anti.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import chat.anti.callbacks.BaseCallback;
import chat.anti.model.Person;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.helpers.IpAddressFetcher;
import chat.anti.lite.R;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.List;

@SuppressWarnings("ALL")
public class RegTwo extends ActionBarActivity
{
    private Button continueButton;
    private EditText passwordField;
    /**
     * Comes from the "username" intent extra and can be null, which onContinueClicked reports as
     * an error.
     */
    private String username;
    private TextView passwordStatus;
    private ParseUser currentUser;
    /**
     * Set only by enableContinueButton and disableContinueButton, so it always matches the button
     * state.
     */
    private boolean passwordValid;
    private AntiChatDatabase database;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_two);
        database = AntiChatDatabase.getInstance(this);
        AppHelper.trackScreen("second screen (enter password)", this);
        continueButton = (Button)findViewById(R.id.continue_btn);
        passwordField = (EditText)findViewById(R.id.password_field);
        passwordStatus = (TextView)findViewById(R.id.password_status);
        username = getIntent().getStringExtra("username");
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onContinueClicked();
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Enter or the Done action submits like the button; returning false keeps the
                // editor's default handling.
                if((event != null && event.getKeyCode() ==  KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    onContinueClicked();
                }
                return false;
            }
        });
        passwordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                try
                {
                    // Validation checks a trimmed, lower-cased copy, while onContinueClicked sends
                    // the trimmed text with its original case.
                    String password = s.toString().trim().toLowerCase();
                    if(AppHelper.isValidPassword(password))
                    {
                        passwordStatus.setVisibility(View.GONE);
                        enableContinueButton();
                    }
                    else
                    {
                        passwordStatus.setVisibility(View.VISIBLE);
                        disableContinueButton();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        AppHelper.showKeyboard(passwordField, this);
        // Starts disabled, so a password has to pass validation before continuing.
        disableContinueButton();
    }

    private void enableContinueButton()
    {
        passwordValid = true;
        continueButton.setEnabled(true);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_green));
    }

    private void disableContinueButton()
    {
        passwordValid = false;
        continueButton.setEnabled(false);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_gray));
    }

    /**
     * Ignored unless the last edit produced a valid password. A missing username shows an error
     * and closes the screen instead of signing up.
     */
    private void onContinueClicked()
    {
        if(passwordValid)
        {
            String password = passwordField.getText().toString().trim();
            if(username != null && password != null)
            {
                signUpUser(username.trim(), password);
            }
            else
            {
                AppHelper.showMessage(this,getString(R.string.ERROR_TRY_LATER), 2);
                finish();
            }
        }
    }

    private void signUpUser(final String uname, final String pass)
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        // "default" marks that no referrer was stored; only other values create a Referrals record
        // after sign-up.
        final String referrer = prefs.getString("referrer", "default");

        String lang = ChatActions.getLocaleCode();


        AppHelper.showProgress(this);
        String androidDeviceId = "android_v" + AppHelper.getAppVersion(this);

        final ParseUser user = new ParseUser();

        user.setUsername(uname);
        user.setPassword(pass);

        String countryCode = AppHelper.getCountryCode(this);

        // Country is sent lower-cased, and only when a non-empty code is known.
        if (countryCode != null && !countryCode.isEmpty()) {
            user.put("country", countryCode.toLowerCase());
        }

        user.put("lang", lang);
        user.put("androidDeviceiId", androidDeviceId);

        user.signUpInBackground(new SignUpCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if(e == null)
                {
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // launch is set to 1 and committed before onUserReady continues the flow.
                    editor.putInt("launch", 1);
                    editor.commit();

                    AppHelper.trackScreen("finished second screen (password)", RegTwo.this);

                    // login=false makes onUserReady fetch the IP and open RegThree; shownext=true
                    // makes it save an initial local profile.
                    onUserReady(ParseUser.getCurrentUser(), uname, pass, false, true);

                    if (!referrer.equals("default")) {

                        ParseObject referral = new ParseObject("Referrals");
                        referral.put("username", uname);
                        referral.put("referrer", referrer);
                        referral.saveInBackground();
                    }
                }
                else
                {
                    String message = e.getMessage();

                    // Sign-up errors whose message mentions an existing or taken username get a
                    // specific message; all other errors go to AppHelper.handleError.
                    if ((message.contains("already") && message.contains("exists")) ||
                            (message.contains("username") && message.contains("taken"))) {

                        AppHelper.showMessage(RegTwo.this, getString(R.string.USERNAME_TAKEN), 3);
                    } else {

                        AppHelper.handleError(e, RegTwo.this);
                    }
                }
                AppHelper.hideProgress(RegTwo.this);
            }
        });
    }

    /**
     * Called after sign-up. The login flag skips the IP fetch and navigation, and shownext
     * controls whether a Person with age 0 is written to the local database.
     */
    private void onUserReady(final ParseUser user, final String uname, final String pass, boolean login, boolean shownext)
    {
        AppHelper.bindUser(user, this);
        currentUser = AppHelper.getCurrentUser(this.getApplicationContext());
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String detectedCountry = AppHelper.selectedCountryName;
        // The detected country name is stored unless it is empty or the "NO CODE" marker.
        if(detectedCountry != null && !detectedCountry.isEmpty() && !detectedCountry.equals("NO CODE"))
        {
            editor.putString("country", detectedCountry);
        }
        editor.commit();
        if(!login)
        {
            fetchIpAddress();
        }
        
        if(shownext)
        {
            final Person person = AppHelper.createPerson(currentUser);
            person.setAge(0);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    database.saveProfile(person, currentUser.getObjectId());
                }
            }).start();
        }

        if (!login)
            openNextScreen(uname, pass, shownext);

        // Delete followed by insert on a background thread leaves one local row for this user id,
        // even if it was stored before.
        new Thread(new Runnable() {
            @Override
            public void run() {

                database.deleteUser(currentUser.getObjectId());
                database.insertUser(currentUser.getObjectId());
            }
        }).start();
    }

    private void fetchIpAddress()
    {
        // onStart stores the fetched address when it is a String. onFinish posts another
        // fetchIpAddress call 10 seconds later on a Handler, so fetching repeats while this keeps
        // being reached.
        IpAddressFetcher.fetchPublicIp(this, new BaseCallback() {

            @Override
            public void onStart(Object data) {
                if(data instanceof String)
                {
                    AppHelper.saveIpAddress((String)data, RegTwo.this, currentUser);
                }
            }

            @Override
            public void onFinish(Object data) {

                    Log.i("RETRYING_IPS", "error getting ip");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchIpAddress();
                        }
                    }, 10000);
            }
        });
    }

    /**
     * Saves the login and progress flags, adds the username to the stored account list, optionally
     * starts the cloud sync, and then replaces this screen with RegThree.
     */
    private void openNextScreen(String uname, String pass, boolean shownext)
    {
        AppHelper.hideKeyboard(this);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("sentSms", 0);
        editor.putString("username", uname);
        // These are the credentials RegThree reads back when started with "force_login".
        editor.putString("password", pass);
        editor.putBoolean("passedregone", true);
        editor.putBoolean("passedregtwo", true);

        String accountsString = prefs.getString("accounts", "");
        List<String> accounts = ChatActions.splitCommaList(accountsString);

        // The comma-separated account list only gains the username when it is not already present,
        // so repeated sign-ups do not add duplicates.
        if (!accounts.contains(uname)) {

            accounts.add(uname);

            String newAccounts = AppHelper.serializeAccounts(accounts);
            editor.putString("accounts", newAccounts);
        }

        editor.commit();

        if (AppHelper.cloudSyncEnabled) {
            database.runSyncTask(getApplicationContext(), currentUser.getUsername(), this);
        }
        
        Intent next = new Intent(this, RegThree.class);
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(next);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Shared static screen state; onPause resets it to "none" and not visible.
        AppHelper.currentScreen = "register2";
        AppHelper.screenVisible = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }
}
