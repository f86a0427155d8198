package chat.anti.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;

import java.util.ArrayList;

/**
 * Reads the phone's address book (names and numbers) and stores it as the address book of the
 * given user (the key ContactsFragment loads it by), keeping contacts added in the app; then
 * hides the busy indicator and refreshes the contact list.
 */
public class ProfileSyncTask extends AsyncTask {

    private String userEmail;
    private Context context;
    private Activity activity;

    public ProfileSyncTask(String userEmail, Context context, Activity activity) {
        this.userEmail = userEmail;
        this.context = context;
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    if (name != null && number != null) {
                        names.add(name);
                        numbers.add(number);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AntiChatDatabase db = AntiChatDatabase.getInstance(context);
        db.saveContacts(userEmail, names, numbers, db.loadContacts(userEmail));
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (activity != null) {
            AppHelper.hideProgress(activity);
        }
        AppHelper.refreshContacts(context);
    }
}
