/*
 * Registration screen where the user picks which gender(s) they are interested in and which
 * languages they speak, then saves both to the current ParseUser and moves on to RegFive. Eleven
 * toggle views mirror an eleven-entry language list built from the device locale plus fixed
 * defaults, and a separate picker activity returns further codes into selectedLanguages. The
 * enabled flags on those Language objects and selectedLanguages together make up the language
 * selection: collectLanguages merges them for saving, and updateContinueState gates the continue
 * button on it. Every interest or language change re-runs that gate.
 */
package chat.anti.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.callbacks.UserLoadListener;
import chat.anti.model.Country;
import chat.anti.model.Language;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegFour extends ActionBarActivity implements UserLoadListener {
	
	/**
	 * Country list loaded in loadLanguages, used only to map the network country ISO code to a
	 * country name.
	 */
	private List<Country> countries;

	private TextView interestedFemaleView;
	private TextView interestedMaleView;
	private TextView interestedBothView;
	
	private TextView langOne;
	private TextView langTwo;
	private TextView langThree;
	private TextView langFour;
	private TextView langFive;
	private TextView langSix;
	private TextView langSeven;
	private TextView langEight;
	private TextView langNine;
	private TextView langTen;
	private TextView langEleven;
	private TextView moreLanguagesView;
	
	private Button continueButton;
	
	
	/**
	 * Overwritten with the collectLanguages result on each save attempt; it is what gets stored as
	 * userLangs.
	 */
	private List<String> userLanguages;
	
	private boolean likesFemale;
	private boolean likesMale;

	/**
	 * Set in loadLanguages from the mobile network country; countryName stays null when no country
	 * matches.
	 */
	private String countryName;
	private String countryIso;
	
	/**
	 * Guards the apply step in refreshLanguageViews so selectedLanguages overwrite the eleven
	 * entries' flags only once per picker result; later taps are then kept. onActivityResult
	 * clears it.
	 */
	private boolean languagesApplied;
	/**
	 * After loadLanguages this holds the entries in display order: index 0 is langOne, index 10 is
	 * langEleven, and each enabled flag is that entry's selection state.
	 */
	private List<Language> languages;
	/**
	 * Codes returned by the picker, which may include codes outside the eleven entries. It is null
	 * if the result carried no user_langs extra, and every reader checks for that.
	 */
	private List<String> selectedLanguages;
	
	private boolean interestedSelected = false;
	
	/**
	 * Stays null until a user is available; saveProfile refuses to save while it is null.
	 */
	private ParseUser user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_four);
		
		AppHelper.trackScreen("fourth screen (enter interested/languages)", this);
		interestedBothView = (TextView) findViewById(R.id.interested_both);
		interestedFemaleView = (TextView) findViewById(R.id.interested_female);
		interestedMaleView = (TextView) findViewById(R.id.interested_male);
		continueButton = (Button) findViewById(R.id.continue_btn);
		
		userLanguages = new ArrayList<String>();
		// Starting as an empty list rather than null means the first refreshLanguageViews runs its
		// apply step, disabling every entry whose code is not exactly the locale code.
		selectedLanguages = new ArrayList<String>();
		
		langOne = (TextView) findViewById(R.id.lang_one);
		langTwo = (TextView) findViewById(R.id.lang_two);
		langThree = (TextView) findViewById(R.id.lang_three);
		langFour = (TextView) findViewById(R.id.lang_four);
		langFive = (TextView) findViewById(R.id.lang_five);
		langSix = (TextView) findViewById(R.id.lang_six);
		langSeven = (TextView) findViewById(R.id.lang_seven);
		langEight = (TextView) findViewById(R.id.lang_eight);
		langNine = (TextView) findViewById(R.id.lang_nine);
		langTen = (TextView) findViewById(R.id.lang_ten);
		langEleven = (TextView) findViewById(R.id.lang_eleven);
		moreLanguagesView = (TextView) findViewById(R.id.lang_twelve);
		
		continueButton.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v) {
				saveProfile();
			}
		});
		
		interestedFemaleView.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v) {
				selectFemale();
			}
		});
		
		interestedMaleView.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v) {
				selectMale();
			}
		});
		
		interestedBothView.setOnClickListener(new View.OnClickListener(){
			@Override 
			public void onClick(View v) {
				selectBoth();
			}
		});
		
		// Each of the eleven views toggles the entry at the same index in languages, so the list
		// must hold at least eleven entries before any tap.
		langOne.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(0);
			}	 
		});
		
		langTwo.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(1);
			}	 
		});
		
		langThree.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(2);
			}	 
		});
		
		langFour.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(3);
			}	 
		});
		
		langFive.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(4);
			}	 
		});
		
		langSix.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(5);
			}	 
		});
		
		langSeven.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(6);
			}	 
		});
		
		langEight.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(7);
			}	 
		});
		
		langNine.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(8);
			}	 
		});
		
		langTen.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(9);
			}	 
		});
		
		langEleven.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				toggleLanguage(10);
			}	 
		});
		
		moreLanguagesView.setOnClickListener(new View.OnClickListener() {
			@ Override 
			public void onClick(View v) {
				// Builds the same list collectLanguages returns and hands it over as
				// selected_langs; request code 1023 is the one onActivityResult checks.
				Intent intent = new Intent(RegFour.this, MyLanguagesActivity.class);
				ArrayList<String> langs = new ArrayList<String>();
				ArrayList<String> defaults = new ArrayList<String>();
				for (Language lang : languages) {  
					if (lang.isEnabled()) {
						langs.add(lang.getCode().toLowerCase());
					}
					defaults.add(lang.getCode().toLowerCase());
				}
				if (selectedLanguages != null && !selectedLanguages.isEmpty()) {
					for (String picked : selectedLanguages) {
						if (!defaults.contains(picked.toLowerCase())) {
							langs.add(picked);
						}
					}
				}
				
				intent.putExtra("selected_langs", langs);
				intent.putExtra("from_registration", true);
				startActivityForResult(intent, 1023);
			}
		});
		
		languages = new ArrayList<Language>();
		appendGenderSymbols();
		// resetInterested clears any choice and disables continue. selectBoth below then makes
		// "both" the default once loadLanguages has built the list, so its continue check sees
		// real languages.
		resetInterested();
		
		loadLanguages();
		selectBoth();
		
		user = AppHelper.getCurrentUser(this);
		// When no user is cached, a progress indicator stays up until onUserLoaded hides it.
		if (user == null) {
			AppHelper.showProgress(this);
			AppHelper.loadCurrentUser(this);
		}
	}
	
	@Override
	public void onUserLoaded(ParseUser user) {
		this.user = user;
		AppHelper.hideProgress(this);
	}
	
	private void saveProfile() {
		// Builds the language list at tap time from the current flags and picker result.
		userLanguages = collectLanguages();
		
		if (user != null) {
			AppHelper.showProgress(this);
			user.put("userLangs", userLanguages);
			user.put("likesFemale", likesFemale);
			user.put("likesMale", likesMale);
	
			// The save runs in the background; the progress indicator stays up until this callback
			// runs.
			user.saveInBackground(new SaveCallback() {
				public void done(ParseException ex) {
					if (ex == null) {
						// All four step flags are set together, so reaching this point also marks
						// the earlier registration steps as passed.
						SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
						editor.putBoolean("passedregone", true);
						editor.putBoolean("passedregtwo", true);
						editor.putBoolean("passedregthree", true);
						editor.putBoolean("passedregfour", true);
						editor.commit();
						
						AppHelper.trackScreen("finished fourth screen (interested/languages)", RegFour.this);
						Intent intent = new Intent(RegFour.this, RegFive.class);
						// CLEAR_TOP plus finish drops this screen from the back stack, so Back
						// from RegFive does not return here.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
				        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				        finish();
					} else {
						AppHelper.handleError(ex, RegFour.this);
					} 
					// Runs after both success and error, so the progress shown before saving is
					// always hidden.
					AppHelper.hideProgress(RegFour.this);
				}
			});
				
		} else {
			// No user yet: asks for it again and tells the user to retry, without saving anything.
			AppHelper.loadCurrentUser(this);
			AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
		}
	}
	
	/**
	 * Lowercased codes of enabled entries in list order, then picker codes not among the eleven,
	 * kept as given. Example: with en and de enabled and selectedLanguages ["EN", "nl"], "EN" is
	 * skipped as a default and the result is ["en", "de", "nl"].
	 */
	private List<String> collectLanguages() {
		List<String> langs = new ArrayList<String>();
		List<String> defaults = new ArrayList<String>();
		for (Language lang : languages) {  
			if (lang.isEnabled()) {
				langs.add(lang.getCode().toLowerCase());
			}
			defaults.add(lang.getCode().toLowerCase());
		}
		if (selectedLanguages != null && !selectedLanguages.isEmpty()) {
			for (String picked : selectedLanguages) {
				if (!defaults.contains(picked.toLowerCase())) {
					langs.add(picked);
				}
			}
		}
		return langs;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1023) {
			if (resultCode == RESULT_OK) {
				selectedLanguages = data.getStringArrayListExtra("user_langs");
				// Clearing the flag makes the next refresh re-apply the new picker result to the
				// eleven entries.
				languagesApplied = false;
				refreshLanguageViews();
				updateContinueState();
			}
		}
	}
	
	/**
	 * Flips one entry's flag, then redraws and re-checks continue, because removing the last
	 * language must disable it again.
	 */
	private void toggleLanguage(int index) {
		if (languages.get(index).isEnabled()) {
			languages.get(index).setEnabled(false);
		} else {
			languages.get(index).setEnabled(true);
		}
		refreshLanguageViews();
		updateContinueState();
	}
	
	/**
	 * Grays all three interest options and disables continue, leaving nothing chosen.
	 */
	private void resetInterested() {
		interestedSelected = false;
		likesFemale = false;
		likesMale = false;
		
		interestedBothView.setTextColor(getResources().getColor(R.color.gray));
		interestedMaleView.setTextColor(getResources().getColor(R.color.gray));
		interestedFemaleView.setTextColor(getResources().getColor(R.color.gray));
		disableContinue();
	}
	
	/**
	 * Selecting "both" sets both flags, which is what saveProfile stores as likesFemale and
	 * likesMale.
	 */
	private void selectBoth() {
		interestedSelected = true;
		likesFemale = true;
		likesMale = true;
		
		interestedBothView.setTextColor(getResources().getColor(R.color.dark_pink));
		interestedMaleView.setTextColor(getResources().getColor(R.color.gray));
		interestedFemaleView.setTextColor(getResources().getColor(R.color.gray));
		updateContinueState();
	}
	
	private void selectMale() {
		interestedSelected = true;
		likesMale = true;
		likesFemale = false;
		
		interestedBothView.setTextColor(getResources().getColor(R.color.gray));
		interestedMaleView.setTextColor(getResources().getColor(R.color.light_blue));
		interestedFemaleView.setTextColor(getResources().getColor(R.color.gray));
		updateContinueState();
	}
	
	private void selectFemale() {
		interestedSelected = true;
		likesFemale = true;
		likesMale = false;
		
		interestedBothView.setTextColor(getResources().getColor(R.color.gray));
		interestedMaleView.setTextColor(getResources().getColor(R.color.gray));
		interestedFemaleView.setTextColor(getResources().getColor(R.color.purple));
		updateContinueState();
	}
	
	private void updateContinueState() {
		// Continue needs both an interest choice and at least one language. It is re-evaluated
		// after every interest or language tap and after each picker result.
		if (!interestedSelected || collectLanguages().isEmpty()) {
			disableContinue();
		} else {
			enableContinue();
		}
	}
	
	private void disableContinue() {
		// Enabled and disabled states differ only in the gray or green background; the text stays
		// white in both.
		continueButton.setEnabled(false);
		continueButton.setTextColor(getResources().getColor(R.color.white));
		continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_gray));
	}
	
	private void enableContinue() {
		continueButton.setEnabled(true);
		continueButton.setTextColor(getResources().getColor(R.color.white));
		continueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_5dp_green));
	}
	
	/**
	 * Appends the male sign, female sign or both to the layout text. Each call appends again, so
	 * it runs once in onCreate.
	 */
	private void appendGenderSymbols() {
		String maleString = interestedMaleView.getText().toString() + " \u2642";
		interestedMaleView.setText(maleString);
		
		String femaleString = interestedFemaleView.getText().toString() + " \u2640";
		interestedFemaleView.setText(femaleString);
		
		String bothString = interestedBothView.getText().toString() + " \u2642\u2640";
		interestedBothView.setText(bothString);
	}
	
	private void loadLanguages() {
		// Failures in the network-country lookup are caught and reported, and the language list is
		// still built afterwards.
		countries = AppHelper.loadCountries(getApplicationContext());
		try {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			countryIso = tm.getNetworkCountryIso().toUpperCase();
			for (Country country : countries) {
				// An empty ISO string (no mobile network) matches no country.
				if ( country.getIsoCode().equals(countryIso)) {
					AppHelper.selectedCountryName = country.getName();
					countryName = country.getName();
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppHelper.handleError(ex, this);
		}
		
		// the device language goes first, followed by the default languages
		String localeCode = ChatActions.getLocaleCode();
		// The locale code goes first, then defaults that differ from it ignoring case, capped at
		// eleven. Locale "de" gives de, EN, ES, IT, FR, RU, PT, zh-Hans, KO, JA, AR; locale "nl"
		// gives nl plus the first ten defaults, dropping AR.
		List<String> originals = new ArrayList<String>(Arrays.asList("EN", "ES", "DE", "IT", "FR", "RU", "PT", "zh-Hans", "KO", "JA", "AR"));
		List<String> orderedCodes = new ArrayList<String>();
		
		orderedCodes.add(localeCode);
		for (String s : originals) {
			if (!s.toLowerCase().equals(localeCode.toLowerCase()) && orderedCodes.size() < 11) {
				orderedCodes.add(s);
			}
		}
		
		// The returned list's size is checked before drawing, because the eleven views index it
		// directly.
		languages = AppHelper.getLanguages(orderedCodes);
		// The first entry, the locale language, starts out enabled.
		languages.get(0).setEnabled(true);
		if (languages.size() == 11) {
			refreshLanguageViews();
		}
	}
	
	private void refreshLanguageViews() {
		int selectedColor = getResources().getColor(R.color.light_blue);
		int nonSelected = getResources().getColor(R.color.gray);
		String localeCode = ChatActions.getLocaleCode();
		
		// Apply step: every entry except the one whose code equals the locale code exactly is
		// disabled, then any entry matching a picked code, ignoring case, is enabled again.
		if (selectedLanguages != null && !languagesApplied) {
			for (Language lang : languages) {
				if (lang != null && lang.getCode() != null) {
					try {
						if (!lang.getCode().equals(localeCode)) {
							lang.setEnabled(false);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					String lowerCode = lang.getCode().toLowerCase();
					for (String s : selectedLanguages) {
						if (s.toLowerCase().equals(lowerCode)) {
							lang.setEnabled(true);
						}
					}
				}
			}
			languagesApplied = true;
		}
		
		// The eleven views are drawn only when the list has exactly eleven entries; otherwise they
		// keep their previous text.
		if (languages.size() == 11) {
			langOne.setText(languages.get(0).getName());
			langOne.setTextColor(languages.get(0).isEnabled() ? selectedColor : nonSelected);
			langTwo.setText(languages.get(1).getName());
			langTwo.setTextColor(languages.get(1).isEnabled() ? selectedColor : nonSelected);
			langThree.setText(languages.get(2).getName());
			langThree.setTextColor(languages.get(2).isEnabled() ? selectedColor : nonSelected);
			langFour.setText(languages.get(3).getName());
			langFour.setTextColor(languages.get(3).isEnabled() ? selectedColor : nonSelected);
			langFive.setText(languages.get(4).getName());
			langFive.setTextColor(languages.get(4).isEnabled() ? selectedColor : nonSelected);
			langSix.setText(languages.get(5).getName());
			langSix.setTextColor(languages.get(5).isEnabled() ? selectedColor : nonSelected);
			langSeven.setText(languages.get(6).getName());
			langSeven.setTextColor(languages.get(6).isEnabled() ? selectedColor : nonSelected);
			langEight.setText(languages.get(7).getName());
			langEight.setTextColor(languages.get(7).isEnabled() ? selectedColor : nonSelected);
			langNine.setText(languages.get(8).getName());
			langNine.setTextColor(languages.get(8).isEnabled() ? selectedColor : nonSelected);
			langTen.setText(languages.get(9).getName());
			langTen.setTextColor(languages.get(9).isEnabled() ? selectedColor : nonSelected);
			langEleven.setText(languages.get(10).getName());
			langEleven.setTextColor(languages.get(10).isEnabled() ? selectedColor : nonSelected);
		}
		// Counts picked codes absent from the lowercased default codes, comparing each picked code
		// as stored. Example: defaults include "en" and picked ["en", "nl"] gives a count of 1,
		// shown as "(1)" in the selected color; zero or no picks shows "..." in gray.
		String moreLangsText = getString(R.string.MORE_LANGUAGES);
		if (selectedLanguages != null && !selectedLanguages.isEmpty()) {
			List<String> defaults = new ArrayList<String>();
			for (Language lang : languages) { 
				defaults.add(lang.getCode().toLowerCase());
			}
			int additionalSelected = 0;
			for (String s : selectedLanguages) {
				additionalSelected += !defaults.contains(s) ? 1 : 0;
			}
			if (additionalSelected > 0) {
				moreLangsText += " (" + additionalSelected + ")";
				moreLanguagesView.setTextColor(selectedColor);
			} else {
				moreLangsText += "...";
				moreLanguagesView.setTextColor(nonSelected);
			}
		} else {
			moreLangsText += "...";
			moreLanguagesView.setTextColor(nonSelected);
		}
		moreLanguagesView.setText(moreLangsText);
	}
	
	@Override 
	protected void onResume() {
		// These static fields tell other code that this screen is in the foreground.
		super.onResume();
		AppHelper.currentScreen = "register4";
		AppHelper.screenVisible = true;
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		// Cleared on pause so the foreground markers do not outlive this screen.
		AppHelper.currentScreen = "none";
		AppHelper.screenVisible = false;
	}
	
}
