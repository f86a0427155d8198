/*
 * Collects the new user's age and gender in the third sign-up step, stores them on the Parse user
 * and opens the fourth step. The seek bar maps its position to an age and the gender labels set
 * the female flag; the continue button runs onContinueClicked, which checks a country-dependent
 * minimum age. A passing check reaches registerUser, which saves to Parse, records progress in the
 * "prefs" SharedPreferences, writes a Person to the local database and starts RegFour. A failing
 * check shows a dialog that randomizes the account password, clears the stored login and returns
 * to NumberRegOne.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import chat.anti.callbacks.UserLoadListener;
import chat.anti.model.Person;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("ALL")
public class RegThree extends ActionBarActivity implements UserLoadListener
{
    private Button continueButton;
    private ParseUser user;
    /**
     * Age used by onContinueClicked and saved by registerUser; set only when the user releases the
     * seek bar, and capped at 55.
     */
    private int age;
    /**
     * Age computed from a picked birth date; 0 until computeAgeFromBirthDate runs, which
     * checkAgeEligibility treats as "not yet entered".
     */
    private int ageInYears = 0;
    private boolean female, ageTouched = false;
    private boolean genderChosen = false;
    private TextView maleLabel, femaleLabel, ageTextView;
    private TextView ageLabel;

    private SeekBar ageBar;
    private AntiChatDatabase database;
    private Calendar birthCalendar;
    /**
     * Birth date in epoch milliseconds; stays 0 until a date is picked, and registerUser writes
     * "birthDay" only when it is non-zero.
     */
    private long birthTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_three);
        this.maleLabel = (TextView)findViewById(R.id.gender_male);
        this.femaleLabel = (TextView)findViewById(R.id.gender_female);
        AppHelper.trackScreen("third screen (enter age/sex)", this);

        database = AntiChatDatabase.getInstance(this);
        this.ageTextView = (TextView)findViewById(R.id.ageTextView);
        this.ageLabel = (TextView)findViewById(R.id.ageLabel);
        this.ageBar = (SeekBar)findViewById(R.id.ageBar);


        user = AppHelper.getCurrentUser(this);
        this.continueButton = (Button)findViewById(R.id.continue_btn);
        maleLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectMale();
            }
        });
        femaleLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectFemale();
            }
        });
        // Default matches the "18" label and bar position 2 set below, so continuing without
        // touching the bar submits 18.
        age = 18;

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onContinueClicked();
            }
        });

        this.ageTextView.setText("18");

        // Position 2 maps to 16 + 2 = 18 in the listener below, keeping the bar in step with the
        // label.
        ageBar.setProgress(2);

        ageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                ageTouched = true;

                // bar position 0 stands for age 16
                int age = 16 + progress;

                // For example, progress 10 shows "26"; progress 39 or more gives 55 or more and
                // shows "55+".
                String ageStr = age + "";

                if (age >= 55)
                {
                    ageStr = "55+";
                }

                ageTextView.setText(ageStr);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The age is read back from the label, not the progress, so the "55+" text has to
                // be handled separately.
                String age = ageTextView.getText().toString();

                if (!age.equals("?")) {

                    // "55+" cannot be parsed by Integer.valueOf, so any label containing "55" is
                    // stored as 55.
                    if (!age.contains("55")) {

                        RegThree.this.age = Integer.valueOf(age);
                    } else {

                        RegThree.this.age = 55;
                    }
                }

                // Only the gender choice enables the button, so this call leaves it enabled once a
                // gender has been picked.
                updateContinueButton();
            }
        });

        if ("lite".equals("teen")) {

            ageBar.setVisibility(View.GONE);
            ageTextView.setVisibility(View.GONE);
            ageLabel.setVisibility(View.GONE);

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    checkAgeEligibility();
                }
            });
        }

        // Appends the male and female signs to the label text; it runs once here, since a second
        // call would append them again.
        setGenderSymbols();
        // selectFemale sets female to true and enables the button, but resetSelections and
        // disableContinueButton run after it and grey both labels and disable the button again.
        // female stays true until the user taps a label.
        selectFemale();

        // With no cached user the progress indicator stays up until onUserLoaded hides it.
        if(user == null)
        {
            AppHelper.showProgress(this);
            AppHelper.loadCurrentUser(this);
        }
        disableContinueButton();
        resetSelections();

        // When "force_login" is set, signs in again with the username and password that RegTwo
        // stored in "prefs"; nothing happens if either is empty.
        if (this.getIntent().getBooleanExtra("force_login", false))
        {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

            String username = prefs.getString("username", "");
            String password = prefs.getString("password", "");

            if (!username.isEmpty() && !password.isEmpty()) {

                AppHelper.showProgress(this);

                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser parseUser, ParseException e) {

                        // On success the logged-in user replaces the field, so registerUser saves
                        // to this account; on failure the login screen is shown. The progress
                        // indicator is hidden in both cases.
                        if (e == null) {

                            AppHelper.bindUser(parseUser, RegThree.this);

                            user = parseUser;
                        } else {

                            AppHelper.showLogin(RegThree.this);
                        }

                        AppHelper.hideProgress(RegThree.this);
                    }
                });
            }
        }
    }

    /**
     * Minimum age is 12, or 13 for "us" and "ca". An ageInYears under 3, including the initial 0,
     * opens the date picker instead of refusing, so the first call always asks for a birth date.
     */
    private void checkAgeEligibility() {

        String country = AppHelper.getCountryCode(this).toLowerCase();

        int required = 12;

        if (country.equals("us") || country.equals("ca")) {

            required = 13;
        }

        if (ageInYears >= required) {

            registerUser();

        } else if (ageInYears < 3) {

            showBirthDatePicker();
        } else {

            showNotEligibleDialog();
        }
    }

    private void showBirthDatePicker() {

        // The picker opens on today's date, and the same Calendar object receives the chosen year,
        // month and day.
        birthCalendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                birthCalendar.set(Calendar.YEAR, year);
                birthCalendar.set(Calendar.MONTH, monthOfYear);
                birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                computeAgeFromBirthDate();
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this, dateListener,
                birthCalendar.get(Calendar.YEAR),
                birthCalendar.get(Calendar.MONTH),
                birthCalendar.get(Calendar.DAY_OF_MONTH));

        dialog.setTitle("Your Date Of Birth");
        dialog.show();
    }

    private void computeAgeFromBirthDate() {

        // computeAgeFromBirthDate reads the chosen date back from birthCalendar and calls
        // checkAgeEligibility again, which continues the eligibility flow.
        birthTime = birthCalendar.getTime().getTime();

        // 364 days in milliseconds
        long yearMillis = 31449600000L;

        long ageInMillis = (new Date()).getTime() - birthTime;

        // Integer division truncates. For example, a birth date 5,000 days ago gives 5,000 / 364 =
        // 13 years.
        ageInYears = (int)(ageInMillis / yearMillis);

        checkAgeEligibility();
    }

    /**
     * Checks the age only when a user is loaded; otherwise it asks AppHelper to load one, and the
     * user has to tap again after onUserLoaded.
     */
    private void onContinueClicked()
    {
        if(user != null) 
        {
            boolean isOlder = false;

            String country = AppHelper.getCountryCode(this).toLowerCase();

            // without a known country the age is not checked
            if (country.isEmpty())
            {
                isOlder = true;
            }
            else
            {
                // Minimum age is 18, lowered to 17 for the five listed country codes. For example,
                // age 17 passes for "us" but fails for "de".
                int requiredAge = 18;

                if (country.equals("us") || country.equals("ca") || country.equals("br") || country.equals("kr") || country.equals("ru")) {

                    requiredAge = 17;
                }

                if (age >= requiredAge)
                {
                    isOlder = true;
                }
            }

            if(isOlder)
            {
                registerUser();
            }
            else
            {
                showNotEligibleDialog();
            }
        }
        else
        {
            AppHelper.loadCurrentUser(this);
        }
    }

    /**
     * Dialog shown to users under the minimum age. Its OK button sets a random UUID password on
     * the account and saves it in the background. It then clears the stored credentials and login
     * flags, and restarts at NumberRegOne with earlier activities cleared.
     */
    private void showNotEligibleDialog()
    {
        AlertDialog alert = new AlertDialog.Builder(RegThree.this)
                .create();
        alert.setIcon(R.mipmap.logo);
        alert.setMessage(getString(R.string.NOT_ELIGIBLE));

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String password = UUID.randomUUID().toString();


                user.setPassword(password);
                user.saveInBackground();

                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // commit writes synchronously, so the cleared login is on disk before this
                // activity finishes.
                editor.putBoolean("autologin", false);
                editor.putString("password", "");
                editor.putString("username", "");
                editor.putBoolean("logged_in", false);

                editor.commit();

                Intent intent = new Intent(RegThree.this, NumberRegOne.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                RegThree.this.finish();
                RegThree.this.startActivity(intent);
            }
        });

        alert.show();
    }

    /**
     * Saves age and gender to the Parse user. For female users it also sets the
     * "only_allowed_photos" preference before the save. This relies on user being non-null.
     */
    private void registerUser()
    {
        AppHelper.showProgress(this);

        if ("lite".equals("teen"))
        {
            age = ageInYears;

            if (birthTime != 0) {

                user.put("birthDay", new Date(birthTime));
            }
        }

        user.put("age", age);
        user.put("female", female);

        if (female)
        {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("only_allowed_photos", true);

            editor.apply();
        }

        // The progress indicator shown at the start is hidden after both success and error.
        user.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if(e == null)
                {
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

                    // Marks all three registration steps as passed.
                    prefs.edit().putBoolean("passedregone", true)
                            .putBoolean("passedregtwo", true)
                            .putBoolean("passedregthree", true)
                        .commit();

                    AppHelper.bindUser(user, RegThree.this);
                    AppHelper.trackScreen("finished third screen (age/sex)", RegThree.this);
                    // Builds the local Person from the saved user and writes it to the database on
                    // a separate thread, so the navigation below does not wait for the write.
                    final Person person = AppHelper.createPerson(user);

                    person.setAge(age);
                    person.setFemale(female);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            database.saveProfile(person, user.getObjectId());
                        }
                    }).start();

                    // Passes age and gender to RegFour as extras and finishes this screen.
                    Intent nextScreen  = new Intent(RegThree.this, RegFour.class);
                    nextScreen.putExtra("age", age);
                    nextScreen.putExtra("female", female);
                    nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(nextScreen);
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    finish();
                }
                else
                {
                    AppHelper.handleError(e, RegThree.this);
                }
                AppHelper.hideProgress(RegThree.this);
            }
        });
    }

    /**
     * Greys both labels and clears both "chosen" flags; it does not change the female value.
     */
    private void resetSelections()
    {
        ageTouched = false;
        genderChosen = false;
        maleLabel.setTextColor(getResources().getColor(R.color.gray));
        femaleLabel.setTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * Callback for AppHelper.loadCurrentUser; it hides the progress shown in onCreate and binds
     * the loaded user.
     */
    @Override
    public void onUserLoaded(ParseUser user)
    {
        AppHelper.hideProgress(this);
        this.user = user;
        AppHelper.bindUser(user, this);
    }

    private void enableContinueButton()
    {
        continueButton.setEnabled(true);
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_green));
        continueButton.setTextColor(getResources().getColor(R.color.white));
    }

    private void disableContinueButton()
    {
        continueButton.setEnabled(false);
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_gray));
        continueButton.setTextColor(getResources().getColor(R.color.white));
    }

    private void setGenderSymbols()
    {
        String male = maleLabel.getText().toString() + " \u2642";
        maleLabel.setText(male);
        String female = femaleLabel.getText().toString() + " \u2640";
        femaleLabel.setText(female);
    }

    private void selectFemale()
    {
        genderChosen = true;
        female = true;
        maleLabel.setTextColor(getResources().getColor(R.color.gray));
        femaleLabel.setTextColor(getResources().getColor(R.color.purple));
        updateContinueButton();
    }

    private void selectMale()
    {
        genderChosen = true;
        female = false;
        
        maleLabel.setTextColor(getResources().getColor(R.color.light_blue));
        
        femaleLabel.setTextColor(getResources().getColor(R.color.gray));
        updateContinueButton();
    }

    /**
     * The button state depends only on genderChosen; age does not affect it.
     */
    private void updateContinueButton()
    {
        if(genderChosen)
            enableContinueButton();
        else
            disableContinueButton();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Shared static screen state read elsewhere; onPause resets it to "none" and not visible.
        AppHelper.currentScreen = "register3";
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
