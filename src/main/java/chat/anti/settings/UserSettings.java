/*
 * Account settings screen where the user edits username, email and phone number, with a picker
 * supplying the country dial code. onCreate wires the views, then builds the country list, with a
 * pick from the network ISO that a saved country name overrides. It then formats the phone field
 * and starts loadUser, which fills the saved* snapshot and pushes it into the fields. Saving
 * validates the input and collects only changed values into a params map. It asks for the password
 * unless the account has no email yet, then validates the email and calls the cloud function
 * "saveUserData". On success it updates prefs and closes. On failure it maps the error text to a
 * message and restores the fields from the snapshot.
 */
package chat.anti.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.adapters.CountryAdapter;
import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.model.Country;
import chat.anti.lite.R;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSettings extends Activity implements UserLoadListener {

    private EditText usernameField;
    private EditText emailField;
    private EditText phoneField;
    private EditText countryCodeField;
    private Button saveButton;

    /**
     * Values from the last user load, used by refreshFields to fill the fields and by the failure
     * path to roll back the local user.
     */
    private String savedUsername;
    private String savedEmail;
    private String savedPhone;

    /**
     * Country whose dial code is put in front of the typed digits when formatting and saving. It
     * stays null until a lookup or the picker sets one.
     */
    private Country selectedCountry;

    private ParseUser currentUser;
    private SharedPreferences prefs;

    /**
     * After loadCountries this is the reordered list with "none" separator entries, shared by the
     * picker and refreshFields.
     */
    private List<Country> countries;
    private TextWatcher phoneWatcher;
    private boolean userLoaded = false;

    private boolean hasEmail = false;
    private boolean testCase;

    private TextView anonymityText;

    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_settings);

        saveButton = (Button) findViewById(R.id.okbutton);
        anonymityText = (TextView) findViewById(R.id.anonimity);
        usernameField = (EditText) findViewById(R.id.usernamefield);
        emailField = (EditText) findViewById(R.id.emailfield);
        phoneField = (EditText) findViewById(R.id.phonefield);
        countryCodeField = (EditText) findViewById(R.id.country_code);

        anonymityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.showAnonymityInfo(UserSettings.this);
            }
        });

        currentUser = AppHelper.getCurrentUser(this);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        // countries
        countryCodeField.setEnabled(false);
        // The field stays disabled until loadCountries has finished building the list, which
        // re-enables it at its end.
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // detached while reformatting so setText does not re-trigger the watcher
                phoneField.removeTextChangedListener(phoneWatcher);
                formatPhoneField();
                phoneField.addTextChangedListener(phoneWatcher);
            }
        };

        phoneField.addTextChangedListener(phoneWatcher);

        // The localized "optional" word is appended in parentheses to the layout's own hint.
        String hint = phoneField.getHint().toString();
        String optional = getString(R.string.OPTIONAL_HINT);
        phoneField.setHint(hint + " (" + optional + ")");
        // loadCountries runs before formatPhoneField so that a detected or saved country is
        // already set when the field is first formatted.
        loadCountries();
        formatPhoneField();
        loadUser();

        testCase = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("testcase", false);
    }

    private void formatPhoneField() {
        // Without a selected country the field is left exactly as typed.
        if (selectedCountry != null) {
            String phone = phoneField.getText().toString();
            String code = selectedCountry.getDialCode();
            String countryIso = selectedCountry.getIsoCode();

            // The dial code is put in front so the number parses as a full international number.
            // If the formatted result still begins with that dial code, the code is cut off again
            // so the field shows only the local part.
            phone = code + phone;
            phone = formatPhone(phone, countryIso);

            if (phone.startsWith(code)) {
                phone = phone.substring(code.length(), phone.length());
            }

            phoneField.setText(phone);

            try {
                // Moves the cursor to the end after setText, which keeps typing natural. A failure
                // is only printed.
                phoneField.setSelection(phone.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String formatPhone(String phone, String countryIso) {

        // Only strings of 6 to 19 characters are formatted, and never for the "UN" placeholder
        // country. A 5-character input is returned untouched.
        if (phone != null && !phone.isEmpty() && !countryIso.equals("UN") && phone.length() > 5 && phone.length() < 20) {

            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, countryIso);
                // The number is only reformatted when isValidNumber accepts the parsed value. Otherwise the
                // unformatted string is kept.
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    phone = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is logged with the input, and the input is returned unchanged.
                AppHelper.logError("EXC012 phone number format:" + phone, this);
            }

        }

        return phone;

    }

    private void showCountryPicker() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.mipmap.logo);
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.country_list, (ViewGroup)findViewById(R.id.country_list_root));
        final ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(new CountryAdapter(getApplicationContext(), countries));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "none" separator rows ignore taps, and the dialog stays open.
                Country country = (Country) listView.getItemAtPosition(position);
                String name = country.getName();
                if (!name.equals("none")) {
                    setCountry(country);
                    alertDialog.hide();
                    alertDialog.dismiss();
                }

            }
        });

        alertDialog.setView(view);
        alertDialog.show();

    }

    private void loadCountries() {
        countries = AppHelper.loadCountries(getApplicationContext());

        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The network country ISO is uppercased to match the upper-case codes in the country
            // list.
            String countryIso = manager.getNetworkCountryIso().toUpperCase();

            for (Country country : countries) {
                // An empty network ISO (no SIM or network) matches no country.
                if (country.getIsoCode().equals(countryIso)) {
                    // The chosen name goes into AppHelper.selectedCountryName, which saveUserData
                    // later persists as the "country" pref.
                    AppHelper.selectedCountryName = country.getName();
                    setCountry(country);
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError(e, this);
        }

        // This runs after the network match, so a stored country name overrides the network guess.
        String savedCountry = getSharedPreferences("prefs", MODE_PRIVATE).getString("country", "");
        if (savedCountry != null && !savedCountry.isEmpty()) {
            if (!savedCountry.equals("NO CODE")) {
                for (Country country : countries) {
                    if (country.getName().equals(savedCountry)) {
                        AppHelper.selectedCountryName = country.getName();
                        setCountry(country);
                        break;
                    }
                }
            } else {
                // The "NO CODE" placeholder has an empty dial code and ISO "UN", so formatPhone
                // skips it and refreshFields never matches it.
                Country noCodeCountry = new Country("NO CODE", "", "UN");
                AppHelper.selectedCountryName = noCodeCountry.getName();
                setCountry(noCodeCountry);
            }
        }

        Country noneCountry = new Country("none", "none", "none");

        Country lastCountry = new Country("NO CODE", "", "UN");

        // selected and popular countries first, separated from the full list by "none" entries
        List<Country> topCountries = new ArrayList<>();
        // Each code adds the first country with that ISO in this order. A code with no matching
        // country adds nothing.
        String[] topCodes = { "US", "RU", "GB", "IT", "TW", "FR", "DE", "CN", "BR", "CA", "ES", "MX", "UN" };
        // selectedCountry may still be null here if neither lookup matched. The list then starts
        // with the separator.
        if (selectedCountry != null) topCountries.add(selectedCountry);
        topCountries.add(noneCountry);

        ArrayList<String> list = new ArrayList<>(Arrays.asList(topCodes));
        for (String isoCode : list) {
            for (Country c : countries) {
                if (isoCode.equals(c.getIsoCode())) {
                    topCountries.add(c);
                    break;
                }
            }
        }

        // The final order is: selected country (if any), separator, popular countries, "NO CODE",
        // separator, then the full list. The selected country therefore appears twice.
        topCountries.add(lastCountry);
        topCountries.add(noneCountry);
        topCountries.addAll(countries);

        countries = topCountries;

        countryCodeField.setEnabled(true);
    }

    private void setCountry(Country country) {
        // The ISO code picks the flag; the dial code is shown beside it.
        String isoCode = country.getIsoCode();
        String dialCode = country.getDialCode();

        // The field shows the flag emoji for the ISO code, two spaces and the dial code.
        selectedCountry = country;
        SpannableString text = AppHelper.toSpannable(AppHelper.flagEmoji(isoCode) + "  " + dialCode, this);
        countryCodeField.setText(text);
    }

    private void loadUser() {
        AppHelper.showProgress(this);
        // onFinish calls loadUser again after a pause while the screen is open, so a failed fetch
        // retries until onStart delivers a user.
        AppHelper.refreshUser(UserSettings.this, new BaseCallback() {

            @Override
            public void onStart(Object response) {

                // The flag is set on any onStart, even when the response is not a ParseUser. Only
                // a ParseUser fills the snapshot, hides the progress and refreshes the fields.
                userLoaded = true;

                if (response instanceof ParseUser) {
                    currentUser = (ParseUser) response;

                    savedUsername = currentUser.getUsername();
                    savedEmail = currentUser.getEmail();
                    savedPhone = currentUser.getString("phone");

                    if (savedEmail != null && !savedEmail.isEmpty()) {
                        hasEmail = true;
                    }

                    AppHelper.hideProgress(UserSettings.this);
                    refreshFields();
                }
            }

            @Override
            public void onFinish(Object response) {
                // Each retry calls loadUser again, which shows the progress again before the next
                // refresh.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) loadUser();
                    }
                }, 3000);
            }
        });
    }

    private void saveSettings() {

        // With no current user the screen closes and nothing is saved.
        if (currentUser == null) {
            finish();
            return;
        }

        String curUsername = currentUser.getUsername();
        String curEmail = currentUser.getEmail();
        String curPhone = currentUser.getString("phone");

        // Usernames are trimmed and lowercased before validation and comparison.
        final String newUsername = usernameField.getText().toString().trim().toLowerCase();
        final String newEmail = emailField.getText().toString().trim();
        String newPhone = phoneField.getText().toString().trim();

        String countryCode = selectedCountry != null ? selectedCountry.getDialCode() : "";
        // A non-empty phone gets the dial code in front and is reduced to digits. An empty phone
        // stays "" and skips the "+" step below, whose length check needs at least 2 characters.
        if (!newPhone.isEmpty()) {
            newPhone = countryCode + newPhone;
            newPhone = AppHelper.stripNonDigits(newPhone);
        }
        if (newPhone != null && newPhone.length() > 1 && !newPhone.substring(0,1).equals("+")) {
            newPhone = "+" + newPhone;
        }

        boolean changed = false;
        boolean valid = true;

        // Each check runs only if the ones before it passed, so at most one error alert is shown
        // per save.
        if (newUsername.length() < 4) {
            AppHelper.showAlert(getString(R.string.ERROR), getString(R.string.USERNAME_TOO_SHORT), this);
            valid = false;
        }
        if (valid && !AppHelper.isValidUsername(newUsername)) {
            AppHelper.showAlert(getString(R.string.ERROR), getString(R.string.USERNAME_INVALID), this);
            valid = false;
        }
        if (valid && !AppHelper.isValidEmail(newEmail)) {
            AppHelper.showAlert(getString(R.string.ERROR), getString(R.string.EMAIL_INVALID), this);
            valid = false;
        }
        if (valid && newEmail.isEmpty()) {
            AppHelper.showAlert(getString(R.string.ERROR), getString(R.string.EMAIL_INVALID), this);
            valid = false;
        }

        if (valid) {

            final Map<String,Object> params = new HashMap<>();

            if (curUsername != null && !newUsername.isEmpty() && !curUsername.equals(newUsername)) {
                changed = true;

                if (newUsername.length() < 2) {
                    AppHelper.showAlert(getString(R.string.ERROR), getString(R.string.USERNAME_TOO_SHORT), this);
                    changed = false;
                } else {
                    params.put("username", newUsername);
                }

            }

            // A phone is sent only when it is non-empty and differs from the stored one, so an
            // emptied field leaves the stored number in place.
            if ((curPhone == null || (curPhone != null && !curPhone.equals(newPhone))) && !newPhone.isEmpty()) {
                changed = true;

                params.put("phone", newPhone);
                // The country sent is whatever AppHelper.getCountryCode returns, not the picker
                // selection.
                params.put("country", AppHelper.getCountryCode(this));
            }

            if ((curEmail == null || (curEmail != null && !curEmail.equals(newEmail))) && !newEmail.isEmpty()) {
                changed = true;

                params.put("email", newEmail);
            }

            // When nothing differs, the method ends silently and the screen stays open.
            if (changed && !params.isEmpty()) {
                boolean needToConfirmEmail = false;

                // An account with no email yet skips password confirmation and shows progress
                // before saving. Otherwise confirmPassword decides: onStart proceeds with the
                // save, and onFinish reports a wrong password.
                if (curEmail == null || curEmail.isEmpty()) {
                    needToConfirmEmail = true;
                }

                if (needToConfirmEmail) {

                    AppHelper.showProgress(this);
                    saveUserData(newEmail, newUsername, params);

                } else {
                    AppHelper.confirmPassword(UserSettings.this, new BaseCallback() {
                        @Override
                        public void onStart(Object response) {
                            super.onStart(response);

                            saveUserData(newEmail, newUsername, params);
                        }

                        @Override
                        public void onFinish(Object response) {
                            super.onFinish(response);

                            AppHelper.showMessage(UserSettings.this, getString(R.string.WRONG_PASSWORD), 3);
                        }
                    });
                }

            }
        }
    }

    private void saveUserData(final String newEmail, final String newUsername, final Map<String,Object> params) {

        AppHelper.validateEmail(newEmail, UserSettings.this, new BaseCallback() {
            @Override
            public void onStart(Object response) {
                super.onStart(response);

                // The keys are added to the caller's map itself.
                params.put("v", AppHelper.getVersionCode(getApplicationContext()) + "");
                if ("lite".equals("teen")) {
                    params.put("teen", true);
                }
                params.put("androidFlavor", AppHelper.getFlavor());

                // The cloud function receives only the changed fields plus version and flavor. The
                // reply is handled on the callback below.
                ParseCloud.callFunctionInBackground("saveUserData", params, new FunctionCallback<Object>()
                {
                    @Override
                    public void done(Object object, ParseException ex)
                    {
                        AppHelper.hideProgress(UserSettings.this);

                        boolean saved = false;
                        if (ex == null)
                        {
                            // Only a ParseUser reply is bound as the current user and updates the
                            // phone snapshot and the stored country. Other successful replies skip
                            // this block.
                            if (object != null && object instanceof ParseUser) {
                                ParseUser user = (ParseUser) object;

                                AppHelper.bindUser(user, UserSettings.this);

                                currentUser = user;

                                savedPhone = currentUser.getString("phone");
                                prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                String countryName = AppHelper.selectedCountryName;
                                if (countryName != null && !countryName.isEmpty()) {
                                    editor.putString("country", countryName);
                                    editor.commit();
                                }

                            }

                            // The username entry is put on this editor, which is committed only
                            // inside the accounts branch. When newUsername is already in the list,
                            // nothing from this editor is saved.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("username", newUsername);

                            // In the stored "accounts" list, the old username gives way to
                            // newUsername; the other accounts stay.
                            List<String> accounts = ChatActions.splitCommaList(prefs.getString("accounts", ""));
                            // For example, accounts ["a","b"], saved username "a" and new username
                            // "c" give ["b","c"].
                            accounts.remove(savedUsername);
                            if (!accounts.contains(newUsername)) {
                                accounts.add(newUsername);
                                String accountsString = AppHelper.serializeAccounts(accounts);
                                editor.putString("accounts", accountsString);
                                editor.commit();
                            }

                            if (newEmail != null && !newEmail.isEmpty()) {
                                hasEmail = true;
                            }

                            saved = true;
                        }

                        // On success the user is refreshed with no callback, and finish is posted
                        // 1 ms later so it runs after this callback returns.
                        if (saved) {
                            AppHelper.refreshUser(UserSettings.this, null);
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            };
                            handler.postDelayed(runnable, 1);
                        } else {
                            // A failed save always has a non-null ex. The message is matched by
                            // substrings in order, so text containing both "username" and "taken"
                            // gets the username message even if it also mentions phone.
                            String message = ex.getMessage();
                            if ((message.contains("username") && (message.contains("taken") || message.contains("exists")))) {
                                AppHelper.showMessage(UserSettings.this, getString(R.string.USERNAME_TAKEN), 2);
                                if (savedUsername != null) {
                                    // Only the local user object is reset. refreshFields below
                                    // then restores the fields from the snapshot, discarding the
                                    // user's edits.
                                    currentUser.setUsername(savedUsername);
                                }
                            } else if (message.contains("email") && message.contains("exists")) {
                                AppHelper.showMessage(UserSettings.this, getString(R.string.EMAIL_TAKEN), 2);
                                if (savedEmail != null) {
                                    currentUser.setEmail(savedEmail);
                                }
                            } else if (message.contains("once") && message.contains("month")) {
                                AppHelper.showMessage(UserSettings.this, getString(R.string.CHANGE_ONCE_PER_MONTH), 2);
                            } else if (message.contains("phone") && message.contains("taken")) {
                                AppHelper.showMessage(UserSettings.this, getString(R.string.PHONE_TAKEN), 2);
                            }
                            else {
                                AppHelper.showMessage(UserSettings.this, getString(R.string.ERROR_TRY_LATER), 2);
                            }

                            refreshFields();
                        }
                    }
                });
            }

            @Override
            public void onFinish(Object response) {
                super.onFinish(response);

                // onFinish from validateEmail means the email was rejected. The progress shown before
                // the save is hidden here, because the cloud call never runs.
                AppHelper.showMessage(UserSettings.this, getString(R.string.EMAIL_INVALID), 2);
                AppHelper.hideProgress(UserSettings.this);
            }
        });
    }

    private void refreshFields() {

        usernameField.setText(savedUsername);
        emailField.setText(savedEmail);

        String phone = savedPhone;
        if (savedPhone != null && !savedPhone.isEmpty()) {
            // cleared when no country dial code prefixes the saved number
            phone = "";
            // The first country in list order whose dial code prefixes the number wins, so the
            // selected and popular entries at the top take precedence. A shorter code listed
            // earlier splits the number before a longer one can match. Entries with an empty code
            // are skipped.
            for (Country country : countries) {
                String code = country.getDialCode();
                if (!code.isEmpty() && savedPhone.startsWith(code)) {
                    phone = savedPhone.substring(code.length(), savedPhone.length());
                    setCountry(country);
                    break;
                }
            }
        }

        // With a null savedPhone the field gets null, and the phone watcher reformats whatever is
        // set here.
        phoneField.setText(phone);

    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // refreshFields shows the saved* snapshot, which this method does not update, so the
        // fields keep the values from the last loadUser.
        currentUser = user;
        refreshFields();
    }
}
