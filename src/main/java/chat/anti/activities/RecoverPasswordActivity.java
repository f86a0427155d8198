/*
 * Lets a user request a password reset by email or by phone number, behind a text captcha drawn on
 * the device. onCreate wires the views, draws the first captcha, picks email or number mode from
 * the "email_method" intent extra, and then builds the country list. The chosen country's dial
 * code is shown beside the number field, and the field reformats itself after every edit. submit()
 * checks the captcha, then sends the email through the "recoverPassword" cloud function or passes
 * a "+digits" number to recoverByPhone, which saves a "Passwords" record with the device id and
 * public IP. A new captcha is drawn after every submit attempt.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.adapters.CountryAdapter;
import chat.anti.callbacks.BaseCallback;
import chat.anti.captcha.Captcha;
import chat.anti.captcha.TextCaptcha;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.IpAddressFetcher;
import chat.anti.lite.R;
import chat.anti.model.Country;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecoverPasswordActivity extends ActionBarActivity {

    private RelativeLayout emailLayout;  //layout for email fields
    private RelativeLayout numberLayout; //layout for number fields

    private EditText emailField;
    private EditText numberField;
    private EditText countryCodeField;
    private EditText captchaAnswerField;

    private Button submitButton;
    private ImageView captchaImage;
    /**
     * Kept in a field so afterTextChanged can detach and reattach this same instance around its
     * own setText call.
     */
    private TextWatcher numberWatcher;
    private Context context;

    /**
     * Read from the launching intent; only decides which of the two input layouts is shown first.
     */
    private boolean emailMethod = false;
    private int unselectedTextColor;
    private int selectedTextColor;
    boolean isEmailMode = true;
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private List<Country> countries;
    /**
     * Null until loadCountries or the picker selects a country; while null, updateNumberField
     * leaves the text alone and submit adds no dial code.
     */
    private Country selectedCountry;
    /**
     * Replaced by refreshCaptcha on create, on each tap of the image and after every submit;
     * submit compares the typed text against captcha.answer.
     */
    private Captcha captcha;
    private RelativeLayout rootLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recover_password);

        context = this;
        emailLayout = (RelativeLayout)findViewById(R.id.email_layout);
        numberLayout = (RelativeLayout)findViewById(R.id.number_layout);
        emailField = (EditText)findViewById(R.id.email_field);
        numberField = (EditText)findViewById(R.id.number_field);
        countryCodeField = (EditText)findViewById(R.id.country_code);
        captchaImage = (ImageView)findViewById(R.id.captchaImage);
        captchaAnswerField = (EditText)findViewById(R.id.captchaAnswer);
        rootLayout = (RelativeLayout)findViewById(R.id.root);

        // Touching the background hides the soft keyboard; returning false lets the touch carry on
        // to the normal handlers.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                AppHelper.hideKeyboard(RecoverPasswordActivity.this);
                return false;
            }
        });

        // Must run before submit can be reached, because submit reads captcha.answer.
        refreshCaptcha();
        submitButton = (Button)findViewById(R.id.button);

        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptcha();
                AppHelper.hideKeyboard(RecoverPasswordActivity.this);
            }
        });

        captchaAnswerField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on a hardware Enter key or the IME Done action; returning false leaves
                // the event to default handling as well.
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    submit();
                }
                return false;
            }
        });

        // Disabled until loadCountries has rebuilt countries, which showCountryPicker hands to the
        // adapter.
        countryCodeField.setEnabled(false);
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        selectedTextColor = getResources().getColor(R.color.mf_buttons_selected_text);
        unselectedTextColor = getResources().getColor(R.color.mf_buttons_unselected_text);

        numberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the watcher first stops the setText inside updateNumberField from
                // calling afterTextChanged again, which would otherwise loop without end.
                numberField.removeTextChangedListener(numberWatcher);
                updateNumberField();
                numberField.addTextChangedListener(numberWatcher);
            }
        };

        // selectedCountry is still null here, because loadCountries runs at the end of onCreate,
        // so this call does not change the field.
        updateNumberField();

        String number = numberField.getText().toString();
        if(number != null && number.isEmpty()){
            numberField.requestFocus();
        }

        numberField.addTextChangedListener(numberWatcher);
        // When the extra is absent the screen opens in number mode.
        emailMethod = getIntent().getBooleanExtra("email_method", false);
        if(emailMethod){
            switchToEmailMode();
        } else {
            switchToNumberMode();
        }

        // The network country from TelephonyManager is tried first; a saved "country" preference,
        // when present, then overrides it.
        loadCountries();
    }

    /**
     * Formats the typed number with the dial code in front so it can be parsed, then cuts the dial
     * code off again if the result still starts with it, leaving only the national part in the
     * field. A number that is too short or too long, or that fails to parse or validate, comes
     * back unchanged with its dial code in front, so the cut gives back exactly what was typed.
     * The "NO CODE" entry has an empty dial code, and a startsWith("") test is always true, so the
     * substring is then the whole string.
     */
    private void updateNumberField(){
        if(selectedCountry != null){

            //formatting number field
            String number = numberField.getText().toString();
            String countryCode = selectedCountry.getDialCode();
            String combined = (countryCode + number);
            String formatted = formatPhoneNumber(combined, selectedCountry.getIsoCode());

            if(formatted.startsWith(countryCode)){
                formatted = formatted.substring(countryCode.length(), formatted.length());
            }

            numberField.setText(formatted);
            // setText moves the cursor to the start, so it is put back at the end to let typing
            // continue.
            numberField.setSelection(formatted.length());
        }
    }

    /**
     * countryCode here is an ISO region code, not a dial code. The input is returned unchanged
     * when it is empty, when the region is "UN", when its length is outside 6 to 19 characters, or
     * when libphonenumber rejects it as invalid. Only a valid number is replaced by its
     * INTERNATIONAL format.
     */
    private String formatPhoneNumber(String number, String countryCode){

        String phoneNumber = number;
        if(phoneNumber == null || phoneNumber.isEmpty() || countryCode.equals("UN")){
            return phoneNumber;
        }

        try {
            if(phoneNumber.length() > 5 && phoneNumber.length() < 20){
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, countryCode);
                boolean valid = phoneUtil.isValidNumber(numberProto);

                if(valid){
                    phoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            }

        } catch (Exception e){
            // A parse failure is logged and swallowed so that typing never crashes the screen; the
            // unformatted input is returned.
            e.printStackTrace();
            AppHelper.logError("EXC012 phone number format:" + number, RecoverPasswordActivity.this);
        }

        return phoneNumber;
    }

    /**
     * Builds the picker list in this order: the preselected country (if any), a "none" separator,
     * the popular countries in their listed order, the NO CODE entry, a second separator, then
     * every loaded country. The field is enabled once the list is ready.
     */
    private void loadCountries(){
        countries = AppHelper.loadCountries(getApplicationContext());
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The network ISO code is upper-cased to match the country ISO codes. Any exception
            // goes to handleError, and the preference lookup below still runs.
            String telephonyCountry = tm.getNetworkCountryIso().toUpperCase();
            for(Country c: countries){
                if(c.getIsoCode().equals(telephonyCountry)){
                    AppHelper.selectedCountryName = c.getName();
                    selectCountry(c);
                    break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            AppHelper.handleError(e, RecoverPasswordActivity.this);
        }

        //try from prefs
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A saved name is matched with contains, so the first country whose name includes the
        // saved string wins. "NO CODE" instead maps to a new entry with an empty dial code and ISO
        // "UN", which formatPhoneNumber leaves unformatted.
        String userCountry = prefs.getString("country", "");
        if(userCountry != null && !userCountry.isEmpty()){
            if(userCountry.equals("NO CODE")){
                Country country = new Country("NO CODE", "", "UN");
                AppHelper.selectedCountryName = country.getName();
                selectCountry(country);
            } else {
                for(Country c: countries){
                    if(c.getName().contains(userCountry)){
                        AppHelper.selectedCountryName = c.getName();
                        selectCountry(c);
                        break;
                    }
                }
            }
        }

        // Entries named "none" act as separators; the picker's click handler ignores them.
        Country pleaseSelect = new Country("none", "none", "none");
        Country noCode = new Country("NO CODE", "", "UN");

        List<Country> tempCountries = new ArrayList<Country>();
        // If neither lookup selected a country, the list starts directly with the separator.
        if(selectedCountry != null){
            tempCountries.add(selectedCountry);
        }
        tempCountries.add(pleaseSelect);

        // "UN" is added here only if a loaded country carries that ISO code; the NO CODE entry is
        // appended separately below.
        List<String> popularCountriesCodes = new ArrayList<String>( Arrays.asList("US", "RU", "GB", "IT", "TW", "FR", "DE", "CN", "BR", "CA", "ES", "MX", "UN"));

        for(String code: popularCountriesCodes){
            for(Country c: countries){
                if(code.equals(c.getIsoCode())){
                    tempCountries.add(c);
                    break;
                }
            }
        }

        tempCountries.add(noCode);

        tempCountries.add(pleaseSelect);

        //add rest of countries
        tempCountries.addAll(countries);
        // From here on, countries is the display list, and the selected and popular countries
        // appear in it twice.
        countries = tempCountries;

        countryCodeField.setEnabled(true);
    }

    /**
     * Inflates a new list dialog on each call. Picking a real country selects it and closes the
     * dialog, while taps on "none" separator rows leave it open.
     */
    private void showCountryPicker(){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setIcon(R.mipmap.logo);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater
                .inflate((R.layout.country_list),
                        (ViewGroup) findViewById(R.id.country_list_root));

        final ListView listView = (ListView)dialogView.findViewById(R.id.list);
        CountryAdapter adapter = new CountryAdapter(getApplicationContext(), countries);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country)listView.getItemAtPosition(position);
                if(!country.getName().equals("none")){
                    selectCountry(country);
                    dialog.hide();
                    dialog.dismiss();
                }
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Shows the flag emoji and dial code in the country field and records the country that
     * updateNumberField and submit read. It does not reformat a number that was already typed.
     */
    private void selectCountry(Country country){
        String flag = AppHelper.flagEmoji(country.getIsoCode());
        String displayText = flag + "  " + country.getDialCode();
        selectedCountry = country;
        SpannableString label = AppHelper.toSpannable(displayText, this);
        countryCodeField.setText(label);
    }

    private void submit(){
        // The answer is compared after trimming and lower-casing both sides, so "Ab3x " matches
        // "aB3X".
        boolean correctCaptcha = captchaAnswerField.getText().toString().trim().toLowerCase().equals(captcha.answer.toLowerCase());
        final String email = emailField.getText().toString().trim();
        String number = numberField.getText().toString().trim();
        // Prepends the dial code, strips non-digits and makes sure a single leading "+" is
        // present, so dial code "+1" with "555 0100" typed becomes "+15550100".
        if(!number.isEmpty()){
            number = ((selectedCountry != null) ? selectedCountry.getDialCode() : "") + number;
            number = AppHelper.stripNonDigits(number);
            if(!number.startsWith("+")){
                number = "+" + number;
            }
        }

        if(correctCaptcha){
            // Email takes precedence: when the email field is non-empty, the number is ignored.
            if(!email.isEmpty()){
                // Here onStart goes on to send the request and onFinish shows the invalid-email
                // message.
                AppHelper.validateEmail(email, this, new BaseCallback() {
                    @Override
                    public void onStart(Object result) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("v", String.valueOf(AppHelper.getVersionCode(getApplicationContext())));
                        params.put("email", email);

                        if(!params.isEmpty()){
                            AppHelper.showProgress(RecoverPasswordActivity.this);
                            if ("lite".equals("teen")) {
                                params.put("teen", true);
                            }

                            params.put("androidFlavor", AppHelper.getFlavor());

                            ParseCloud.callFunctionInBackground("recoverPassword", params, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, ParseException e) {
                                    if (e == null) {
                                        showResultDialog(true);
                                    } else {
                                        // Server errors are mapped by substring: an unknown email,
                                        // an unknown number, or else a generic try-later message.
                                        // Progress is hidden in both outcomes.
                                        String errorMessage = e.getMessage();
                                        if (errorMessage.contains("no such email")) {
                                            AppHelper.showMessage(RecoverPasswordActivity.this, getString(R.string.EMAIL_INVALID), 3);
                                        } else if (errorMessage.contains("no such number")) {
                                            AppHelper.showMessage(RecoverPasswordActivity.this, getString(R.string.INCORRECT_NUMBER), 3);
                                        } else {
                                            AppHelper.showMessage(RecoverPasswordActivity.this, getString(R.string.ERROR_TRY_LATER), 3);
                                        }
                                    }

                                    AppHelper.hideProgress(RecoverPasswordActivity.this);
                                }
                            });

                        }
                    }

                    @Override
                    public void onFinish(Object result) {
                        AppHelper.showMessage(RecoverPasswordActivity.this, getString(R.string.EMAIL_INVALID), 3);
                    }
                });
            } else if(!number.isEmpty()){
                recoverByPhone(number);
            }
        } else {
            AppHelper.showMessage(this, "wrong captcha", 3);
        }

        // Runs right after any request has been started, not after it finishes, so each captcha
        // answer counts for a single attempt, right or wrong.
        refreshCaptcha();
    }

    /**
     * Progress is shown before the public IP is fetched. The IP then goes into a saved "Passwords"
     * object along with the number, the device id, the IP list and its encoded form. If saving
     * fails with a message containing "validation failed", it is retried once without "phone". A
     * "couldnt find username" failure maps to INCORRECT_NUMBER.
     */
    private void recoverByPhone(final String phone){

        final String deviceId = AppHelper.getDeviceId(getApplicationContext());
        AppHelper.showProgress(RecoverPasswordActivity.this);

        IpAddressFetcher.fetchPublicIp(this, new BaseCallback() {
            @Override
            public void onStart(Object result) {
                if (result instanceof String) {
                    final String ip = (String) result;
                    final ParseObject request = new ParseObject("Passwords");
                    // The username is the number without its leading "+": "+15550100" is stored as
                    // username "15550100" and phone "+15550100".
                    String username = phone;
                    if (phone.startsWith("+")) {
                        username = phone.substring(1, phone.length());
                    }

                    request.put("username", username);
                    request.put("phone", phone);
                    request.put("deviceId", deviceId);

                    List<String> ips = new ArrayList<String>();
                    ips.add(ip);

                    request.put("ips", ips);

                    String encodedIPs = AppHelper.encodeIds(ips);
                    request.put("ids", encodedIPs);
                    request.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                showResultDialog(true);
                                AppHelper.hideProgress(RecoverPasswordActivity.this);
                            } else {
                                String msg = e.getMessage();
                                if (msg.toLowerCase().contains("validation failed")) {
                                    // retry without the phone field
                                    final ParseObject request = new ParseObject("Passwords");
                                    String username = phone;
                                    if (phone.startsWith("+")) {
                                        username = phone.substring(1, phone.length());
                                    }

                                    request.put("username", username);
                                    request.put("deviceId", deviceId);

                                    List<String> ips = new ArrayList<String>();
                                    ips.add(ip);

                                    request.put("ips", ips);

                                    String encodedIPs = AppHelper.encodeIds(ips);
                                    request.put("ids", encodedIPs);

                                    // The retry has no further fallback; a second failure of any
                                    // kind goes to handleError.
                                    request.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            AppHelper.hideProgress(RecoverPasswordActivity.this);
                                            if (e == null) {
                                                showResultDialog(true);
                                            } else {
                                                AppHelper.handleError(e, RecoverPasswordActivity.this);
                                            }
                                        }
                                    });
                                } else if (msg.contains("couldnt find username")) {
                                    AppHelper.hideProgress(RecoverPasswordActivity.this);
                                    AppHelper.showMessage(RecoverPasswordActivity.this, getString(R.string.INCORRECT_NUMBER), 3);
                                } else {
                                    AppHelper.hideProgress(RecoverPasswordActivity.this);
                                    AppHelper.handleError(e, RecoverPasswordActivity.this);
                                }
                            }
                        }
                    });
                }
            }

            // The IP fetch failed, so nothing is saved; progress is hidden and the user is asked
            // to try again.
            @Override
            public void onFinish(Object result) {
                AppHelper.hideProgress(RecoverPasswordActivity.this);
                AppHelper.showMessage(RecoverPasswordActivity.this, getString(R.string.TRY_AGAIN), 2);
            }
        });
    }

    /**
     * success chooses RECOVER_PW_SUCCESS over PASSWORD_SENT_TEXT. Pressing OK closes the dialog
     * and finishes the activity, which returns the user to the previous screen.
     */
    private void showResultDialog(boolean success){
        String message = getString(R.string.PASSWORD_SENT_TEXT);
        if(success){
            message = getString(R.string.RECOVER_PW_SUCCESS);
        }

        // Falls back to the activity itself if context has not been set.
        if(context == null){
            context = this;
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setIcon(R.mipmap.logo);
        dialog.setTitle(getString(R.string.PASSWORD_SENT_ALERT));
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        dialog.show();
    }

    private void clearCaptchaAnswer(){
        captchaAnswerField.setText("");
    }

    /**
     * Clears the old answer, then draws a new 4-character captcha of letters and digits at
     * 300x100. It is laid out at twice that size, 600x200 pixels, centred horizontally.
     */
    private void refreshCaptcha(){
        clearCaptchaAnswer();
        captcha = new TextCaptcha(300, 100, 4, TextCaptcha.CaptchaType.NUMBERS_AND_LETTERS);
        captchaImage.setImageBitmap(captcha.image);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(captcha.width * 2, captcha.height * 2);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        captchaImage.setLayoutParams(params);
    }

    /**
     * Clearing the email field matters because submit checks email first; a leftover address would
     * stop the number from ever being used.
     */
    private void switchToNumberMode(){
        isEmailMode = false;
        numberLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
        emailField.setText("");
        numberField.requestFocus();
    }

    /**
     * Clears the number so that only the email takes part in a later submit.
     */
    private void switchToEmailMode(){
        isEmailMode = true;
        numberLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        numberField.setText("");
        emailField.requestFocus();
    }


    /**
     * While this screen is in front, AppHelper's static fields name it and mark it visible;
     * onPause resets them to "none" and false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppHelper.currentScreen = "pass_recover";
        AppHelper.screenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }

}
