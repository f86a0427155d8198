/*
 * Collects the user's email during registration and saves it to the current account through the
 * "saveUserData" cloud function. A text watcher enables the continue button only while the field
 * holds an address that passes a local check. submitEmail, started by the button or by the
 * keyboard's Enter or Done, runs a second check through AppHelper.validateEmail before calling the
 * server. The user comes from AppHelper.getCurrentUser or later through onUserLoaded. On success,
 * the login flags and all five step flags are written to preferences and RegSix is opened.
 */
package chat.anti.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class RegFive extends ActionBarActivity implements UserLoadListener{

    private Button continueButton;
    private EditText emailField;
    private TextView emailStatus;
    /**
     * Null until loaded; submitEmail will not call the server while it is null.
     */
    private ParseUser user;

    /**
     * Mirrors the button's enabled state and is set only by enableContinue and disableContinue. It
     * also gates keyboard submits, which do not go through the button.
     */
    private boolean canSubmit;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reg_five);

        AppHelper.trackScreen("fifth screen (enter email)", RegFive.this);

        emailField = (EditText) findViewById(R.id.emailfield);
        continueButton = (Button) findViewById(R.id.continue_btn);
        emailStatus = (TextView) findViewById(R.id.emailstatus);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    submitEmail();
                }
                return false;
            }
        });

        // Each edit first disables the button, then re-enables it only when the trimmed,
        // lower-cased text passes isValidEmail. The status label shows for non-empty invalid text
        // and hides otherwise; an exception leaves the button disabled.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    disableContinue();
                    String email = s.toString().trim().toLowerCase();

                    if (!email.isEmpty()) {
                        emailStatus.setVisibility(View.VISIBLE);
                        if (!AppHelper.isValidEmail(email)) {
                            emailStatus.setVisibility(View.VISIBLE);
                        } else {
                            emailStatus.setVisibility(View.INVISIBLE);
                            enableContinue();
                        }
                    } else {
                        emailStatus.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // With no cached user, a load is started with this activity as the UserLoadListener, whose
        // onUserLoaded stores the result.
        user = AppHelper.getCurrentUser(this);
        if(user == null) {
            AppHelper.loadCurrentUser(this);
        }

        // Starts disabled so an empty field cannot be submitted.
        disableContinue();
        emailStatus.setVisibility(View.INVISIBLE);
        emailField.requestFocus();
    }

    private void submitEmail(){
        if(!canSubmit){
            return;
        }

        // The email is trimmed but sent in its original case, while the watcher checked a
        // lower-cased copy.
        final String email = emailField.getText().toString().trim();

        if(AppHelper.isValidEmail(email)){

            AppHelper.showProgress(RegFive.this);
            emailStatus.setVisibility(View.INVISIBLE);

            // onStart goes on to the server call; onFinish shows the status label and hides
            // progress.
            AppHelper.validateEmail(email, this, new BaseCallback() {

                @Override
                public void onStart(Object result) {
                    super.onStart(result);

                    emailStatus.setVisibility(View.INVISIBLE);
                    if (user != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("email", email);
                        params.put("v", String.valueOf(AppHelper.getVersionCode(getApplicationContext())));

                        if ("lite".equals("teen")) {
                            params.put("teen", true);
                        }

                        params.put("androidFlavor", AppHelper.getFlavor());

                        ParseCloud.callFunctionInBackground("saveUserData", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {
                                    SharedPreferences prefs = RegFive.this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("autologin", true);
                                    editor.putBoolean("passedregone", true);
                                    editor.putBoolean("passedregtwo", true);
                                    editor.putBoolean("passedregthree", true);
                                    editor.putBoolean("passedregfour", true);
                                    editor.putBoolean("passedregfive", true);
                                    editor.putBoolean("logged_in", true);
                                    // commit writes synchronously, so the flags are stored before
                                    // the next screen starts.
                                    editor.commit();

                                    AppHelper.trackScreen("finished fifth screen (email)", RegFive.this);

                                    Intent intent = new Intent(RegFive.this, RegSix.class);
                                    // If RegSix is already in the task, the activities above it
                                    // are cleared and it is brought to the front.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                                } else {
                                    String msg = e.getMessage();
                                    // A message containing "email" together with "exists" or
                                    // "taken" shows EMAIL_TAKEN; any other error goes to
                                    // handleError. Progress is hidden in both cases.
                                    if ((msg.contains("email") && msg.contains("exists")) || (msg.contains("email") && msg.contains("taken"))) {
                                        AppHelper.showMessage(RegFive.this, getString(R.string.EMAIL_TAKEN), 2);
                                    } else {
                                        AppHelper.handleError(e, RegFive.this);
                                    }
                                }

                                AppHelper.hideProgress(RegFive.this);
                            }
                        });
                    } else {
                        // With no user yet, the user is asked to retry and a new load is started
                        // so that a later attempt can succeed.
                        AppHelper.showMessage(RegFive.this, getString(R.string.ERROR_TRY_LATER), 2);
                        AppHelper.loadCurrentUser(RegFive.this);
                        AppHelper.hideProgress(RegFive.this);
                    }
                }

                @Override
                public void onFinish(Object result) {
                    super.onFinish(result);
                    emailStatus.setVisibility(View.VISIBLE);
                    AppHelper.hideProgress(RegFive.this);
                }

            });
        } else {
            emailStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gray background for the disabled state; the text stays white in both states.
     */
    private void disableContinue(){
        canSubmit = false;
        continueButton.setEnabled(false);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_gray));
    }

    /**
     * Green background for the enabled state; this is the only place that sets canSubmit to true.
     */
    private void enableContinue(){
        canSubmit = true;
        continueButton.setEnabled(true);
        continueButton.setTextColor(getResources().getColor(R.color.white));
        continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_green));
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        this.user = user;
    }

    /**
     * While this screen is in front, AppHelper's static fields name it and mark it visible;
     * onPause resets them to "none" and false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppHelper.currentScreen = "register5";
        AppHelper.screenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }
}
