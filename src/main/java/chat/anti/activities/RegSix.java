/*
 * Last registration step: asks for a profile name, saves it on the signed-in user when one is
 * entered, then opens the main screen. submitName decides between saving and skipping;
 * finishRegistration always sets passedregsix, sets ever_edited_profile only after a successful
 * save, and starts MainSliderActivity with CLEAR_TOP and the firstLogin extra.
 */
package chat.anti.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Last registration step: the profile name. A given name is saved on the user; then the step is
 * marked passed and the main screen opens.
 */
public class RegSix extends ActionBarActivity {

    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_six);

        nameField = (EditText) findViewById(R.id.reg_six_name);
        Button continueButton = (Button) findViewById(R.id.reg_six_continue);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitName();
            }
        });
    }

    private void submitName() {
        String name = nameField.getText().toString().trim();
        ParseUser user = AppHelper.getCurrentUser(this);
        // An empty name or no signed-in user skips the save but still completes registration.
        if (name.isEmpty() || user == null) {
            finishRegistration(false);
            return;
        }
        user.put("profileName", name);
        AppHelper.showProgress(this);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                AppHelper.hideProgress(RegSix.this);
                if (e == null) {
                    finishRegistration(true);
                } else {
                    // After a failed save the user stays on this step and can try again.
                    AppHelper.handleError(e, RegSix.this);
                }
            }
        });
    }

    private void finishRegistration(boolean editedProfile) {
        SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        editor.putBoolean("passedregsix", true);
        if (editedProfile) {
            editor.putBoolean("ever_edited_profile", true);
        }
        // commit is synchronous, so the flags are stored before the main screen starts.
        editor.commit();

        Intent intent = new Intent(this, MainSliderActivity.class);
        // CLEAR_TOP removes the screens above an existing main screen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("firstLogin", true);
        startActivity(intent);
        finish();
    }
}
