/*
 * Shows the Super Powers subscription screen and handles buying, restoring and trial activation,
 * plus the perks a subscribed user can toggle. onCreate binds the Play billing service, gets the
 * current user (loading it first when none is cached) and loads cached prices on a background
 * thread. updateSubscriptionView switches between the purchase view and the settings view by the
 * user's isVIP flag and attaches every click handler. A paid plan goes through startPurchase, the
 * Play buy intent and onActivityResult into savePurchase, which saves a Purchases object and
 * reloads the user. Perk checkboxes only change fields, which are written to the user in
 * onBackPressed.
 */
package chat.anti.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.lite.R;
import chat.anti.model.UserEntry;
import chat.anti.model.Profile2;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.BitmapLoader;
import chat.anti.helpers.ChatActions;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onUserLoaded is the route into loadUser when onCreate finds no cached user and has to fetch one
 * first.
 */
public class SuperPowersActivity extends ActionBarActivity implements UserLoadListener {
    private Button weekButton;
    private TextView weekTotal;
    private RelativeLayout weekLayout;
    private Button threeMonthButton;
    private TextView threeMonthTotal;
    private RelativeLayout threeMonthLayout;
    private Button twelveMonthButton;
    private TextView twelveMonthTotal;
    private RelativeLayout twelveMonthLayout;
    private Button monthButton;
    private TextView monthTotal;
    private RelativeLayout monthLayout;
    /**
     * Set from the user's isVIP flag on every render; onBackPressed reads it to decide whether
     * perk settings get saved.
     */
    private boolean isVip;
    private ParseUser user;
    /**
     * The three perk flags are local copies: the checkboxes change them and only saveSettings
     * writes them to the user.
     */
    private boolean blessed;
    private boolean doubleKarma;
    private boolean highlightPrivates;
    private RelativeLayout settingsLayout;
    private RelativeLayout infoLayout;
    private TextView restoreButton;
    private TextView readRulesButton;
    private TextView trialButton;
    private LinearLayout statusLayout;
    private LinearLayout buyButtonsLayout;
    private TextView statusText;
    private ImageView statusIcon;
    private CheckBox highlightCheckBox;
    private CheckBox doubleKarmaCheckBox;
    private CheckBox blessedCheckBox;
    private Button selectAvatarButton;
    private Button colorsButton;
    /**
     * Developer payload of the latest buy request, rebuilt on each attempt.
     */
    private String purchaseId;
    private TextView prioritySupportButton;
    private TextView priorityReadRulesButton;
    /**
     * Counts failed saves in the current savePurchase chain; a successful save resets it to 0.
     */
    private int retryCount;
    /**
     * Prices come from the lastSeen field of the cached price rows; a plan with no row keeps 0.
     */
    private long weekPrice;
    private long monthPrice;
    private long threeMonthPrice;
    private long twelveMonthPrice;
    /**
     * Holds the tag of the last price row read, so one currency covers all plans.
     */
    private String currency;
    private AntiChatDatabase billingStore;
    /**
     * updateSubscriptionView runs several times per screen, and this flag keeps the trial button
     * suffix from being appended more than once.
     */
    private boolean priceHintShown = false;
    private ScrollView rootScrollView;
    private TextView monthText;
    private TextView twelveMonthText;
    private boolean initialised = false;
    private ImageView avatarPreview;
    private Tracker tracker;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so every use has
     * to allow for null.
     */
    com.android.vending.billing.IInAppBillingService billingService;
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_super_powers);

        // Android 5.0 and later refuse to bind an implicit service intent, so the Play Store
        // package is set explicitly.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // Kept for savePurchase, which stores the raw receipt here after a paid purchase is
        // accepted.
        billingStore = AntiChatDatabase.getInstance(this);

        settingsLayout = (RelativeLayout) findViewById(R.id.superpowers_settings);
        infoLayout = (RelativeLayout) findViewById(R.id.superpowers_info);
        avatarPreview = (ImageView) findViewById(R.id.sp_avatar_blessed_preview);
        restoreButton = (TextView) findViewById(R.id.sp_restore_button);
        readRulesButton = (TextView) findViewById(R.id.sp_read_rules_button);
        trialButton = (TextView) findViewById(R.id.try_sp);
        statusLayout = (LinearLayout) findViewById(R.id.sp_status);
        buyButtonsLayout = (LinearLayout) findViewById(R.id.buySPbuttons);

        statusIcon = (ImageView) findViewById(R.id.sp_status_icon);
        statusText = (TextView) findViewById(R.id.sp_status_text);

        blessedCheckBox = (CheckBox) findViewById(R.id.sp_blessing_option);
        doubleKarmaCheckBox = (CheckBox) findViewById(R.id.sp_karmaboost_option);
        highlightCheckBox = (CheckBox) findViewById(R.id.sp_chathighlight);
        selectAvatarButton = (Button) findViewById(R.id.sp_select_pr_avatar_button);
        colorsButton = (Button) findViewById(R.id.colors_buttons);
        prioritySupportButton = (TextView) findViewById(R.id.priority_support);
        priorityReadRulesButton = (TextView) findViewById(R.id.sp_p_read_rules_button);

        monthLayout = (RelativeLayout) findViewById(R.id.sp1m_layout);
        monthTotal = (TextView) findViewById(R.id.sp1m_total);
        monthButton = (Button) findViewById(R.id.sp1m_button);

        weekLayout = (RelativeLayout) findViewById(R.id.sp1w_layout);
        weekTotal = (TextView) findViewById(R.id.sp1w_total);
        weekButton = (Button) findViewById(R.id.sp1w_button);

        threeMonthLayout = (RelativeLayout) findViewById(R.id.sp3m_layout);
        threeMonthTotal = (TextView) findViewById(R.id.sp3m_total);
        threeMonthButton = (Button) findViewById(R.id.sp3m_button);

        twelveMonthLayout = (RelativeLayout) findViewById(R.id.sp12m_layout);
        twelveMonthTotal = (TextView) findViewById(R.id.sp12m_total);
        twelveMonthButton = (Button) findViewById(R.id.sp12m_button);

        monthText = (TextView) findViewById(R.id.sp1m_text);
        twelveMonthText = (TextView) findViewById(R.id.sp12m_text);

        rootScrollView = (ScrollView) findViewById(R.id.root_scroll_view);

        MainApplication application = (MainApplication) getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("super powers");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Both branches end in loadUser, which must run with a non-null user because
        // updateSubscriptionView reads fields from it directly.
        user = AppHelper.getCurrentUser(getApplicationContext());

        if(user == null) {
            // The spinner stays up until onUserLoaded hides it.
            AppHelper.showProgress(this);
            AppHelper.loadCurrentUser(this);
        } else {
            loadUser();
        }

        // Price loading does not depend on the user, so it starts at once and fills the plan
        // labels whenever the rows are ready.
        loadPrices();
    }

    /**
     * Reads the cached subscription prices off the UI thread, then posts one runnable that stores
     * each plan's price and writes every price label and button text.
     */
    private void loadPrices() {
        Thread loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final AntiChatDatabase db = AntiChatDatabase.getInstance(SuperPowersActivity.this);
                final List<UserEntry> prices = db.loadPrices("subs");
                // With no cached rows the labels keep their layout text and every price field
                // stays 0.
                if(prices == null || prices.isEmpty()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String total = getString(R.string.TOTAL);
                        String spw = getString(R.string.SPW_LABEL);
                        String spm = getString(R.string.SPM_LABEL);
                        String weekLabel = getString(R.string.WEEK);

                        // Overwritten on every loop pass, so the formatted labels below use the
                        // last row's tag.
                        String currency = "";
                        for (UserEntry price : prices) {
                            String productId = price.getName();
                            currency = price.getTag();
                            SuperPowersActivity.this.currency = currency;

                            long serverPrice = price.getLastSeen();

                            // Product ids outside these four are ignored.
                            switch(productId) {
                                case "sp1week":
                                    weekPrice = serverPrice;
                                    break;
                                case "sp1month":
                                    monthPrice = serverPrice;
                                    break;
                                case "sp3months":
                                    threeMonthPrice = serverPrice;
                                    break;
                                case "sp12months":
                                    twelveMonthPrice = serverPrice;
                                    break;
                            }
                        }

                        // Total lines pass 0 as the second formatPrice argument, while the button
                        // lines pass 4, 12 and 48 for the longer plans (0 for the week plan) and
                        // end with " / " plus the week label.
                        monthTotal.setText(total + ": " + AppHelper.formatPrice(monthPrice, 0, currency));
                        monthButton.setText("1 " + spm + " " + AppHelper.formatPrice(monthPrice, 4, currency) + " / " + weekLabel);

                        weekTotal.setText(total + ": " + AppHelper.formatPrice(weekPrice, 0, currency));
                        weekButton.setText("1 " + spw + " " + AppHelper.formatPrice(weekPrice, 0, currency) + " / " + weekLabel);

                        threeMonthTotal.setText(total + ": " + AppHelper.formatPrice(threeMonthPrice, 0, currency));
                        threeMonthButton.setText("3 " + spm + " " + AppHelper.formatPrice(threeMonthPrice, 12, currency) + " / " + weekLabel);

                        twelveMonthTotal.setText(total + ": " + AppHelper.formatPrice(twelveMonthPrice, 0, currency));
                        twelveMonthButton.setText("12 " + spm + " " + AppHelper.formatPrice(twelveMonthPrice, 48, currency) + " / " + weekLabel);

                        // Appends to whatever text is already there; loadPrices is only called
                        // from onCreate, so this happens at most once per activity instance.
                        monthText.setText(monthText.getText().toString() + "!");
                        twelveMonthText.setText(twelveMonthText.getText().toString() + "!");
                    }
                });
            }
        });

        loaderThread.start();
    }

    /**
     * Renders twice: once at once from the cached user, then again after the server refresh
     * returns a newer user. Each render re-reads the perk flags and attaches all listeners again.
     */
    private void loadUser() {
        updateSubscriptionView();

        AppHelper.refreshUser(this, new BaseCallback() {
            @Override
            public void onStart(Object result) {
                user = (ParseUser) result;
                // The refreshed user is bound before re-rendering so the view reflects server
                // values.
                AppHelper.bindUser(user, SuperPowersActivity.this);

                updateSubscriptionView();
            }
        });
    }

    /**
     * Completes the no-cached-user path of onCreate: stores the loaded user, drops the spinner and
     * runs the normal load.
     */
    @Override
    public void onUserLoaded(ParseUser result) {
        user = result;
        AppHelper.hideProgress(this);
        loadUser();
    }

    /**
     * Chooses the VIP settings view or the purchase view from the user's flags, fills the status
     * banner and attaches the click handlers for that view. The expired banner is applied last, so
     * it overrides the status area in both cases.
     */
    private void updateSubscriptionView() {

        isVip = user.getBoolean("isVIP");
        // Expiry is worked out separately from isVIP, so a user can get the purchase view and the
        // expired banner together.
        boolean vipExpired = AppHelper.superPowersExpired(user, getApplicationContext());

        Date spExpDate = user.getDate("vipExpDate");
        // Stays null when the user has no vipExpDate; it is concatenated into both status messages
        // below.
        String spDate = null;
        if (spExpDate != null) {
            Profile2 dateParts = AppHelper.getDateParts(spExpDate);
            // Builds a "day month year, hours:minutes" string from the parts AppHelper returns.
            spDate = dateParts.getDay() + " " + dateParts.getMonth() + " " + dateParts.getYear() + ", " + dateParts.getHours() + ":" + dateParts.getMinutes();
        }

        // VIP path: hides the sales content, shows the settings and a gray "activated until"
        // banner.
        if (isVip) {
            com.analytics.events.EventLogger.logEvent("MySP_DidAppear");
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "MySP_DidAppear", null);

            infoLayout.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
            buyButtonsLayout.setVisibility(View.GONE);
            String statusMessage = getString(R.string.SP_ACTIVATED_UNTIL) + " " + spDate;
            Bitmap active = BitmapLoader.loadRawBitmap("sp_active", getApplicationContext(), 1);

            statusText.setText(statusMessage);
            statusIcon.setImageBitmap(active);
            statusText.setTextColor(getResources().getColor(R.color.black));
            statusLayout.setBackgroundColor(getResources().getColor(R.color.SP_gray));
            statusLayout.setVisibility(View.VISIBLE);

            // Re-reading the flags here replaces any unsaved checkbox change with the values
            // stored on the user.
            blessed = user.getBoolean("blessed");
            doubleKarma = user.getBoolean("doubleKarma");
            highlightPrivates = user.getBoolean("highlightPrivates");

            // On a second render the listeners from the first are still attached, so these calls
            // fire them; they only write back the same values.
            blessedCheckBox.setChecked(blessed);
            doubleKarmaCheckBox.setChecked(doubleKarma);
            highlightCheckBox.setChecked(highlightPrivates);

            blessedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    blessed = isChecked;
                }
            });

            doubleKarmaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    doubleKarma = isChecked;
                }
            });

            highlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    highlightPrivates = isChecked;
                }
            });

            // Passes the current avatar number so the chooser can start from it.
            selectAvatarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        int myAvatar = user.getInt("avatar");
                        Intent intent = new Intent(SuperPowersActivity.this, AvatarChooserActivity.class);
                        intent.putExtra("my_avatar", myAvatar);
                        startActivity(intent);
                    }
                }
            });

            // Support and rules buttons appear only in the VIP view; the non-VIP view has its own
            // rules button.
            prioritySupportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSupport();
                }
            });

            priorityReadRulesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPremiumPage();
                }
            });

            colorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SuperPowersActivity.this, MessageColorActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            com.analytics.events.EventLogger.logEvent("SP_DidLoad");
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "SP_DidLoad", null);

            statusLayout.setVisibility(View.GONE);
            buyButtonsLayout.setVisibility(View.VISIBLE);

            infoLayout.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.GONE);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(getString(R.string.ACTIVATE_POWERS));
            }

            int myAvatar = user.getInt("avatar");
            // Preview of the user's own avatar, built at half scale, shown next to the offer.
            Bitmap avatar = AvatarCache.composeAvatar(myAvatar, null, getApplicationContext(), 0.5f, 1, null);
            avatarPreview.setImageBitmap(avatar);

            readRulesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPremiumPage();
                }
            });

            // Restore asks AppHelper to restore purchases through the billing service and re-runs
            // loadUser when it calls back, so a restored subscription switches the screen to the
            // VIP view.
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.restorePurchases(SuperPowersActivity.this, billingService, true, false, new BaseCallback() {
                        @Override
                        public void onStart(Object result) {
                            loadUser();
                        }
                    });
                }
            });

            if(!priceHintShown) {
                // The suffix is added to the text already on the button, which is why the flag
                // above must stop a second pass from adding it again.
                String priceString = trialButton.getText().toString();
                priceString += " ₭10 000";

                trialButton.setText(priceString);
                priceHintShown = true;
            }

            // The trial skips Play billing entirely: savePurchase gets the product "trial" and no
            // purchase data.
            trialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.ExceptionBuilder().setDescription("trial sp clicked").build());
                    savePurchase("trial", null);
                }
            });

            // Each plan layout maps to the same product id used in loadPrices and in the revenue
            // switch of savePurchase; changing one means changing all three.
            monthLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("sp1month");
                }
            });

            weekLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("sp1week");
                }
            });

            threeMonthLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("sp3months");
                }
            });

            twelveMonthLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("sp12months");
                }
            });
        }

        // Red "expired on" banner; for a non-VIP user it re-shows the status area that was hidden
        // above.
        if(vipExpired) {
            String statusMessage = getString(R.string.SP_EXPIRED_ON) + " " + spDate;
            Bitmap expired = BitmapLoader.loadRawBitmap("sp_expired", getApplicationContext(), 1);

            statusText.setText(statusMessage);
            statusText.setTextColor(getResources().getColor(R.color.white));
            statusIcon.setImageBitmap(expired);
            statusLayout.setBackgroundColor(getResources().getColor(R.color.light_red));
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the attempt, then builds a payload and asks Play for a buy intent on a background
     * thread, because the billing service call is a blocking remote call.
     */
    private void startPurchase(final String product) {
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription("buy sp clicked: " + product).build());
        com.analytics.events.EventLogger.logEvent("purchaseSP_attempt");
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "purchaseSP_attempt", null);

        Thread purchaseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    purchaseId = "";
                    // Joins user id, current millis, product and a random UUID with underscores,
                    // for example "u1_123_sp1week_" plus the UUID, so each attempt gets a distinct
                    // payload.
                    purchaseId = user.getObjectId() + "_" + new Date().getTime() + "_" + product + "_" + UUID.randomUUID().toString();
                    // NO_WRAP keeps the Base64 payload on one line.
                    purchaseId = Base64.encodeToString(purchaseId.getBytes(), Base64.NO_WRAP);

                    // If the billing service has not connected yet, billingService is null, the
                    // call throws, and the catch shows the try-later message.
                    launchBuyIntent(purchaseId, product, billingService);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    AppHelper.showMessage(SuperPowersActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                }
            }
        });

        purchaseThread.start();
    }

    /**
     * Requests a subscription buy intent from Play with purchaseId as the developer payload. A
     * RESPONSE_CODE of 0 is the billing API's OK result and starts the Play purchase screen; any
     * other code is returned without starting it, and startPurchase does not use the returned
     * value.
     */
    private int launchBuyIntent(String purchaseId, String product, com.android.vending.billing.IInAppBillingService billingService) throws Exception {
        Bundle specificBuyIntent = billingService.getBuyIntent(5, getPackageName(), product, "subs", purchaseId);

        PendingIntent pendingIntent = specificBuyIntent.getParcelable("BUY_INTENT");
        int responseCode = specificBuyIntent.getInt("RESPONSE_CODE");

        if(responseCode == 0) {
            // Request code 502 is the one onActivityResult checks to pick up the purchase result.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 502, new Intent(), 0, 0, 0);
        }

        return responseCode;
    }

    /**
     * Asks the getSupport cloud function for a support dialogue, marks the current user as its
     * founder, saves it locally through AppHelper and then opens that chat. A progress spinner
     * covers the whole exchange.
     */
    private void openSupport() {
        AppHelper.showProgress(this);

        Map<String, Object> params = new HashMap<>();
        // The app version code is sent as a string.
        params.put("v", String.valueOf(AppHelper.getVersionCode(getApplicationContext())));
        // flavor check; this build is the "lite" flavor
        if("lite".equals("teen")) {
            params.put("teen", true);
        }
        params.put("androidFlavor", AppHelper.getFlavor());

        ParseCloud.callFunctionInBackground("getSupport", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e == null) {
                    final ParseObject dialogue;

                    // The cloud function may return either a ParseObject or a plain map; a map is
                    // turned into a Dialogues object carrying its guestname, guestId and objectId.
                    if (result instanceof ParseObject) {
                        dialogue = (ParseObject) result;
                    } else if (result instanceof HashMap) {
                        HashMap dialogueMeta = (HashMap) result;
                        dialogue = new ParseObject("Dialogues");
                        dialogue.put("guestname", dialogueMeta.get("guestname"));
                        dialogue.put("guestId", dialogueMeta.get("guestId"));
                        dialogue.setObjectId(dialogueMeta.get("objectId").toString());
                    } else {
                        // Any other result type leaves dialogue null and no chat is opened.
                        dialogue = null;
                    }

                    if (dialogue != null) {
                        final String dialogueId = dialogue.getObjectId();

                        // Uses the stored last_dialogue_timeconstraint, or the current time when
                        // none is stored, and sets updatedAtByClient 500 ms before it.
                        long lastDialogueTimeConstraint = SuperPowersActivity.this.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("last_dialogue_timeconstraint", new Date().getTime());
                        dialogue.put("updatedAtByClient", new Date(lastDialogueTimeConstraint - 500));
                        dialogue.put("founderId", user.getObjectId());
                        AppHelper.saveDialogue(dialogue, SuperPowersActivity.this, true, new BaseCallback() {
                            @Override
                            public void onStart(Object result) {
                                super.onStart(result);

                                // Hiding the spinner is posted to the UI thread before the chat is
                                // opened from the save callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppHelper.hideProgress(SuperPowersActivity.this);
                                    }
                                });

                                AppHelper.openChat(dialogueId, SuperPowersActivity.this);
                            }
                        });
                    }
                } else {
                    AppHelper.handleError(e, SuperPowersActivity.this);
                    AppHelper.hideProgress(SuperPowersActivity.this);
                }
            }
        });
    }

    /**
     * Saves a Purchases object for a paid product or the trial, then reloads the user on success.
     * A null purchaseData marks the trial path. Error handling branches on substrings of the
     * server error message: trial-refused, already-saved or bad-data, and everything else, which
     * is retried.
     */
    private void savePurchase(final String product, final String purchaseData) {
        AppHelper.showProgress(this);
        if(purchaseData == null) {
            com.analytics.events.EventLogger.logEvent("purchaseSP_trial_attempt");
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "purchaseSP_trial_attempt", null);
        }
        // Plan and trial buttons stay unclickable while the save runs; the success, trial-refused
        // and final-failure branches make them clickable again.
        disableButtons();
        ParseObject receipt = new ParseObject("Purchases");
        // Upper-cased before saving, for example "sp1week" becomes "SP1WEEK" and the trial becomes
        // "TRIAL".
        receipt.put("product", product.toUpperCase());
        if(purchaseData != null) {
            // The full Play purchase JSON is stored Base64 encoded on one line.
            receipt.put("receiptData", Base64.encodeToString(purchaseData.getBytes(), Base64.NO_WRAP));
        }
        receipt.put("build", getPackageName());
        receipt.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null) {
                    retryCount = 0;
                    // Reloading the user picks up the server-side VIP state, so the screen
                    // switches to the settings view.
                    loadUser();
                    AppHelper.hideProgress(SuperPowersActivity.this);
                    enableButtons();
                    if(product.equals("trial")) {
                        com.analytics.events.EventLogger.logEvent("purchaseSP_trial_success");
                        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SuperPowersActivity.this, "purchaseSP_trial_success", null);
                    } else {
                        if(purchaseData != null) {
                            // Starts from AppHelper's default price for the product; the switch
                            // replaces it with the loaded price formatted and parsed back, using
                            // the same 0 argument as the total labels.
                            BigDecimal price = AppHelper.getDefaultPrice(product, null);
                            String currencyCode = "USD";
                            try {
                                switch (product) {
                                    case "sp1week":
                                        price = AppHelper.parsePrice(AppHelper.formatPrice(weekPrice, 0, currency));
                                        break;
                                    case "sp1month":
                                        price = AppHelper.parsePrice(AppHelper.formatPrice(monthPrice, 0, currency));
                                        break;
                                    case "sp3months":
                                        price = AppHelper.parsePrice(AppHelper.formatPrice(threeMonthPrice, 0, currency));
                                        break;
                                    case "sp12months":
                                        price = AppHelper.parsePrice(AppHelper.formatPrice(twelveMonthPrice, 0, currency));
                                        break;
                                }

                                // Falls back to USD when no price rows were loaded; otherwise the
                                // stored tag is upper-cased.
                                if (currency == null || currency.isEmpty()) {
                                    currencyCode = "USD";
                                } else {
                                    currencyCode = currency.toUpperCase();
                                }

                                // Revenue reported to AppsFlyer is 0.7 of the price. new
                                // BigDecimal(0.7) carries the exact binary value of 0.7, so 10.00
                                // gives 6.9999… rather than 7.00.
                                price = price.multiply(new BigDecimal(0.7));
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }

                            Map<String, Object> afParams = new HashMap<>();
                            afParams.put("af_revenue", price);
                            afParams.put("af_content_type", "super powers purchase");
                            afParams.put("af_content_id", product);
                            afParams.put("af_currency", currencyCode);
                            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SuperPowersActivity.this, "buy_subscription_" + product, afParams);

                            Log.d("AFTEST", "buy sp, price: " + price + ", for: " + product + ", currency: " + currencyCode);

                            // The raw purchase JSON is stored locally only after the server
                            // accepts the receipt.
                            billingStore.saveReceipt(purchaseData);

                            com.analytics.events.EventLogger.logEvent("purchaseSP_success");
                            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SuperPowersActivity.this, "purchaseSP_success", null);

                            // Tags the user "paid" after a successful paid purchase; trials are
                            // not tagged.
                            List<String> newTags = new ArrayList<>();
                            newTags.add("paid");
                            AppHelper.addTags(newTags, SuperPowersActivity.this);
                        }
                    }
                } else {
                    // The error message is lower-cased and searched for code markers; these are
                    // substring tests, so any message containing the marker text matches.
                    String errMsg = e.getMessage().toLowerCase();
                    boolean alreadySaved = errMsg.contains("code200");
                    boolean badData = errMsg.contains("code201");
                    boolean fakeTrial = e.getMessage().toLowerCase().contains("code30");

                    // A refused trial re-fetches the user to show how far their karma, rating
                    // minus antiKarma, falls short of 10000.
                    if(product.equals("trial") && fakeTrial) {
                        com.analytics.events.EventLogger.logEvent("purchaseSP_trial_error");
                        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SuperPowersActivity.this, "purchaseSP_trial_error", null);
                        user.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                if(e == null) {
                                    int karma = user.getInt("rating") - user.getInt("antiKarma");
                                    AppHelper.showNotEnoughKarma(SuperPowersActivity.this, 10000, karma);
                                } else {
                                    AppHelper.handleError(e, SuperPowersActivity.this);
                                }
                                AppHelper.hideProgress(SuperPowersActivity.this);
                                enableButtons();
                            }
                        });
                    } else if(alreadySaved || badData) {
                        AppHelper.handleError(e, SuperPowersActivity.this);
                        AppHelper.logError("FAILED BUY SP CODE 200/201 user: " + user.getObjectId() + ", purchaseData: " + purchaseData, SuperPowersActivity.this);
                        AppHelper.hideProgress(SuperPowersActivity.this);
                        com.analytics.events.EventLogger.logEvent("purchaseSP_error_fake");
                        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SuperPowersActivity.this, "purchaseSP_error_fake", null);
                    } else {
                        // Other errors retry by calling savePurchase again, which shows progress
                        // and disables the buttons again. retryCount goes 0→5 over five retries,
                        // so the sixth failed attempt reports the error and gives up.
                        if(retryCount < 5) {
                            retryCount++;
                            savePurchase(product, purchaseData);
                        } else {
                            AppHelper.handleError(e, SuperPowersActivity.this);
                            AppHelper.logError("FAILED BUY SP 5 times user: " + user.getObjectId() + ", purchaseData: " + purchaseData, SuperPowersActivity.this);
                            AppHelper.hideProgress(SuperPowersActivity.this);
                            enableButtons();
                            if(product.equals("trial")) {
                                com.analytics.events.EventLogger.logEvent("purchaseSP_error");
                                com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SuperPowersActivity.this, "purchaseSP_error", null);
                            } else {
                                com.analytics.events.EventLogger.logEvent("purchaseSP_error_other");
                                com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SuperPowersActivity.this, "purchaseSP_error_other", null);
                            }
                        }
                    }
                }
            }
        });
    }

    private void disableButtons() {
        trialButton.setClickable(false);
        monthLayout.setClickable(false);
        weekLayout.setClickable(false);
        threeMonthLayout.setClickable(false);
        twelveMonthLayout.setClickable(false);
    }

    private void enableButtons() {
        trialButton.setClickable(true);
        monthLayout.setClickable(true);
        weekLayout.setClickable(true);
        threeMonthLayout.setClickable(true);
        twelveMonthLayout.setClickable(true);
    }

    /**
     * Picks up the Play purchase screen result for request 502 and, when Play reports a purchased
     * state, passes the product id and the raw purchase JSON to savePurchase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 502 && data != null) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // -1 is Activity.RESULT_OK; any other result, such as the user cancelling, is only
            // logged as a rejection.
            if(resultCode == -1) {
                // A successful result without purchase data does nothing.
                if(purchaseData != null) {
                    AppHelper.showProgress(this);
                    try {
                        // getString throws JSONException when any of these keys is missing; the
                        // catch then only hides the spinner.
                        JSONObject purchaseJsonData = new JSONObject(purchaseData);
                        String packageName = purchaseJsonData.getString("packageName");
                        String productId = purchaseJsonData.getString("productId");
                        String purchaseState = purchaseJsonData.getString("purchaseState");
                        String developerPayload = purchaseJsonData.getString("developerPayload");
                        String purchaseToken = purchaseJsonData.getString("purchaseToken");

                        // purchaseState 0 means purchased in the Play purchase data; any other
                        // state shows an error and reports a fatal exception hit with the data.
                        boolean purchaseOk = Integer.valueOf(purchaseState) == 0;

                        if(purchaseOk) {
                            // The Play product id, such as "sp1month", matches the cases of the
                            // revenue switch in savePurchase.
                            savePurchase(productId, purchaseData);
                        } else {
                            AppHelper.hideProgress(this);
                            AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 3);
                            tracker.send(new HitBuilders.ExceptionBuilder().setDescription("ACTIVATE SP ERROR AFTER PURCHASE OK, user: " + user.getObjectId() + " data:\n" + purchaseData).setFatal(true).build());
                        }

                    } catch(JSONException ex) {
                        ex.printStackTrace();
                        AppHelper.hideProgress(SuperPowersActivity.this);
                    }
                }
            } else {
                com.analytics.events.EventLogger.logEvent("purchaseSP_appstore_reject");
                com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "purchaseSP_appstore_reject", null);
            }
        }
    }

    /**
     * Opens the premium rules page for the server locale from ChatActions.
     */
    private void openPremiumPage() {
        AppHelper.openUrl("http://app-site.example/" + ChatActions.getLocaleForServer() + "/premium.htm", this);
    }

    /**
     * Perk settings are saved only when a user is loaded and is VIP; RESULT_OK is returned in
     * every case.
     */
    @Override
    public void onBackPressed() {
        if(user != null) {
            if(isVip) {
                saveSettings();
            }
        }
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    /**
     * Writes the three perk flags to the user and saves in the background without a callback, so a
     * failed save is not reported here.
     */
    private void saveSettings() {
        user.put("blessed", blessed);
        user.put("doubleKarma", doubleKarma);
        user.put("highlightPrivates", highlightPrivates);
        user.saveInBackground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // billingService is non-null only after the connection callback has run, so unbinding is
        // skipped when the service never connected.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Global flags that other code can read to tell that this screen is in the foreground;
        // onPause resets them.
        AppHelper.currentScreen = "sp";
        AppHelper.screenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }
}
