/*
 * Runs the login screen, where a user signs in with a username or with a phone number and country
 * dial code, plus a password. The screen toggles between the two modes, and the mode in force
 * decides the path. Username logins go straight to Parse. Phone logins first ask the
 * getUsernameByPhone cloud function for the matching username. On success, preference flags and
 * credentials are saved, the local database user row and favorites are refreshed on background
 * threads, and the main slider screen replaces this one. The selected country is shared state:
 * loadCountries must run before the saved-username check in onCreate, because that check reads the
 * country code field it fills.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.adapters.CountryAdapter;
import chat.anti.model.Country;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.lite.R;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends ActionBarActivity {
    protected TextView switchInputView;
    protected TextView forgotPasswordView;
    protected EditText phoneField;
    private EditText usernameField;
    protected EditText countryCodeField;
    protected EditText passwordField;
    private ParseUser currentUser;
    private RelativeLayout numberLayout;
    private RelativeLayout rootLayout;
    private RelativeLayout usernameLoginLayout;
    private List<Country> countryList;
    private Country selectedCountry;
    private AntiChatDatabase databaseHelper;
    private SharedPreferences prefs;
    private TextWatcher phoneTextWatcher;
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private Button loginButton;
    private Tracker tracker;
    /**
     * Cleared in onCreate when a saved username already exists, so saveLoginAndOpenMain writes the
     * autologin preference only when no username was stored.
     */
    private boolean autoLoginEnabled = true;
    /**
     * Makes the first tap on a non-empty phone field clear it once; later taps keep the text.
     */
    private boolean phoneCleared;
    private int retryCount = 0;
    /**
     * True while the username layout is shown; submitLogin uses it to choose between the username
     * path and the phone path.
     */
    private boolean usingUsername;
    /**
     * Set by taps on the country code, password and phone fields.
     */
    boolean userTouched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard closed when the screen opens; a failure here is only logged.
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        databaseHelper = AntiChatDatabase.getInstance(this);
        phoneCleared = false;
        try {
            // Obtain the shared Tracker instance.
            Application application = getApplication();
            // The tracker comes only from MainApplication; with any other Application class no
            // screen view is sent and tracker stays null.
            if (application instanceof MainApplication) {
                tracker = ((MainApplication) application).getTracker();
                tracker.setScreenName("login screen");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switchInputView = (TextView) findViewById(R.id.switchInput);
        forgotPasswordView = (TextView) findViewById(R.id.forgotpw);
        countryCodeField = (EditText) findViewById(R.id.country_code);
        usernameField = (EditText) findViewById(R.id.usernamefield);
        phoneField = (EditText) findViewById(R.id.phonefield);
        passwordField = (EditText) findViewById(R.id.passwordfield);
        usernameLoginLayout = (RelativeLayout) findViewById(R.id.usernameloginlayout);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the keyboard's Done action submits; returning
                // false lets the default editor handling continue.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    submitLogin();
                }
                return false;
            }
        });
        loginButton = (Button) findViewById(R.id.loginbtn);
        numberLayout = (RelativeLayout) findViewById(R.id.number_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.login_root);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecoverPasswordDialog();
            }
        });

        // Each direct child of the root layout hides the keyboard when touched and returns false,
        // so the touch still reaches the child's own handlers.
        int childCount = rootLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = rootLayout.getChildAt(i);
            child.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppHelper.hideKeyboard(LoginActivity.this);
                    return false;
                }
            });
        }
        phoneField.setText("");

        // Stays disabled until loadCountries has built the country list, so the picker cannot open
        // on an empty list.
        countryCodeField.setEnabled(false);
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userTouched = true;
                showCountryPicker();
            }
        });
        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userTouched = true;
            }
        });
        loadCountries();
        boolean autologin = prefs.getBoolean("autologin", false);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        boolean justLoggedOut = getIntent().getBooleanExtra("just_logged_out", false);
        boolean stickToMainAcc = getIntent().getBooleanExtra("stick_to_mainacc", false);
        String selectedCountryName = prefs.getString("country", "").toUpperCase();
        // When asked to stick to the main account, the first saved account name is placed in the
        // username field with an empty password.
        if (stickToMainAcc) {
            fillStickyAccount();
        }
        // Username mode is the default before any saved login is examined.
        showUsernameLogin();
        if (!username.isEmpty()) {
            autoLoginEnabled = false;
            // Reads the dial code that loadCountries has put into the field. If the field shows
            // +44 and the saved username is 447700900123, callingCode is 44 and the phone field
            // receives 7700900123 in phone mode.
            String code = countryCodeField.getText().toString();
            String callingCode = AppHelper.stripNonDigits(code);
            if (!callingCode.isEmpty() && username.startsWith(callingCode)) {
                String justPhone = username.substring(callingCode.length(), username.length());
                showPhoneLogin();
                phoneField.setText(justPhone);
            } else {
                showUsernameLogin();
                usernameField.setText(username);
            }
            // Focus moves to the phone field even when username mode was chosen.
            phoneField.requestFocus();
        }

        phoneField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userTouched = true;
                if (!phoneField.getText().toString().isEmpty() && !phoneCleared) {
                    phoneCleared = true;
                    phoneField.setText("");
                }
            }
        });
        // Reformats on every edit. The watcher removes itself first because formatPhoneField calls
        // setText, which would otherwise fire afterTextChanged again without end.
        phoneTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneField.removeTextChangedListener(phoneTextWatcher);
                formatPhoneField();
                phoneField.addTextChangedListener(phoneTextWatcher);
            }
        };
        // Formats any text already placed in the phone field before the watcher is attached.
        formatPhoneField();
        phoneField.addTextChangedListener(phoneTextWatcher);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
        enableLoginButton();
    }

    private void showRecoverPasswordDialog() {
        // Each option button cancels the dialog before starting recovery, so the dialog never
        // stays behind the recovery screen.
        final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
        dialog.setIcon(R.mipmap.logo);
        dialog.setTitle(getString(R.string.HOW_YOU_WANT_TO_RESET_PW));
        View view = getLayoutInflater().inflate(R.layout.recover_pw_alertdialog, null);
        dialog.setView(view);
        Button emailButton = (Button) view.findViewById(R.id.emailbutton);
        Button phoneButton = (Button) view.findViewById(R.id.phonebutton);
        Button cancelButton = (Button) view.findViewById(R.id.cancelbutton);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startRecoverPassword(true);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startRecoverPassword(false);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

            }
        });
        dialog.show();
    }

    private void startRecoverPassword(boolean emailMethod) {
        Intent intent = new Intent(LoginActivity.this, RecoverPasswordActivity.class);
        // email_method tells the recovery screen whether email (true) or phone (false) was chosen.
        intent.putExtra("email_method", emailMethod);
        startActivity(intent);
    }

    private void enableLoginButton() {
        loginButton.setEnabled(true);
        loginButton.setTextColor(getResources().getColor(R.color.white));
        loginButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_green));
    }

    private void fillStickyAccount() {
        // Only the first entry of the comma-split accounts preference is used; with no saved
        // accounts nothing changes and no message is shown.
        List<String> accounts = ChatActions.splitCommaList(prefs.getString("accounts", ""));
        if (accounts.size() > 0) {
            String account = accounts.get(0);
            usernameField.setText(account);
            passwordField.setText("");
            AppHelper.showMessage(LoginActivity.this, getString(R.string.STICK_TO_ONE_ACCOUNT), 3);
        }
    }

    private void showUsernameLogin() {
        numberLayout.setVisibility(View.GONE);
        usernameLoginLayout.setVisibility(View.VISIBLE);
        usingUsername = true;
        try {
            getSupportActionBar().setTitle(getString(R.string.YOUR_USERNAME) + ":");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switchInputView.setText(getString(R.string.LOGIN_BY_PHONE));
        // The listener is replaced on each switch, so the link always toggles to the opposite
        // mode.
        switchInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneLogin();
            }
        });
    }

    private void showPhoneLogin() {
        numberLayout.setVisibility(View.VISIBLE);
        usernameLoginLayout.setVisibility(View.GONE);
        usingUsername = false;
        switchInputView.setText(getString(R.string.LOGIN_BY_USERNAME));
        switchInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUsernameLogin();
            }
        });
    }

    /**
     * Does nothing until a country is selected. With a dial code of +44 and 7700900123 typed, a
     * valid number formats to +44 7700 900123; the leading dial code is then cut off, so the field
     * keeps only the rest. The cursor is moved to the end after the rewrite.
     */
    private void formatPhoneField() {
        if (selectedCountry != null) {
            String phone = phoneField.getText().toString();
            String countryCode = selectedCountry.getDialCode();
            String fullPhone = countryCode + phone;
            String formatted = formatPhoneNumber(fullPhone, selectedCountry.getIsoCode());
            String trimmed = formatted.startsWith(countryCode) ? formatted.substring(countryCode.length(), formatted.length()) : formatted;
            phoneField.setText(trimmed);
            phoneField.setSelection(trimmed.length());
        }
    }

    private String formatPhoneNumber(String phone, String iso) {
        // Formatting is tried only for strings of 6 to 19 characters and never for the UN iso of
        // the NO CODE entry. Numbers that parse but are not valid, and any input outside these
        // bounds, are returned unchanged.
        if (phone != null && !phone.isEmpty() && !iso.equals("UN") && phone.length() > 5 && phone.length() < 20) {
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, iso);
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                AppHelper.logError("EXC012 phone number format:" + phone, LoginActivity.this);
            }
        }
        return phone;
    }

    private void submitLogin() {
        String phone = phoneField.getText().toString().trim();
        String username = usernameField.getText().toString().trim().toLowerCase();
        String code = selectedCountry != null ? selectedCountry.getDialCode() : "";
        final String password = passwordField.getText().toString().trim();
        // Digits of dial code plus phone form the phone login, e.g. +44 and 7700 900123 give
        // 447700900123. In username mode the trimmed, lower-cased username replaces it.
        String fullLogin = AppHelper.stripNonDigits(code + phone);
        if (usingUsername) {
            fullLogin = username;
        }

        // An empty login or empty password silently does nothing: no message is shown and no
        // progress indicator appears.
        if (!fullLogin.isEmpty() && !password.isEmpty()) {
            if (selectedCountry != null) {
                AppHelper.selectedCountryName = selectedCountry.getName();
            }

            AppHelper.showProgress(this);
            // The progress indicator shown here is hidden by the callbacks of logIn or of the
            // cloud call on error.
            AppHelper.refreshState(this);
            if (usingUsername) {
                logIn(fullLogin, password);
            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("phone", fullLogin);
                int versionCode = AppHelper.getVersionCode(this);
                // The app version code is sent as a string alongside the phone digits and build
                // flavor.
                params.put("v", String.valueOf(versionCode));
                if ("lite".equals("teen"))
                    params.put("teen", true);
                params.put("androidFlavor", AppHelper.getFlavor());
                final String phoneNumber = fullLogin;
                ParseCloud.callFunctionInBackground("getUsernameByPhone", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object fetchedUsername, ParseException e) {
                        if (e == null) {
                            // A successful lookup returns the account's real username, which is
                            // then used for the Parse login.
                            if (fetchedUsername instanceof String) {
                                String actualUsername = (String) fetchedUsername;
                                logIn(actualUsername, password);
                            }
                        } else {
                            String message = e.getMessage();
                            message = message.toLowerCase();
                            // When the server reports no user for the number, the phone digits
                            // themselves are tried as the username, for accounts whose username is
                            // the number. Any other error is reported and the progress indicator
                            // hidden.
                            if (message.contains("no users found with such a phone number")) {
                                logIn(phoneNumber, password);
                            } else {
                                AppHelper.handleError(e, LoginActivity.this);
                                AppHelper.hideProgress(LoginActivity.this);
                            }
                        }
                    }
                });
            }
        }
    }

    private void logIn(final String login, final String password) {
        AppHelper.showProgress(this);
        if (selectedCountry != null) {
            AppHelper.selectedCountryName = selectedCountry.getName();
        }

        // Parse usernames are matched in lower case, and the same lower-cased value is what gets
        // saved on success.
        final String lowerLogin = login.toLowerCase();
        ParseUser.logInInBackground(lowerLogin, password, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                if (e == null) {
                    onLoginSuccess(user, lowerLogin, password, false);
                } else {
                    int errorCode = e.getCode();
                    // OBJECT_NOT_FOUND is treated as wrong credentials: a message is shown and the
                    // password field is cleared for a new attempt. All other errors go to the
                    // shared handler.
                    if (errorCode == ParseException.OBJECT_NOT_FOUND) {
                        AppHelper.showMessage(LoginActivity.this, getString(R.string.WRONG_PASSWORD), 2);
                        passwordField.setText("");
                    } else {
                        AppHelper.handleError(e, LoginActivity.this);
                    }
                }
                // Runs after both outcomes, so the progress indicator is hidden whether login
                // succeeded or failed.
                AppHelper.hideProgress(LoginActivity.this);
            }
        });
    }

    private void onLoginSuccess(ParseUser user, String lowerLogin, String password, boolean justLoggedOut) {
        // The user is bound first so that getCurrentUser returns it; every later step depends on
        // currentUser being set.
        AppHelper.bindUser(user, LoginActivity.this);
        currentUser = AppHelper.getCurrentUser(getApplicationContext());
        SharedPreferences.Editor editor = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        String countryName = AppHelper.selectedCountryName;
        // The country is saved only when a name is known, so a login without a selected country
        // keeps any earlier country preference.
        if (countryName != null && !countryName.isEmpty()) {
            editor.putString("country", countryName);
        }
        // All registration-step flags are marked passed so a returning user skips the sign-up
        // steps; commit writes them synchronously before the main screen opens.
        editor.putBoolean("passedregone", true);
        editor.putBoolean("passedregtwo", true);
        editor.putBoolean("passedregthree", true);
        editor.putBoolean("passedregfour", true);
        editor.putBoolean("passedregfive", true);
        editor.putBoolean("passedregsix", true);
        editor.putBoolean("ever_edited_profile", true);
        editor.putBoolean("logged_in", true);
        editor.putBoolean("did_login", true);
        editor.commit();
        AppHelper.registerDevice(LoginActivity.this);
        AppHelper.setupAccount(currentUser.getObjectId(), LoginActivity.this, null, justLoggedOut);
        // This finishes the activity, but the database refresh and favorites sync below still
        // start, since they run on their own threads.
        saveLoginAndOpenMain(lowerLogin, password);
        // Deleting before inserting replaces the user's row instead of adding a duplicate; it runs
        // off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                databaseHelper.deleteUser(currentUser.getObjectId());
                databaseHelper.insertUser(currentUser.getObjectId());
            }
        }).start();
        syncFavorites();
    }

    /**
     * Favorites are pulled from the server only when the local store has none for this user, so an
     * existing local list is never merged or overwritten.
     */
    private void syncFavorites() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null) {
                    List<String> existingFavorites = databaseHelper.loadFavourites(currentUser.getObjectId());
                    if (existingFavorites == null || existingFavorites.isEmpty()) {
                        // The favorites live on the user's related more object, which must be
                        // fetched before its fields can be read; if there is no such object,
                        // nothing is synced.
                        ParseObject more = currentUser.getParseObject("more");
                        if (more != null) {
                            more.fetchInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(final ParseObject object, ParseException e) {
                                    if (e == null) {
                                        // A new thread keeps the database inserts off the thread
                                        // the fetch callback is delivered on.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each server favorite is added locally and one
                                                // update notification follows; a missing favorites
                                                // list adds nothing and sends no notification.
                                                List<String> favorites = object.getList("favorites");
                                                if (favorites != null) {
                                                    for(String favorite : favorites) {
                                                        databaseHelper.addFavourite(favorite, currentUser.getObjectId());
                                                    }
                                                    AppHelper.notifyFavoritesUpdated(LoginActivity.this);
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    private void saveLoginAndOpenMain(String username, String password) {
        AppHelper.resetSession(this);
        Context context = getApplicationContext();
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = prefs.edit();
        // The sentSms counter is reset to zero on each successful login.
        preferencesEditor.putInt("sentSms", 0);
        if (autoLoginEnabled) {
            preferencesEditor.putBoolean("autologin", true);
        }

        // Username and password are stored for later logins even when autologin is not switched
        // on.
        preferencesEditor.putString("username", username);
        preferencesEditor.putString("password", password);
        String accountsList = prefs.getString("accounts", "");
        List<String> accountsArray = ChatActions.splitCommaList(accountsList);
        // An account already in the list is not added twice. With accounts alice,bob and login
        // carol, the list becomes three entries and is re-serialized; with login bob it is left
        // unchanged.
        if (!accountsArray.contains(username)) {
            accountsArray.add(username);
            preferencesEditor.putString("accounts", AppHelper.serializeAccounts(accountsArray));
        }
        preferencesEditor.commit();

        // The cloud sync task uses currentUser's username, so onLoginSuccess must have set
        // currentUser before this call.
        if (AppHelper.cloudSyncEnabled) {
            databaseHelper.runSyncTask(context, currentUser.getUsername(), LoginActivity.this);
        }
        Intent backToMain = new Intent(LoginActivity.this, MainSliderActivity.class);
        // CLEAR_TOP together with finish removes this login screen from the back stack so Back
        // does not return to it.
        backToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        backToMain.putExtra("firstLogin", false);
        startActivity(backToMain);
        overridePendingTransition(R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        finish();
    }

    private void loadCountries() {
        countryList = AppHelper.loadCountries(getApplicationContext());
        try {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The network country ISO picks the starting country by exact match with each
            // country's iso code. Failures, such as no telephony service, are reported and the
            // list is left without a selection.
            String userCountryCode = tm.getNetworkCountryIso().toUpperCase();
            for (Country c : countryList) {
                if (c.getIsoCode().equals(userCountryCode)) {
                    selectCountry(c);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.handleError(e, LoginActivity.this);
        }
        // Allow overriding the autodetection
        String selectedCountryName = prefs.getString("country", "").toUpperCase();
        if (selectedCountryName != null && !selectedCountryName.isEmpty()) {
            if (selectedCountryName.equals("NO CODE")) {
                selectCountry(new Country("NO CODE", "", "UN"));
            } else {
                for (Country c : countryList) {
                    if (c.getName().toUpperCase().contains(selectedCountryName)) {
                        selectCountry(c);
                        break;
                    }
                }
            }
        }

        // Move top countries to the start of the list
        Country none = new Country("none", "none", "none");
        // The rearranged list reads: the current selection, a none separator, the popular
        // countries in the order of topISO, the NO CODE entry, another separator, then the full
        // list. Countries therefore appear twice, once near the top and once in their normal
        // place.
        Country noCode = new Country("NO CODE", "", "UN");
        List<Country> top = new ArrayList<Country>();
        if (selectedCountry != null) {
            top.add(selectedCountry);
        }
        top.add(none);
        ArrayList<String> topISO = new ArrayList<String>(Arrays.asList("US", "RU", "GB", "IT", "TW", "FR", "DE", "CN", "BR", "CA", "ES", "MX", "UN"));
        // ISO codes missing from the loaded list are simply skipped.
        for (String s : topISO) {
            for (Country c : countryList) {
                if (s.equals(c.getIsoCode())) {
                    top.add(c);
                    break;
                }
            }
        }
        top.add(noCode);
        top.add(none);
        top.addAll(countryList);
        countryList = top;
        // The field becomes usable only here, after the list is complete.
        countryCodeField.setEnabled(true);
    }

    private void showCountryPicker() {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setIcon(R.mipmap.logo);
            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.country_list, (ViewGroup) findViewById(R.id.country_list_root));
            final ListView listView = (ListView) view.findViewById(R.id.list);
            CountryAdapter adapter = new CountryAdapter(getApplicationContext(), countryList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                    Country selectedFromList = (Country) listView.getItemAtPosition(position);
                    // Entries named none are separators; tapping one is ignored and the dialog
                    // stays open.
                    if (!selectedFromList.getName().equals("none")) {
                        selectCountry(selectedFromList);
                        dialog.hide();
                        dialog.dismiss();
                    }
                }
            });
            dialog.setView(view);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.showMessage(LoginActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    private void selectCountry(Country country) {
        // The chosen name is also published globally, so logIn and onLoginSuccess can save it as
        // the country preference.
        AppHelper.selectedCountryName = country.getName();
        String iso = country.getIsoCode();
        String dialCode = country.getDialCode();
        selectedCountry = country;
        String flag = AppHelper.flagEmoji(iso);
        // The field shows the flag and the dial code separated by two spaces; onCreate strips the
        // non-digits back out of this text.
        SpannableString spannable = AppHelper.toSpannable(flag + "  " + dialCode, this);
        countryCodeField.setText(spannable);
    }

    @Override
    protected void onResume() {
        // Login_WillAppear is sent to both analytics services on each resume, and the shared
        // screen state marks login as visible.
        super.onResume();
        com.analytics.events.EventLogger.logEvent("Login_WillAppear");
        AppsFlyerLib.getInstance().trackEvent(this, "Login_WillAppear", null);
        AppHelper.currentScreen = "login";
        AppHelper.screenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the shared screen state so nothing treats the login screen as visible while it is
        // paused.
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives login_back.
        intent.putExtra("login_back", true);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
