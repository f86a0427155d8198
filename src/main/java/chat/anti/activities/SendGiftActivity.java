/*
 * Presents a gift shop where each of five gifts (rose, teddy, heart, diamond, diamond10) can be
 * sent for karma or bought with money through the Play in-app billing service, then delivered
 * through the Parse cloud function sendGift. Karma buttons call prepareGift directly. Money
 * buttons go through buyGift, startPurchase and onActivityResult, which consumes the purchase and
 * passes its JSON to prepareGift as the receipt. prepareGift first creates a private chat when the
 * dialogue extra is freshDialogue, then sendGift reports analytics, resends failed paid gifts and
 * closes the page. Store prices are read from the local database on a worker thread and kept in
 * fields that the revenue report also uses, and the billing field is filled only after the binding
 * started in onCreate connects.
 */
package chat.anti.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.model.UserEntry;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.analytics.events.EventLogger;
import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftActivity extends AppCompatActivity implements UserLoadListener {

    /**
     * Set in onCreate from the cached user, or later in onUserLoaded. initViews and the send paths
     * read its object id, so none of them may run before it is set.
     */
    private ParseUser currentUser;
    private Tracker analyticsTracker;

    /**
     * Developer payload for the current purchase; every buyGift call builds a new one.
     */
    private String giftToken;
    /**
     * Target conversation from the dialogue extra. The value freshDialogue makes prepareGift
     * create a private chat first and replace this with the new chat's object id. When it is null,
     * closeGiftPage relies on karmaPending.
     */
    private String dialogueId;
    private String receiverId;

    private boolean fromPrivate;
    /**
     * From the buyingSession extra; when true, a successful send shows the karma bonus and keeps
     * the page open instead of calling closeGiftPage.
     */
    private boolean buyingSession;

    private Button roseButton, teddyButton, heartButton, diamondButton;
    private Button diamond10Button;
    private Button buyRoseButton, buyTeddyButton, buyHeartButton, buyDiamondButton;
    private Button buyDiamond10Button;

    private TextView roseInfo, teddyInfo, heartInfo, diamondInfo;
    private TextView diamond10Info;
    private TextView oldRosePrice, oldTeddyPrice, oldHeartPrice, oldDiamondPrice;
    private TextView oldDiamond10Price;
    private TextView diamond10Name;

    /**
     * Store price strings from the local database, filled on the UI thread by initViews. sendGift
     * parses them for the reported revenue, and they stay null until the price load finishes.
     */
    private String rosePrice, teddyPrice, heartPrice, diamondPrice;
    private String diamond10Price;

    private AntiChatDatabase chatStore;
    /**
     * Currency tag of the last loaded product. sendGift upper-cases it for the revenue event and
     * uses USD when it is null or empty.
     */
    private String currencyCode;

    /**
     * Number of resends of a paid gift after sendGift failed; reset to 0 on success and capped at
     * 5.
     */
    private int retryCount = 0;

    /**
     * Products loaded by the worker thread in initViews. Each entry's name is the gift type, its
     * status is the formatted store price and its tag is the currency code.
     */
    private List<UserEntry> products = new ArrayList<>();

    /**
     * Bound billing interface. It is null until onServiceConnected runs and again after a
     * disconnect, and buyGift, startPurchase and consumePurchase all call it.
     */
    IInAppBillingService billingService;
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder so that the billing calls below can be made across processes.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gift);

        // Binds to the Play Store billing service by explicit package. BIND_AUTO_CREATE starts the
        // service if needed, and the connection arrives asynchronously in billingConnection.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);

        dialogueId = getIntent().getStringExtra("dialogue");
        fromPrivate = getIntent().getBooleanExtra("from_private", false);
        chatStore = AntiChatDatabase.getInstance(SendGiftActivity.this);

        // The receiver id decides whether the buttons read as send or get, and it is passed to
        // both cloud functions.
        receiverId = getIntent().getStringExtra("receiversId");
        buyingSession = getIntent().getBooleanExtra("buyingSession",false);

        roseButton = (Button) findViewById(R.id.gift_send_rose);
        teddyButton = (Button) findViewById(R.id.gift_send_teddy);
        heartButton = (Button) findViewById(R.id.gift_send_heart);
        diamondButton = (Button) findViewById(R.id.gift_send_diamond);
        diamond10Button = (Button) findViewById(R.id.gift_send_diamond10x);

        buyRoseButton = (Button) findViewById(R.id.gift_buy_rose);
        buyTeddyButton = (Button) findViewById(R.id.gift_buy_teddy);
        buyHeartButton = (Button) findViewById(R.id.gift_buy_heart);
        buyDiamondButton = (Button) findViewById(R.id.gift_buy_diamond);
        buyDiamond10Button = (Button) findViewById(R.id.gift_buy_diamond10x);

        oldRosePrice = (TextView) findViewById(R.id.old_rose);
        oldTeddyPrice = (TextView) findViewById(R.id.old_teddy);
        oldHeartPrice = (TextView) findViewById(R.id.old_heart);
        oldDiamondPrice = (TextView) findViewById(R.id.old_diamond);
        oldDiamond10Price = (TextView) findViewById(R.id.old_diamond10);

        // initViews needs the user, so when no user is cached, setup waits until the loader calls
        // back onUserLoaded.
        currentUser = AppHelper.getCurrentUser(getApplicationContext());
        if (currentUser != null) {
            initViews();
        } else {
            AppHelper.loadCurrentUser(SendGiftActivity.this);
        }
    }

    /**
     * Callback from AppHelper.loadCurrentUser when onCreate found no cached user; it finishes the
     * setup that onCreate skipped.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        currentUser = user;
        initViews();
    }

    /**
     * Shows a crossed-out regular price above each buy button when the store price is discounted.
     * It acts only when the androidDiscounts remote config flag is on, and any exception is
     * written to send_gift_error_log.txt instead of being thrown. Regular prices are fixed list
     * prices times the exchange rate for the store currency from the stored rates JSON, so a rate
     * of 1.2 turns the teddy's 2.99 into 3.588.
     */
    private void updatePriceLabels(List<UserEntry> products) {

        boolean discount = ParseConfig.getCurrentConfig().getBoolean("androidDiscounts", false);
        if (!discount) return;


        try {
            // The currency comes from the first product's tag, with USD when the list is null or
            // empty.
            String currency_code = "USD";
            if (products != null && !products.isEmpty()) {
                currency_code = products.get(0).getTag();
            }
            // The rate stays 0 when the currency is missing from the rates table. That makes every
            // regular price 0, so no positive store price can count as discounted below.
            double rate = 0;
            JSONObject ratesObj = AppHelper.getStoredJson("rates", SendGiftActivity.this);
            try {
                JSONObject rates = ratesObj.getJSONObject("rates");
                if (rates.has(currency_code)) {
                    rate = rates.getDouble(currency_code.toUpperCase());
                } else {
                    AppHelper.showMessage(SendGiftActivity.this, "no currency code: " + currency_code + ", please inform support@giftshop.example", 3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                currency_code = "USD";
                rate = 1;
            }

            String roseStoreText = "";
            String teddyStoreText = "";
            String heartStoreText = "";
            String diamondStoreText = "";
            String diamond10StoreText = "";

            // These defaults are used when a product has no store price string, so that gift
            // equals its regular price and shows no discount.
            double roseStorePrice = 0.99 * rate;
            double teddyStorePrice = 2.99 * rate;
            double heartStorePrice = 4.99 * rate;
            double diamondStorePrice = 9.99 * rate;
            double diamond10StorePrice = 89.99 * rate;


            // A null list throws here and ends in the outer catch; initViews calls this only after
            // checking that the list is non-empty.
            for (UserEntry entry : products) {
                String productType = entry.getName();
                String priceString = entry.getStatus();

                switch (productType) {

                    case "rose":
                        roseStoreText = priceString;
                        break;

                    case "teddy":
                        teddyStoreText = priceString;
                        break;

                    case "heart":
                        heartStoreText = priceString;
                        break;

                    case "diamond":
                        diamondStoreText = priceString;
                        break;

                    case "diamond10":
                        diamond10StoreText = priceString;
                        break;

                }
            }


            // extractPriceNumber pulls the numeric part out of the formatted store string. If that
            // part does not parse as a double, the method falls into the outer catch and sets no
            // labels.
            if (!roseStoreText.isEmpty()) roseStorePrice = Double.valueOf(AppHelper.extractPriceNumber(roseStoreText));
            if (!teddyStoreText.isEmpty()) teddyStorePrice = Double.valueOf(AppHelper.extractPriceNumber(teddyStoreText));
            if (!heartStoreText.isEmpty()) heartStorePrice = Double.valueOf(AppHelper.extractPriceNumber(heartStoreText));
            if (!diamondStoreText.isEmpty()) diamondStorePrice = Double.valueOf(AppHelper.extractPriceNumber(diamondStoreText));
            if (!diamond10StoreText.isEmpty()) diamond10StorePrice = Double.valueOf(AppHelper.extractPriceNumber(diamond10StoreText));

            // The number layout follows the device locale while the currency symbol follows the
            // store currency code. An unknown code throws from Currency.getInstance and ends in
            // the outer catch.
            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
            formatter.setCurrency(Currency.getInstance(currency_code));

            // the regular price is shown crossed out when the store price is more than 15% below it
            double old, cur;
            double discPercent;

            old =  0.99 * rate;
            cur = roseStorePrice;
            if (cur < old) {
                // Example with rate 1: a store rose at 0.79 gives 100 - 100 * 0.79 / 0.99 = 20.2,
                // which is above 15, so 0.99 is shown struck through. At 0.89 the discount is 10.1
                // and the label stays as laid out.
                discPercent = 100 - 100 * cur / old;
                if (discPercent > 15 ) {
                    oldRosePrice.setVisibility(View.VISIBLE);
                    oldRosePrice.setPaintFlags(oldRosePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldRosePrice.setText(formatter.format(old));
                }
            }

            // The same check runs for each remaining gift, each against its own list price times
            // the rate.
            old =  2.99 * rate;
            cur = teddyStorePrice;
            if (cur < old) {
                discPercent = 100 - 100 * cur / old;
                if (discPercent  > 15 ) {
                    oldTeddyPrice.setVisibility(View.VISIBLE);
                    oldTeddyPrice.setPaintFlags(oldTeddyPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldTeddyPrice.setText(formatter.format(old));
                }
            }

            old =  4.99 * rate;
            cur = heartStorePrice;
            if (cur < old) {
                discPercent = 100 - 100 * cur / old;
                if (discPercent  > 15 ) {
                    oldHeartPrice.setVisibility(View.VISIBLE);
                    oldHeartPrice.setPaintFlags(oldHeartPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldHeartPrice.setText(formatter.format(old));
                }
            }

            old =  9.99 * rate;
            cur = diamondStorePrice;
            if (cur < old) {
                discPercent = 100 - 100 * cur / old;
                if (discPercent  > 15 ) {
                    oldDiamondPrice.setVisibility(View.VISIBLE);
                    oldDiamondPrice.setPaintFlags(oldDiamondPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldDiamondPrice.setText(formatter.format(old));
                }
            }

            old =  89.99 * rate;
            cur = diamond10StorePrice;
            if (cur < old) {
                discPercent = 100 - 100 * cur / old;
                if (discPercent  > 15 ) {
                    oldDiamond10Price.setVisibility(View.VISIBLE);
                    oldDiamond10Price.setPaintFlags(oldDiamond10Price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldDiamond10Price.setText(formatter.format(old));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.writeLogFile(AppHelper.getErrorLog(e, SendGiftActivity.this), "send_gift_error_log.txt", SendGiftActivity.this);
        }


    }

    /**
     * Labels every send and buy button, wires their click handlers and logs the screen view, and
     * it needs currentUser to be set. Karma prices are set right away. Store prices arrive later:
     * a worker thread reads them from the database and posts the buy-button labels and
     * updatePriceLabels back to the UI thread.
     */
    private void initViews() {

        final String stringSend = getString(R.string.SEND_FOR);
        final String stringGet = getString(R.string.GET_FOR);
        final String karmaSign = getString(R.string.KARMASIGN);
        final String stringKarma = getString(R.string.KARMA);

        // When the receiver is the current user, the buttons read get instead of send.
        String buttonLabel = stringSend;
        if (currentUser.getObjectId().equals(receiverId)) {
            buttonLabel = stringGet;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AntiChatDatabase chatStore = AntiChatDatabase.getInstance(SendGiftActivity.this);
                // Written from the worker thread and read later on the UI thread and in sendGift.
                // If no prices are stored, the buy buttons keep their layout text.
                SendGiftActivity.this.products = chatStore.loadPrices("inapp");
                if (SendGiftActivity.this.products != null && !SendGiftActivity.this.products.isEmpty()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String buttonLabel = stringSend;
                            if (currentUser.getObjectId().equals(receiverId)) {
                                buttonLabel = stringGet;
                            }

                            for (UserEntry entry : products) {

                                String productType = entry.getName();
                                String priceString = entry.getStatus();
                                // Overwritten for each entry, so the last product's tag becomes
                                // the currency used in revenue events.
                                currencyCode = entry.getTag();

                                switch (productType) {
                                    case "rose":
                                        rosePrice = priceString;
                                        break;

                                    case "teddy":
                                        teddyPrice = priceString;
                                        break;

                                    case "heart":
                                        heartPrice = priceString;
                                        break;

                                    case "diamond":
                                        diamondPrice = priceString;
                                        break;

                                    case "diamond10":
                                        diamond10Price = priceString;
                                        break;
                                }

                            }

                            // A gift that has no stored price shows the text null after the label.
                            buyRoseButton.setText(buttonLabel + " " + rosePrice);
                            buyTeddyButton.setText(buttonLabel + " " + teddyPrice);
                            buyHeartButton.setText(buttonLabel + " " + heartPrice);
                            buyDiamondButton.setText(buttonLabel + " " + diamondPrice);
                            buyDiamond10Button.setText(buttonLabel + " " + diamond10Price);

                            // Runs here on the UI thread because it changes the crossed-out price
                            // views.
                            updatePriceLabels(products);

                        }
                    });

                }
            }
        }).start();

        // Karma prices come from AppHelper and drive both the send labels and the bonus lines
        // below.
        int roseKarmaPrice = AppHelper.getGiftKarmaPrice("rose");
        int teddyKarmaPrice = AppHelper.getGiftKarmaPrice("teddy");
        int heartKarmaPrice = AppHelper.getGiftKarmaPrice("heart");
        int diamondKarmaPrice = AppHelper.getGiftKarmaPrice("diamond");
        int diamond10KarmaPrice = AppHelper.getGiftKarmaPrice("diamond10");

        roseButton.setText(buttonLabel + " " + karmaSign + roseKarmaPrice);
        teddyButton.setText(buttonLabel + " " + karmaSign + teddyKarmaPrice);
        heartButton.setText(buttonLabel + " " + karmaSign + heartKarmaPrice);
        diamondButton.setText(buttonLabel + " " + karmaSign + diamondKarmaPrice);
        diamond10Button.setText(buttonLabel + " " + karmaSign + diamond10KarmaPrice);

        roseInfo = (TextView) findViewById(R.id.rose_info);
        teddyInfo = (TextView) findViewById(R.id.teddy_info);
        heartInfo = (TextView) findViewById(R.id.heart_info);
        diamondInfo = (TextView) findViewById(R.id.diamond_info);
        diamond10Info = (TextView) findViewById(R.id.diamond_info10x);
        diamond10Name = (TextView) findViewById(R.id.name_diamond10x);

        // The bonus shown is half the karma price by integer division; for example, a price of 101
        // shows +50.
        roseInfo.setText(stringKarma + " +" + karmaSign + roseKarmaPrice / 2);
        teddyInfo.setText(stringKarma + " +" + karmaSign + teddyKarmaPrice / 2);
        heartInfo.setText(stringKarma + " +" + karmaSign + heartKarmaPrice / 2);
        diamondInfo.setText(stringKarma + " +" + karmaSign + diamondKarmaPrice / 2);
        // The 10x diamond shows a fixed bonus rather than half its price.
        diamond10Info.setText(stringKarma + " +" + karmaSign + "50000");

        // Prefixes the name taken from the layout with 10X.
        diamond10Name.setText("10X " + diamond10Name.getText().toString());

        // Reports the screen view to Google Analytics. buyGift and prepareGift use this tracker
        // too, so they depend on initViews having run.
        analyticsTracker = ((MainApplication) getApplication()).getTracker();
        analyticsTracker.setScreenName("gift page");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Karma buttons pass a null receipt, which prepareGift treats as a karma gift.
        roseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prepareGift("rose",null);

            }
        });

        teddyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prepareGift("teddy",null);

            }
        });

        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prepareGift("heart",null);

            }
        });

        diamondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prepareGift("diamond",null);

            }
        });

        diamond10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prepareGift("diamond10",null);

            }
        });


        // Money buttons start a Play purchase whose product id equals the gift type.
        buyRoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buyGift("rose");

            }
        });

        buyTeddyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buyGift("teddy");

            }
        });

        buyHeartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buyGift("heart");

            }
        });

        buyDiamondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buyGift("diamond");

            }
        });

        buyDiamond10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buyGift("diamond10");

            }
        });

    }

    /**
     * Starts a Play purchase on a worker thread; the result comes back in onActivityResult with
     * request code 501. If billing answers 7 because the item is still owned, a second thread
     * looks up its purchase token, consumes it and calls buyGift again. Any exception while
     * starting the purchase ends in the try-later message.
     */
    public void buyGift(final String productId) {

        analyticsTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription("gift page " + productId + " clicked for money")
                .build());

        EventLogger.logEvent("buygift_attempt");
        AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"buygift_attempt", null);
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The payload joins user id, current millis, product id and a random UUID, for
                    // example abc_123_rose_ followed by the UUID, so each attempt gets a distinct
                    // token.
                    giftToken = "";
                    giftToken = currentUser.getObjectId() + "_" +
                            new Date().getTime() + "_" + productId + "_" + UUID.randomUUID().toString();

                    // Base64 without line breaks keeps the payload on one line; the bytes use the
                    // platform default charset.
                    giftToken = Base64.encodeToString(giftToken.getBytes(), Base64.NO_WRAP);

                    int responseCode = startPurchase(giftToken, productId, billingService);

                    // 7: the item is already owned, so consume it and start the purchase again
                    if (responseCode == 7) {

                        analyticsTracker.send(new HitBuilders.ExceptionBuilder()
                                .setDescription("CONSUME GIFT TO BUY: " + currentUser.getObjectId() + " - " + productId)
                                .setFatal(true)
                                .build());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // Only the first page of owned in-app purchases is read,
                                    // because the continuation token is null.
                                    Bundle bundle = billingService.getPurchases(5, getPackageName(), "inapp", null);
                                    List<String> ownedSkus = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                                    if (ownedSkus != null && !ownedSkus.isEmpty()) {

                                        String token = null;

                                        // Takes the purchase token of the first owned purchase
                                        // whose productId matches this gift.
                                        for (String rawPurchase : ownedSkus) {
                                            JSONObject purchase = new JSONObject(rawPurchase);

                                            String sku = purchase.getString("productId");
                                            if (productId.equals(sku)) {
                                                String purchaseToken = purchase.getString("purchaseToken");
                                                token = purchaseToken;
                                                break;
                                            }
                                        }

                                        if (token != null) {
                                            billingService.consumePurchase(5, getPackageName(), token);
                                        }

                                        // buyGift is called again whether or not a token was
                                        // consumed. When no purchases are owned at all, there is
                                        // no new attempt.
                                        buyGift(productId);

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.showMessage(SendGiftActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                }
            }
        }).start();


    }

    /**
     * Asks billing for a buy intent for an in-app product, with token as the developer payload.
     * When the response is 0, it launches the Play purchase screen under request code 501. The
     * response code is returned so that buyGift can react to other answers such as 7.
     */
    private int startPurchase(String token, String id, IInAppBillingService billingService) throws Exception {

        int resultCode = 0;

        Bundle buyIntentBundle = billingService.getBuyIntent(5, getPackageName(), id, "inapp", token);

        resultCode = buyIntentBundle.getInt("RESPONSE_CODE");
        if (resultCode == 0) {

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(), 501,
                    new Intent(), 0, 0, 0);
        }
        return resultCode;
    }

    /**
     * Handles the Play purchase result. Only request 501 with data counts, and a non-OK result is
     * logged as a store reject. A purchase in state 0 is tagged paid and consumed on a worker
     * thread, and that consumption sends the gift.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 501) {

            // Without data the result can't be read, so it is dropped with no analytics event.
            if (data == null) {

                return;
            }

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {

                if (purchaseData != null) {

                    AppHelper.showProgress(SendGiftActivity.this);

                    try {

                        // The purchase JSON must hold all five fields read here; a missing one
                        // throws JSONException, which only hides the progress.
                        JSONObject jo = new JSONObject(purchaseData);
                        String packageName = jo.getString("packageName");
                        final String productId = jo.getString("productId");
                        String purchaseState = jo.getString("purchaseState");
                        String developerPayload = jo.getString("developerPayload");
                        final String purchaseToken = jo.getString("purchaseToken");

                        // purchaseState 0 means purchased; any other value shows an error and
                        // reports the raw purchase data.
                        boolean purchased = Integer.valueOf(purchaseState) == 0 ? true : false;

                        if (purchased) {

                            EventLogger.logEvent("buygift_success");
                            AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"buygift_success", null);

                            // Tags the user as paid through AppHelper.addTags.
                            List<String> prefs = new ArrayList<>();
                            prefs.add("paid");
                            AppHelper.addTags(prefs,this);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // Consuming frees the product to be bought again, and on
                                    // success consumePurchase itself starts prepareGift with the
                                    // purchase JSON as the receipt.
                                    int result = consumePurchase(purchaseToken, productId, purchaseData);
                                    if (result != 0) {
                                        // Up to five more tries follow the first. If every call
                                        // fails, tryNo ends at 5, the check below passes and the
                                        // user sees the error after six attempts in all.
                                        int tryNo = 0;
                                        while (tryNo < 5  && result != 0) {
                                            tryNo++;
                                            result = consumePurchase(purchaseToken, productId, purchaseData);
                                        }
                                        if (tryNo > 4 && result != 0) {

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppHelper.hideProgress(SendGiftActivity.this);
                                                    AppHelper.showMessage(SendGiftActivity.this,
                                                            getString(R.string.ERROR_TRY_LATER), 2);

                                                    if (currentUser != null) {
                                                        AppHelper.logError("FAILED CONSUME user: " + currentUser.getObjectId() +
                                                                ", purchaseData: " + purchaseData, SendGiftActivity.this);
                                                    }
                                                }
                                            });


                                        }
                                    }
                                }
                            }).start();

                        } else {

                            AppHelper.hideProgress(SendGiftActivity.this);
                            AppHelper.showMessage(SendGiftActivity.this, getString(R.string.ERROR_TRY_LATER), 3);

                            analyticsTracker.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription("SEND GIFT ERROR AFTER PURCHASE OK, user: " + currentUser.getObjectId() + " data:\n" + purchaseData)
                                    .setFatal(true)
                                    .build());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppHelper.hideProgress(SendGiftActivity.this);
                    }

                }
            } else {
                // Any result other than RESULT_OK, such as the user cancelling, is counted as a
                // store reject.
                EventLogger.logEvent("buygift_appstore_reject");
                AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"buygift_appstore_reject", null);
            }
        }
    }

    /**
     * Returns the billing response for consuming the token, or -1 when the remote call throws.
     * Only a response of 0 goes on to deliver the gift with the purchase JSON as the receipt.
     */
    private int consumePurchase(String purchaseToken, String productId, String purchaseData) {

        int responseCode = -1;
        try {

            responseCode = billingService.consumePurchase(5, getPackageName(), purchaseToken);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (responseCode == 0) {
            prepareGift(productId, purchaseData);
        }

        return  responseCode;
    }

    private void prepareGift(String type, String receipt) {

        // A null receipt marks a karma gift, so only karma attempts are counted here; paid
        // attempts were counted in buyGift.
        if (receipt == null) {
            analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription("gift page " + type + " clicked for karma").build());
            EventLogger.logEvent("karmagift_attempt");
            AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"karmagift_attempt", null);
        }
        // The progress stays up until sendGift's callback, a chat creation error or the karma
        // refetch hides it.
        AppHelper.showProgress(this);

        // Only the value freshDialogue needs a new private chat; any other id, or null, goes
        // straight to sendGift.
        if (dialogueId != null) {
            if (dialogueId.equals("freshDialogue")) {


                // Parameters for createPrivateChat are the app version, the receiver as friend, a
                // fixed display name, isNumber false and the build flavor.
                HashMap<String, Object> params = new HashMap<>();
                params.put("v", String.valueOf(AppHelper.getAppVersion(getApplicationContext())));
                params.put("friendId", receiverId);
                params.put("friendName", "Secret Friend");
                params.put("isNumber", false);
                boolean forTeen = "lite".equals("teen");
                if (forTeen)  params.put("teen", true);
                params.put("androidFlavor", AppHelper.getFlavor());
                ParseCloud.callFunctionInBackground("createPrivateChat", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object response, ParseException e) {

                        // If chat creation fails, the error is shown; if it returns something other
                        // than a ParseObject, nothing is sent and the progress stays on screen.
                        if (e == null) {
                            if (response instanceof ParseObject) {
                                ParseObject convo = (ParseObject)response;

                                // Stores the new chat locally off the UI thread; the send below
                                // does not wait for this.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<ParseObject> list = new ArrayList<>();
                                        list.add(convo);
                                        chatStore.syncDialogues(null, list, currentUser.getObjectId());
                                    }
                                }).start();

                                // Replacing freshDialogue with the real id means a resent paid
                                // gift reuses this chat instead of creating another.
                                dialogueId = convo.getObjectId();
                                AppHelper.setCurrentDialogue(dialogueId, SendGiftActivity.this);

                                sendGift(type, receipt);
                            }
                        } else {
                            AppHelper.handleError(e, SendGiftActivity.this);
                            AppHelper.hideProgress(SendGiftActivity.this);
                        }
                    }
                });
            } else {
                sendGift(type, receipt);
            }
        } else {
            sendGift(type, receipt);
        }
    }

    /**
     * Calls the sendGift cloud function for one gift and handles the outcome. On success it logs
     * the event, reports revenue and saves the receipt for paid gifts, sets RESULT_OK, and then
     * either stays open in a buying session or closes. On failure, karma gifts show either the
     * not-enough-karma dialog or the error. Paid gifts are resent through prepareGift up to five
     * times before the error is shown and logged.
     */
    private void sendGift(final String type, final String receipt) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("artifactName",type);
        params.put("receiverId",receiverId);
        params.put("v", String.valueOf(AppHelper.getAppVersion(getApplicationContext())));
        // The receipt is the Play purchase JSON, sent Base64-encoded without line breaks.
        if (receipt != null) params.put("receiptData", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
        // dialogueId is sent only when it is known, so a gift from outside a chat goes without
        // one.
        if (dialogueId != null) params.put("dialogueId", dialogueId);
        boolean forTeen = "lite".equals("teen");
        if (forTeen)  params.put("teen", true);
        params.put("androidFlavor", AppHelper.getFlavor());
        ParseCloud.callFunctionInBackground("sendGift", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {

                    if (receipt == null) {
                        EventLogger.logEvent("karmagift_success");
                        AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"karmagift_success", null);
                    } else {
                        String userCountryCode = AppHelper.getCountryCode(SendGiftActivity.this);
                        // The default price for the type and country is what gets reported when
                        // parsing the store price fails.
                        BigDecimal usdPrice = AppHelper.getDefaultPrice(type, userCountryCode);

                        String currencyCode = "USD";
                        try {
                            switch (type) {
                                case "rose":
                                    usdPrice = AppHelper.parsePrice(rosePrice);
                                    break;

                                case "teddy":
                                    usdPrice = AppHelper.parsePrice(teddyPrice);
                                    break;

                                case "heart":
                                    usdPrice = AppHelper.parsePrice(heartPrice);
                                    break;

                                case "diamond":
                                    usdPrice = AppHelper.parsePrice(diamondPrice);
                                    break;

                                case "diamond10":
                                    usdPrice = AppHelper.parsePrice(diamond10Price);
                                    break;
                            }

                            // Uses the currency of the loaded products, upper-cased, or USD when
                            // none was loaded.
                            if (SendGiftActivity.this.currencyCode != null && !SendGiftActivity.this.currencyCode.isEmpty()) {
                                currencyCode = SendGiftActivity.this.currencyCode.toUpperCase();
                            } else {
                                currencyCode = "USD";
                            }

                            // The reported revenue is 70 percent of the store price, so a price of
                            // 4.99 is reported as about 3.493. If parsing throws, the default
                            // price is reported unscaled and the currency stays USD.
                            usdPrice = usdPrice.multiply(new BigDecimal(0.7));
                        } catch (Exception priceError) {
                            priceError.printStackTrace();
                        }


                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put(AFInAppEventParameterName.REVENUE, usdPrice);
                        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "gift purchase");
                        eventValue.put(AFInAppEventParameterName.CONTENT_ID, type);
                        eventValue.put(AFInAppEventParameterName.CURRENCY, currencyCode);
                        AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"buy_gift_" + type, eventValue);
                        Log.d("AFTEST", "buy gift, price: " + usdPrice + ", for: " + type + ", currency: " + currencyCode);

                        // Only paid gifts store their receipt in the local database.
                        chatStore.saveReceipt(receipt);
                    }

                    // Resetting the counter gives the next paid gift its own five resends.
                    retryCount = 0;
                    AppHelper.hideProgress(SendGiftActivity.this);

                    // RESULT_OK with the starting intent tells the caller that a gift went out.
                    setResult(RESULT_OK, getIntent());

                    // In a buying session the page stays open and shows the karma bonus, half the
                    // gift's karma price. karmaPending then lets closeGiftPage finish after a
                    // delay when there is no dialogue.
                    if (buyingSession) {
                        int karmaPrice = AppHelper.getGiftKarmaPrice(type);
                        String sign = getString(R.string.KARMASIGN);

                        AppHelper.showMessage(SendGiftActivity.this,"+ " + sign + (karmaPrice/2),1);
                        karmaPending = true;

                    } else {
                        closeGiftPage();
                    }

                } else {

                    // Error codes are matched as substrings of the lower-cased message; code200
                    // and code201 lead to no action here.
                    String errorString = e.getMessage().toLowerCase();
                    if (errorString.contains("code200")) {

                    }
                    if (errorString.contains("code201")) {

                    }

                    if (receipt == null) {
                        // code30 on a karma gift leads to a refetch of the user and the karma
                        // dialog with the current balance. Other karma errors are shown as
                        // errors.
                        if (e.getMessage().toLowerCase().contains("code30")) {
                            EventLogger.logEvent("karmagift_error_fake");
                            AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"karmagift_error_fake", null);

                            // Refetches the user so the dialog shows the current balance.
                            currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {

                                    if (e == null) {

                                        // The balance passed to the dialog is rating minus
                                        // antiKarma.
                                        int availableKarma = currentUser.getInt("rating") - currentUser.getInt("antiKarma");
                                        int karmaPrice = AppHelper.getGiftKarmaPrice(type);
                                        UserEntry entry = AppHelper.findProduct(products, type);
                                        AppHelper.showNotEnoughKarma(SendGiftActivity.this, karmaPrice, availableKarma);

                                    } else {
                                        AppHelper.handleError(e, SendGiftActivity.this);
                                    }

                                    AppHelper.hideProgress(SendGiftActivity.this);

                                }
                            });
                        } else {
                            AppHelper.handleError(e, SendGiftActivity.this);
                            AppHelper.hideProgress(SendGiftActivity.this);
                        }
                    } else {

                        // Only paid gifts reach this branch. They are resent through prepareGift,
                        // so a chat is still created if one is needed. retryCount allows five
                        // resends after the first failure, six sends in total.
                        if (retryCount < 5) {
                            retryCount++;
                            prepareGift(type, receipt);

                        } else {
                            // After the last resend fails, the error is shown and the user id and
                            // receipt are logged.
                            AppHelper.handleError(e, SendGiftActivity.this);
                            AppHelper.logError("FAILED SEND GIFT 5 times user: " + currentUser.getObjectId() +
                                    ", purchaseData: " + receipt, SendGiftActivity.this);
                            AppHelper.hideProgress(SendGiftActivity.this);

                            if (receipt != null) {
                                EventLogger.logEvent("buygift_error_other");
                                AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"buygift_error_other", null);
                            } else {
                                EventLogger.logEvent("karmagift_error_other");
                                AppsFlyerLib.getInstance().trackEvent(SendGiftActivity.this,"karmagift_error_other", null);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while the service is connected.
        if (billingService != null) unbindService(billingConnection);
    }

    /**
     * Clears the app-wide screen markers that onResume sets, so they don't name this page while it
     * is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }

    /**
     * Marks gifts as the current visible screen in AppHelper and logs the appearance each time the
     * page comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppHelper.currentScreen = "gifts";
        AppHelper.screenVisible = true;
        EventLogger.logEvent("Gifts_DidAppear");
        AppsFlyerLib.getInstance().trackEvent(this, "Gifts_DidAppear", null);
    }

    /**
     * The default back handling runs first, then closeGiftPage applies the same close rules as
     * after a send.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeGiftPage();
    }

    /**
     * Set after a gift is sent during a buying session; closeGiftPage reads it.
     */
    private boolean karmaPending = false;
    /**
     * Delay in milliseconds before finishing when a buying-session gift was sent and there is no
     * dialogue.
     */
    private long finishDelayMs = 2000;

    /**
     * Closes the page. With a dialogue it finishes at once. Without one, it finishes after
     * finishDelayMs behind a progress indicator only if karmaPending is set, and otherwise does
     * nothing.
     */
    private void closeGiftPage() {
        if (dialogueId == null) {
            if (karmaPending) {
                AppHelper.showProgress(SendGiftActivity.this);
                // After finishDelayMs the activity finishes and the progress shown above is
                // hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        AppHelper.hideProgress(SendGiftActivity.this);
                    }
                }, finishDelayMs);
            }
        } else {
            finish();
        }
    }
}
