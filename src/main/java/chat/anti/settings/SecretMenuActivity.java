/*
 * A hidden settings screen with two buttons. The log button collects a log dump, may mark it with
 * a teen flag, and sends it to the "sendReceipts" cloud function while a progress indicator shows.
 * The receipts button asks for confirmation and then calls AppHelper.sendReceipts. Views are
 * looked up through a lazily created cache keyed by resource id.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SecretMenuActivity extends AppCompatActivity {

    /**
     * Maps resource ids, boxed as Integer keys, to views. It is created on the first
     * findCachedView call.
     */
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_secret_menu);

        Button logsButton = (Button)this.findCachedView(R.id.log_dump);
        logsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String logcat = AppHelper.getLogDump(SecretMenuActivity.this, Runtime.getRuntime(), null);
                // The request payload for the cloud call. It always has "data" and gains "teen"
                // only when runIfTeen runs the function below.
                final Map params = new HashMap();
                params.put("data", logcat);

                // Progress is shown before the call and hidden in the callback for both success
                // and error, so every call path must reach hideProgress.
                AppHelper.showProgress(SecretMenuActivity.this);

                // The flag is added synchronously before callFunctionInBackground reads the map,
                // so the order of these two steps matters.
                ChatActions.runIfTeen(new Function0<Unit>() {
                    private void markTeen() {
                        params.put("teen", true);
                    }

                    @Override
                    public Unit invoke() {
                        markTeen();
                        return Unit.INSTANCE;
                    }
                });

                ParseCloud.callFunctionInBackground("sendReceipts", params, new FunctionCallback<Object>() {
                    @Override
                    public final void done(Object response, ParseException e) {
                        if (e == null) {
                            AppHelper.showMessage(SecretMenuActivity.this, "OK", 1);
                        } else {
                            AppHelper.showMessage(SecretMenuActivity.this, SecretMenuActivity.this.getString(R.string.ERROR_TRY_LATER), 1);
                        }

                        AppHelper.hideProgress(SecretMenuActivity.this);
                    }
                });
            }
        });

        Button receiptsButton = (Button)this.findCachedView(R.id.send_receipts);
        receiptsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String sureMessage = "Are you sure?";
                // AppHelper.sendReceipts runs only from onStart of this callback, which is passed
                // to the confirmation alert.
                BaseCallback onResult = new BaseCallback() {
                    @Override
                    public void onStart(Object result) {
                        AppHelper.sendReceipts(SecretMenuActivity.this);
                    }
                };
                ChatActions.showAlert(sureMessage, SecretMenuActivity.this, onResult);
            }
        });
    }

    /**
     * Returns the view for resId and stores the result of findViewById on the first lookup. A null
     * lookup is stored as null, so the next call looks it up again.
     */
    public View findCachedView(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cachedView = (View)this.viewCache.get(resId);
        if (cachedView == null) {
            View v = this.findViewById(resId);
            this.viewCache.put(resId, v);
            cachedView = v;
        }

        return cachedView;
    }

}
