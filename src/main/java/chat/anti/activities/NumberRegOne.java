/*
 * First registration step: the user picks a country and types a phone number, and the dial code
 * plus digits form the account username. detectCountry preselects a country from the mobile
 * network, then from the stored "country" preference, and builds the picker list with a pinned
 * header. A TextWatcher reformats the field with libphonenumber on each edit. Once typing pauses
 * for about a second, checkUsername asks the "checkUsername" cloud function whether the number is
 * free. The shared checking flag drives the animated status text, and Continue is enabled only
 * after an "available" reply. Continue checks the local account limit before opening RegTwo.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.adapters.CountryAdapter;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.Country;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NumberRegOne extends AppCompatActivity {

    private TextView countryCodeView;
    private EditText phoneField;
    private TextWatcher phoneWatcher;

    /**
     * True while an availability check is pending. The delayed check, the dot animation and every
     * status method read or clear it, and clearing it stops both the animation and any queued
     * check.
     */
    private boolean checking;
    private Button continueButton;
    private TextView statusView;
    private TextView loginButton;

    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private Country selectedCountry;
    /**
     * After detectCountry this holds the picker order: the selected country (if any), a divider,
     * the top countries, a "NO CODE" entry, another divider, then the full list.
     */
    private List<Country> countries;

    /**
     * Number of dots in the next "checking" frame; animateChecking cycles it 0 to 4.
     */
    private int dotCount;

    /**
     * Time of the last edit, in milliseconds; the delayed runnable compares against it to detect a
     * pause in typing.
     */
    private long lastTypedTime;

    /**
     * Runs the dot animation; onTyping clears it first, so only one loop runs at a time.
     */
    private Handler animationHandler = new Handler();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_numbe_reg_one);


        try {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


        AppHelper.trackScreen("TEST first screen (enter phone)", this);

        countryCodeView = (EditText)findViewById(R.id.country_code);
        phoneField = (EditText)findViewById(R.id.phonefield);
        continueButton = (Button)findViewById(R.id.continue_btn);
        loginButton = (TextView)findViewById(R.id.loginbtn);
        statusView = (TextView)findViewById(R.id.username_available_status);
        statusView.setVisibility(View.INVISIBLE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go to log in activity
                Intent login = new Intent(NumberRegOne.this,LoginActivity.class);
                startActivity(login);
            }
        });

        // The country picker stays disabled until detectCountry has built the reordered list;
        // tapping it earlier would open the dialog on the unprepared list.
        countryCodeView.setEnabled(false);

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });

        phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    String phone = phoneField.getText().toString().trim();

                    String code = countryCodeView.getText().toString().trim();

                    // The selected country's dial code takes priority over the displayed label,
                    // which holds a flag emoji and spacing rather than a bare code.
                    if (selectedCountry != null) {
                        code = selectedCountry.getDialCode();
                    }

                    String number = code + phone;

                    number = AppHelper.stripNonDigits(number);

                    // Each edit cancels any pending check and disables Continue, so a number
                    // confirmed earlier cannot be submitted after it changes.
                    lastTypedTime = new Date().getTime();
                    checking = false;

                    disableContinue();



                    // Only cleaned numbers of 8 to 14 characters are checked; anything shorter or
                    // longer just hides the status.
                    if (number.length()>=8 && number.length() <= 14) {
                        // checking was cleared a few lines up, so onTyping runs on every
                        // qualifying edit and restarts the dot animation.
                        if (!checking)
                            onTyping();
                        checking = true;
                        // check only after the user stopped typing for a second
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Debounce: with edits at 0ms and 500ms, the first runnable fires
                                // at 1010ms and sees 510ms elapsed, so it does nothing. The second
                                // fires at 1510ms, sees 1010ms and runs the check.
                                if (new Date().getTime() - lastTypedTime >= 1000)
                                    if (checking)
                                        checkUsername();
                            }
                        },1010);

                    }
                    else {
                        hideStatus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

                // setText inside formatPhoneField would fire this watcher again. It is detached
                // during formatting so the edit does not loop back into itself.
                phoneField.removeTextChangedListener(phoneWatcher);
                formatPhoneField();
                phoneField.addTextChangedListener(phoneWatcher);

            }
        };

        phoneField.addTextChangedListener(phoneWatcher);


        disableContinue();



        detectCountry();

    }

    private void formatPhoneField() {

        if (selectedCountry != null) {
            String phoneString = phoneField.getText().toString();
            String code = selectedCountry.getDialCode();

            // The number is formatted with the dial code so libphonenumber can read it
            // internationally. Because the INTERNATIONAL form starts with the code, that prefix is
            // then cut off to leave only the local part in the field.
            phoneString = formatNumber(code + phoneString, selectedCountry.getIsoCode());

            if (phoneString.startsWith(code)) {
                phoneString = phoneString.substring(code.length(),phoneString.length());
            }

            phoneField.setText(phoneString);
            // setText moves the cursor to the start, so it is put back at the end for continued
            // typing.
            phoneField.setSelection(phoneString.length());
        }

    }

    /**
     * Returns the input unchanged when it is null or empty, when the country is "UN", when its
     * length is outside 6 to 19, or when libphonenumber finds it invalid. Only a valid number
     * comes back in INTERNATIONAL format.
     */
    private String formatNumber(String number, String country) {

        if ((number != null) && (!number.isEmpty())) {

            if ((!country.equals("UN")) &&  (number.length()>5 && number.length()<20)) {

                try {
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, country);

                    if (phoneUtil.isValidNumber(phoneNumber)) {

                        number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // A parse failure is reported with the offending number, and the unformatted
                    // input is still returned.
                    AppHelper.logError("EXC012 phone number format:" + number,NumberRegOne.this);
                }

            }

        }

        return number;
    }

    public void onTyping() {
        animationHandler.removeCallbacksAndMessages(null);
        dotCount = 0;
        animateChecking();
    }

    /**
     * Redraws every 400ms while checking is true. The dots run "", ".", "..", "...", and when
     * dotCount reaches 4 it resets and that frame shows no dots. The loop ends once any status
     * method clears checking.
     */
    public void animateChecking() {
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (checking)
                {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setTextColor(getResources().getColor(R.color.gray));
                    String checkingString = getString(R.string.CHECKING);
                    if (dotCount<4) {
                        for (int i=0;i<dotCount;i++)
                            checkingString += ".";
                        dotCount+=1;
                    }
                    else
                        dotCount = 0;
                    statusView.setText(checkingString);
                    if (checking)
                        animateChecking();

                }
            }

        },400);
    }

    public void hideStatus() {

        checking = false;
        statusView.setVisibility(View.INVISIBLE);

    }

    /**
     * An "available" reply is the only thing in this screen that enables Continue.
     */
    public void showUsernameAvailable() {
        checking = false;
        statusView.setVisibility(View.VISIBLE);
        String availableString = getString(R.string.USERNAME_AVAILABLE);
        statusView.setText(availableString);
        statusView.setTextColor(getResources().getColor(R.color.light_green));
        enableContinue();
    }

    public void showUsernameTaken() {
        checking = false;
        statusView.setVisibility(View.VISIBLE);
        String takenString = getString(R.string.USERNAME_TAKEN);
        statusView.setText(takenString);
        statusView.setTextColor(getResources().getColor(R.color.red));
        disableContinue();
    }

    public void showUsernameFormatError() {
        checking = false;
        statusView.setVisibility(View.VISIBLE);
        String errorString = getString(R.string.USERNAME_FORMAT_ERROR);
        statusView.setText(errorString);
        statusView.setTextColor(getResources().getColor(R.color.red));
        disableContinue();
    }

    public void enableContinue() {
        continueButton.setEnabled(true);
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_green));
        continueButton.setTextColor(getResources().getColor(R.color.white));
    }

    public void disableContinue() {
        continueButton.setEnabled(false);
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_gray));
        continueButton.setTextColor(getResources().getColor(R.color.white));

    }

    /**
     * Continue rebuilds the number the same way the watcher does. It only rejects an empty result
     * and relies on the button having been enabled by an "available" reply.
     */
    private void onContinueClicked() {
        String phone = phoneField.getText().toString().trim();

        String code = countryCodeView.getText().toString().trim();

        if (selectedCountry != null) {
            code = selectedCountry.getDialCode();
        }

        String number = code + phone;

        number = AppHelper.stripNonDigits(number);


        boolean valid = !number.isEmpty();


        if (valid) {

            if (selectedCountry != null)
                AppHelper.selectedCountryName = selectedCountry.getName();
            goToNextScreen(number);
        }
    }


    private void goToNextScreen(String username) {


        boolean noPreviousAccountsErrorPassed = true;

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        String accountsPrefString = prefs.getString("accounts","");
        List<String> accounts = ChatActions.splitCommaList(accountsPrefString);

        // A number not yet stored on this device is refused once three accounts exist, and the
        // user is sent to LoginActivity with "stick_to_mainacc". A number already in the list
        // always proceeds.
        if (accounts != null && !accounts.isEmpty()) {
            // a new number is allowed only while there are fewer than 3 accounts
            if (!accounts.contains(username)) {
                if (accounts.size()>=3) {
                    noPreviousAccountsErrorPassed = false;

                    Intent intent = new Intent(NumberRegOne.this,LoginActivity.class);
                    intent.putExtra("stick_to_mainacc",true);
                    startActivity(intent);

                }
            }
        }

        if (noPreviousAccountsErrorPassed) {
            SharedPreferences.Editor editor = prefs.edit();

            // "passedregone" is stored only when the user actually moves on to RegTwo, which
            // receives the cleaned number as "username".
            editor.putBoolean("passedregone", true);
            editor.commit();

            AppHelper.trackScreen("TEST finished first screen (number)", this);

            Intent regTwo = new Intent(NumberRegOne.this, RegTwo.class);
            regTwo.putExtra("username", username);
            startActivity(regTwo);
        }
    }


    private void checkUsername() {

        String phone = phoneField.getText().toString().trim();

        String code = countryCodeView.getText().toString().trim();

        if (selectedCountry != null) {
            code = selectedCountry.getDialCode();
        }

        String number = code + phone;

        number = AppHelper.stripNonDigits(number);

        // The format check runs locally first, and only numbers that pass it reach the cloud
        // function.
        boolean formatIsValid = AppHelper.isValidUsername(number);


        if (formatIsValid)
        {
            Map<String,Object> params = new HashMap<>();
            params.put("username", number);
            // The request also carries the app version as a string and the build flavor.
            params.put("v",String.valueOf(AppHelper.getAppVersion(getApplicationContext())));

            if ("lite".equals("teen"))
                params.put("teen",true);

            params.put("androidFlavor",AppHelper.getFlavor());

            // A reply that comes after another edit is for the old number and is dropped.
            final long checkedTypedTime = lastTypedTime;
            ParseCloud.callFunctionInBackground("checkUsername", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object result, ParseException e) {
                    if (checkedTypedTime != lastTypedTime)
                        return;
                    if (e == null)
                    {

                        if (result instanceof String) {

                            // check if the returned value contains the "taken" word
                            String returnedResult = (String)result;

                            // "taken" is tested first, so a reply containing both words counts as
                            // taken. A reply with neither word, or a non-string result, changes
                            // nothing.
                            if (returnedResult.contains("taken")) {

                                showUsernameTaken();

                            }
                            // check if "available" is returned
                            else if (returnedResult.contains("available")) {

                                showUsernameAvailable();

                            }

                        }


                    }
                    else {

                        // On a failed call the error is logged and the status hidden, which leaves
                        // Continue disabled.
                        AppHelper.logError("error","error checking username: " + e.getMessage(),NumberRegOne.this);

                        hideStatus();
                    }
                }
            });

        }
        else {

            // show the invalid format error
            showUsernameFormatError();
        }

    }

    private void detectCountry() {
        countries = AppHelper.loadCountries(getApplicationContext());


        // try to detect user's country by the cell operator
        try
        {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // The network ISO is matched against each country's ISO code in upper case, so an
            // empty ISO (no mobile network) selects nothing.
            String countryCode = tm.getNetworkCountryIso().toUpperCase();

            for (Country c:countries)
            {
                if (c.getIsoCode().toUpperCase().equals(countryCode))
                {
                    AppHelper.selectedCountryName = c.getName();
                    selectCountry(c);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            AppHelper.logError(ex,NumberRegOne.this);
        }

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        String storedCountry;

        // A stored "country" preference runs after the network match and overrides it when a
        // country name contains it. The value "NO CODE" selects a country with an empty dial code
        // and ISO "UN", which also turns off formatting in formatNumber.
        storedCountry = prefs.getString("country","");

        storedCountry = storedCountry.toUpperCase();


        if (storedCountry != null && !storedCountry.isEmpty())
        {
            if (!storedCountry.equals("NO CODE")) {
                for (Country c:countries)
                {
                    if (c.getName().toUpperCase().contains(storedCountry))
                    {
                        AppHelper.selectedCountryName = c.getName();
                        selectCountry(c);
                        break;
                    }
                }
            }
            else {
                Country noCode = new Country("NO CODE", "", "UN");
                AppHelper.selectedCountryName = noCode.getName();
                selectCountry(noCode);
            }
        }

        // Dividers are Country objects named "none"; the picker ignores taps on them.
        final Country divider = new Country("none","none","none");
        List<Country> resultCountries = new ArrayList<>();
        Country noCountry = new Country("NO CODE","","UN");

        if (selectedCountry != null)
            resultCountries.add(selectedCountry);
        resultCountries.add(divider);




        // Top countries appear in this fixed order, and any ISO code not in the loaded list is
        // skipped.
        List<String> topCountries = new ArrayList<>(Arrays.asList("US", "RU", "GB", "IT", "TW", "FR", "DE", "CN", "BR", "CA", "ES", "MX", "UN"));

        for (String code : topCountries) {

            for (Country c: countries) {

                if (code.equals(c.getIsoCode())) {
                    resultCountries.add(c);
                    break;
                }
            }
        }

        resultCountries.add(noCountry);
        resultCountries.add(divider);
        resultCountries.addAll(countries);

        countries = resultCountries;



        countryCodeView.setEnabled(true);
    }

    /**
     * Stores the choice both in selectedCountry and in the shared AppHelper.selectedCountryName. The
     * label is the flag emoji, two spaces and the dial code.
     */
    private void selectCountry(Country c) {

        String countryIso = c.getIsoCode();
        String code = c.getDialCode();

        selectedCountry = c;

        AppHelper.selectedCountryName = selectedCountry.getName();

        String flag = AppHelper.flagEmoji(countryIso);

        SpannableString countryString = AppHelper.toSpannable(flag + "  " + code,this);
        countryCodeView.setText(countryString);
    }


    private void showCountryDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(NumberRegOne.this).create();
        dialog.setIcon(R.mipmap.logo);


        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.country_list, (ViewGroup) findViewById(R.id.country_list_root));
        final ListView countryList = (ListView)dialogView.findViewById(R.id.list);

        CountryAdapter adapter = new CountryAdapter(getApplicationContext(),countries);
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country c = (Country)countryList.getItemAtPosition(position);
                // dividers are not selectable
                if (!c.getName().equals("none")) {
                    selectCountry(c);
                    // the dial code is part of the number: the watcher checks the new number again
                    phoneField.setText(phoneField.getText().toString());

                    // The dialog closes only after a real country is chosen; a divider tap leaves
                    // it open.
                    dialog.hide();
                    dialog.dismiss();
                }
            }
        });
        dialog.setView(dialogView);
        dialog.show();
    }






    @Override
    protected void onResume() {
        super.onResume();
        // These AppHelper flags are shared state marking this screen as visible; onPause sets them
        // back to "none" and false.
        AppHelper.currentScreen = "register1phone";
        AppHelper.screenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }
}
