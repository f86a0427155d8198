/*
 * Supplies the main screen's pages. The lite flavor has one page, the dialogues list; other
 * flavors have three pages: top chats, dialogues and contacts. The three fragments are created
 * once in the constructor, and every getItem call returns one of them.
 */
package chat.anti.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;

import chat.anti.dialogues.ContactsFragment;
import chat.anti.dialogues.DialoguesFragment;
import chat.anti.dialogues.TopChatsFragment;
import chat.anti.helpers.AppHelper;

public class MainPagerAdapter extends FragmentPagerAdapter {

    private final boolean liteMode = AppHelper.getFlavor().equals("lite");
    private DialoguesFragment dialoguesFragment;
    private TopChatsFragment topChatsFragment;
    private ContactsFragment contactsFragment;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        dialoguesFragment = new DialoguesFragment();
        topChatsFragment = new TopChatsFragment();
        contactsFragment = new ContactsFragment();
    }

    /**
     * Positions outside 0 to 2 return null. In lite mode getCount is 1, so only position 0 is
     * asked for.
     */
    @Override
    public Fragment getItem(int position) {
        ListFragment fragment = null;

        switch (position) {
            case 0:
                fragment = liteMode ? dialoguesFragment : topChatsFragment;
                break;
            case 1:
                fragment = dialoguesFragment;
                break;
            case 2:
                fragment = liteMode ? dialoguesFragment : contactsFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return liteMode ? 1 : 3;
    }
}
