/*
 * Shows every language code from AppHelper.getAllLanguageCodes as a multi-select list and saves
 * the ones the user ticks. onCreate pre-ticks each code found either in the current user's
 * "userLangs" list or in the "selected_langs" intent extra, and a row tap flips that Language's
 * enabled flag. On back press there are two exits. Outside registration, saveLanguages writes the
 * ticked codes to the user, the local database and the "prefs" file. During registration nothing
 * is stored, and the sorted codes go back to the caller as the "user_langs" result extra.
 */
package chat.anti.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import chat.anti.adapters.LanguagePickerAdapter;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.Language;

import com.appsflyer.AppsFlyerLib;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class MyLanguagesActivity extends AppCompatActivity {


    private LanguagePickerAdapter adapter;
    private ListView listView;
    private ParseUser user;
    private boolean fromRegistration;
    /**
     * Codes handed in by the caller; any code listed here starts ticked even when the user's saved
     * list lacks it.
     */
    private ArrayList<String> selectedLangs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_my_languages);

        listView = (ListView)findViewById(android.R.id.list);

        // Decides in onBackPressed whether choices are saved here or only returned to the calling
        // activity.
        fromRegistration = getIntent().getBooleanExtra("from_registration",false);
        selectedLangs = getIntent().getStringArrayListExtra("selected_langs");
        user = AppHelper.getCurrentUser(this);

        List<Language> isoLangs = new ArrayList<>();

        List<String> userLangs = new ArrayList<>();

        if (user != null) {
            userLangs = user.getList("userLangs");

        }

        // AppHelper normalizes the raw list stored on the user, so the contains checks below
        // compare against the same code form as getAllLanguageCodes.
        userLangs = AppHelper.parseLanguageList(userLangs);

        for (String langCode : AppHelper.getAllLanguageCodes()) {

            boolean enabled = false;

            if (userLangs.contains(langCode))
                enabled = true;
            // Stored and caller-supplied selections add together: a code is ticked if either
            // source has it, and neither can untick one the other enabled.
            if ((selectedLangs != null) && (!selectedLangs.isEmpty())) {
                if (selectedLangs.contains(langCode))
                    enabled = true;
            }

            isoLangs.add(new Language(langCode,enabled));
        }




        adapter = new LanguagePickerAdapter(this,isoLangs);

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Language lang = (Language)adapter.getItem(position);
                // The Language object held by the adapter is changed in place, so saveLanguages
                // and onBackPressed later read the toggled state from adapter.getLanguages.
                lang.setEnabled(!lang.isEnabled());
                adapter.notifyDataSetChanged();

            }
        });

        // size the list to show all items at once
        int totalHeight = 0;
        // Each row is built and measured off-screen so the list height can be set to the full
        // content height.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The full height is every row plus a divider between each pair, e.g. three 48px rows with
        // 1px dividers give 48*3 + 1*2 = 146px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    private void saveLanguages() {

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        List<Language> languages = adapter.getLanguages();

        List<Language> myLanguages = new ArrayList<>();

        for (Language lang : languages) {
            if (lang.isEnabled())
                myLanguages.add(lang);
        }

        // English is used as a fallback when nothing is ticked, so the stored list is never empty.
        if (myLanguages.isEmpty()) {
            myLanguages.add(new Language("en",true));
        }

        SharedPreferences.Editor editor = prefs.edit();

        String langPrefString = "";


        if (myLanguages.size()>0) {

            List<Language> sorted = AppHelper.sortLanguages(myLanguages);

            List<String> filteredLangNames = new ArrayList<>();
            for (Language lang : sorted) {
                filteredLangNames.add(lang.getName());
            }

            // The user's "userLangs" field gets the sorted codes and is saved in the background.
            // Only after a successful save is AppHelper.bindUser run; a failed save is
            // shown as an error.
            if ((user != null)&&(!filteredLangNames.isEmpty())) {
                // update user languages


                user.put("userLangs",filteredLangNames);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // saved

                            AppHelper.bindUser(user,MyLanguagesActivity.this);
                        } else {
                            AppHelper.handleError(e, MyLanguagesActivity.this);
                        }
                    }
                });

                // Cached "topchats" dialogues are deleted on a separate thread as soon as the save
                // starts, without waiting for the save's outcome.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                       AntiChatDatabase db = AntiChatDatabase.getInstance(MyLanguagesActivity.this);
                       db.deleteDialogues("topchats");

                    }
                });

                thread.start();


            }

            // Joins the sorted codes with commas and no trailing comma, e.g. en and fr give
            // "en,fr".
            for (Language lang : sorted) {
                if (lang != null) {
                    langPrefString += lang.getName();
                    if (sorted.indexOf(lang) != sorted.size()-1) {
                        langPrefString += ",";
                    }
                }
            }
        }
        else {
            langPrefString = ChatActions.getLocaleCode();
        }

        editor.putString("language", langPrefString);
        editor.putBoolean("lang_saved", true);
        // commit writes synchronously, so "language" and "lang_saved" are on disk before finish
        // runs.
        editor.commit();

    }

    @Override
    public void onBackPressed() {
        if (!fromRegistration)
            saveLanguages();
        else {
            //return without saving

            List<Language> languages = adapter.getLanguages();

            List<Language> myLanguages = new ArrayList<>();

            for (Language lang : languages) {
                if (lang.isEnabled())
                    myLanguages.add(lang);
            }

            if (myLanguages.isEmpty()) {
                myLanguages.add(new Language("en",true));
            }

            ArrayList<String> userLangs = new ArrayList<>();
            if (myLanguages.size()>0) {

                List<Language> sorted = AppHelper.sortLanguages(myLanguages);

                for (Language lang : sorted) {
                    userLangs.add(lang.getName());
                }
            }

            // The result carries the same sorted list, with the same English fallback, that
            // saveLanguages would store. The registration caller can then persist it later.
            Intent data = new Intent();
            data.putExtra("user_langs",userLangs);
            setResult(RESULT_OK,data);
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentScreen and screenVisible are shared static state on AppHelper; onPause resets them
        // to "none" and false.
        AppHelper.currentScreen = "languages";
        AppHelper.screenVisible = true;
        com.analytics.events.EventLogger.logEvent("Languages_DidLoad");
        AppsFlyerLib.getInstance().trackEvent(this, "Languages_DidLoad", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }
}
