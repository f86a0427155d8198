/*
 * Shows a group's details on a preference screen, using the extras passed to the hosting
 * activity's intent. onCreate loads the preference tree, finds the entries and builds a share code
 * and a colored invite link from the dialogue id. In public mode it hides the code and exit
 * entries. onPreferenceTreeClick then acts on the clicked key: it opens the users screen, copies
 * the code or link to the clipboard, or hands the exit to AppHelper.
 */
package chat.anti.activities;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

public class GroupInfoFragment extends PreferenceFragmentCompat {

	/**
	 * groupCode and groupLink stay null unless onCreate saw a non-null, non-empty dialogueId, and
	 * the click handlers treat null as nothing to copy.
	 */
	private String chatName, dialogueId, groupCode, groupLink;
	/**
	 * Read as ints that default to 0 when the intent lacks them; publicMode 1 hides entries here,
	 * and both values are passed on unchanged to UsersActivity.
	 */
	private int privateMode, publicMode;

	private Preference groupCodePreference;
	private Preference groupLinkPreference;
	private Preference exitGroupPreference;

	private PreferenceCategory groupCodeCategory;
	private PreferenceCategory groupLinkCategory;
	private PreferenceCategory exitGroupCategory;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The preferences load here in onCreate, not in onCreatePreferences; the findPreference
		// calls below depend on this having run first.
		addPreferencesFromResource(R.xml.group_info);

		dialogueId = getActivity().getIntent().getStringExtra("dialogueId");
		chatName = getActivity().getIntent().getStringExtra("chatname");

		privateMode = getActivity().getIntent().getIntExtra("private", 0);
		publicMode = getActivity().getIntent().getIntExtra("public", 0);

		groupCodePreference = findPreference("group_code");
		groupLinkPreference = findPreference("group_link");
		exitGroupPreference = findPreference("exit_group");

		// These casts need the three keys to be PreferenceCategory entries in group_info.
		groupCodeCategory = (PreferenceCategory) findPreference("category_group_code");
		groupLinkCategory = (PreferenceCategory) findPreference("category_group_link");
		exitGroupCategory = (PreferenceCategory) findPreference("category_exit_group");

		if(dialogueId != null && !dialogueId.isEmpty()){
			// The code is "Go gr" plus the first five characters of the id, so dialogueId needs at
			// least five characters; an id "abcde123" gives "Go grabcde".
			groupCode = "Go gr" + dialogueId.substring(0,5);
			groupCodePreference.setTitle(groupCode);
			groupLink = "https://invite.example?chat=" + dialogueId;
			Spannable groupLinkSpannable = new SpannableString(groupLink);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.link_color));
			// The span runs from 0 to the full length, so the whole link title is drawn in
			// link_color.
			groupLinkSpannable.setSpan(colorSpan, 0, groupLinkSpannable.length(), 0);
			groupLinkPreference.setTitle(groupLinkSpannable);
		}

		// Only the code and exit entries are hidden, each with its category header; the link entry
		// stays visible.
		if(publicMode == 1){
			groupCodeCategory.setVisible(false);
			groupCodePreference.setVisible(false);
			exitGroupCategory.setVisible(false);
			exitGroupPreference.setVisible(false);
		}
	}
	@Override
	public boolean onPreferenceTreeClick(Preference preference){
		// Each handled key does its action and then falls through to the superclass call below,
		// whose result is returned.
		switch (preference.getKey()){

			case "group_users":
				// Extras are forwarded under the same keys they were read from, so UsersActivity
				// receives what this screen got.
				if(dialogueId != null){
					Intent i = new Intent(getActivity(), UsersActivity.class);
					i.putExtra("dialogueId", dialogueId);
					i.putExtra("chatname", chatName);
					i.putExtra("public", publicMode);
					i.putExtra("private", privateMode);
					startActivity(i);
					getActivity().overridePendingTransition(R.animator.enter_from_right, R.animator.exit_to_left);
				}
				break;

			case "group_code":
				if(groupCode != null  && !groupCode.isEmpty()){
					// Below Honeycomb only the older text ClipboardManager exists; newer versions
					// set a plain-text ClipData as the primary clip instead.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager cb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						cb.setText(groupCode);
					} else {
						android.content.ClipboardManager cb = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						android.content.ClipData clip = ClipData.newPlainText("group code copy from Talkroom", groupCode);
						cb.setPrimaryClip(clip);
					}
					AppHelper.showMessage(getActivity(), "Copied: " + groupCode, -1);
				}
				break;

			case "group_link":
				// groupLink is only set when dialogueId was non-null and non-empty, so once the
				// first test passes the second cannot throw and is always true.
				if(groupLink != null && !dialogueId.isEmpty()){
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager cb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						cb.setText(groupLink);
					} else {
						android.content.ClipboardManager cb = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						android.content.ClipData clip = ClipData.newPlainText("group link copy from Talkroom", groupLink);
						cb.setPrimaryClip(clip);
					}
					AppHelper.showMessage(getActivity(), "Copied: " + groupLink, -1);
				}
				break;

			case "exit_group":
				// The stored name and id go to AppHelper with the activity as context and null as
				// the last argument.
				AppHelper.exitGroupChat(chatName, dialogueId, getActivity(), null);
				break;

			default:
				break;
		}
		return super.onPreferenceTreeClick(preference);
	}
	/**
	 * Left empty because onCreate already builds the preference tree.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey){}
}
