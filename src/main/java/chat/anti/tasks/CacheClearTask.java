/*
 * Clears cached data in the background: trims the user's dialogues in AntiChatDatabase, clears the
 * database cache, then clears all cached Parse query results.
 */
package chat.anti.tasks;

import android.content.Context;
import android.os.AsyncTask;

import chat.anti.helpers.AntiChatDatabase;

import com.parse.ParseQuery;

import java.util.Date;

public class CacheClearTask extends AsyncTask {

    private AntiChatDatabase cacheHelper;
    private long startTime;
    private int delayMillis;
    private Context context;
    private String userId;

    public CacheClearTask(Context context, String userId) {
        cacheHelper = AntiChatDatabase.getInstance(context);
        delayMillis = 1000;
        this.context = context;
        this.userId = userId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // startTime is taken when the background work begins, so delta in onPostExecute spans the
        // three clearing calls plus the handoff to the UI thread.
        startTime = new Date().getTime();
        cacheHelper.trimDialogues(userId);
        AntiChatDatabase.clearCache(context);
        ParseQuery.clearAllCachedResults();
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        long endTime = new Date().getTime();
        long delta = endTime - startTime;
        super.onPostExecute(o);
    }
}
