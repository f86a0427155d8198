/*
 * Screen for choosing hat, eyes and mouth accessories for the user's avatar. It previews the
 * composed avatar and submits the choice to the "getAccessories" cloud function. Setup waits for a
 * current user, which is either available at once or delivered later through onUserLoaded. Then
 * loadOwnedAccessories fills the three slots from the locally stored profile. Tapping a slot opens
 * AccesoriesSelector with request code 994, and onActivityResult swaps that slot's entry in
 * selectedAccessories. updatePrice recomputes the cost after each change. removeSlot keeps
 * selectedAccessories at no more than one entry per slot.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.BitmapLoader;
import chat.anti.lite.R;
import chat.anti.model.Accessory;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Accesories extends ActionBarActivity implements UserLoadListener {
    private RelativeLayout hatLayout;
    private RelativeLayout eyesLayout;
    private RelativeLayout mouthLayout;
    private RelativeLayout selectLayout;
    private ImageView hatImage;
    private ImageView eyesImage;
    private ImageView mouthImage;
    private TextView priceText;
    private Button selectButton;
    private Button previewButton;

    /**
     * Karma cost of the selected accessories that are in neither owned list. It is recomputed by
     * updatePrice and passed to the not-enough-karma message.
     */
    private int price;
    private List<Accessory> selectedAccessories;
    /**
     * Filled from a background thread in loadOwnedAccessories and then read on the UI thread.
     */
    private List<Accessory> ownedAccessories;

    private AntiChatDatabase dataStore;
    private ParseUser user;
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesories);

        selectedAccessories = new ArrayList<>();
        ownedAccessories = new ArrayList<>();
        dataStore = AntiChatDatabase.getInstance(this);
        hatLayout = (RelativeLayout) findViewById(R.id.hat_layout);
        eyesLayout = (RelativeLayout) findViewById(R.id.eyes_layout);
        mouthLayout = (RelativeLayout) findViewById(R.id.mouth_layout);
        selectLayout = (RelativeLayout) findViewById(R.id.select_layout);
        hatImage = (ImageView) findViewById(R.id.hat_image);
        eyesImage = (ImageView) findViewById(R.id.eyes_image);
        mouthImage = (ImageView) findViewById(R.id.mouth_image);
        priceText = (TextView) findViewById(R.id.price_value);
        selectButton = (Button) findViewById(R.id.select_button);
        previewButton = (Button) findViewById(R.id.preview_button);
        user = AppHelper.getCurrentUser(this);

        // Without a cached user, this activity is passed as the listener, so setup continues in
        // onUserLoaded once the user arrives.
        if (user != null) {
            setupButtons();
        } else {
            AppHelper.loadCurrentUser(this);
        }
    }

    @Override
    public void onUserLoaded(ParseUser parseUser) {
        // If the load fails and delivers null, the buttons stay unwired and the screen stays
        // inert.
        user = parseUser;
        if (user != null) {
            setupButtons();
        }
    }

    private void setupButtons() {
        String karma = getString(R.string.KARMASIGN);
        String select = selectButton.getText()
                .toString();
        // The button shows a price of 0 until updatePrice replaces the label with the SELECT_FOR
        // text and the real price.
        select = select + " " + karma + "0";
        selectButton.setText(select);
        loadOwnedAccessories();

        hatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSelector = new Intent(Accesories.this, AccesoriesSelector.class);
                openSelector.putExtra("slot", "acc_hat");
                // The id already chosen for this slot is passed along so the selector opens on it.
                // There is at most one per slot, because removeSlot runs before every add.
                for (Accessory accessory : selectedAccessories) {
                    String currentSlot = accessory.getSlot();
                    String id = accessory.getId();
                    if (currentSlot.equals("acc_hat")) {
                        openSelector.putExtra("selected", id);
                    }
                }
                // All three slots share request code 994. The "slot" extra returned in the result
                // tells onActivityResult which one to update.
                startActivityForResult(openSelector, 994);
            }
        });

        eyesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSelector = new Intent(Accesories.this, AccesoriesSelector.class);
                openSelector.putExtra("slot", "acc_eyes");
                for (Accessory accessory : selectedAccessories) {
                    String currentSlot = accessory.getSlot();
                    String id = accessory.getId();
                    if (currentSlot.equals("acc_eyes")) {
                        openSelector.putExtra("selected", id);
                    }
                }
                startActivityForResult(openSelector, 994);
            }
        });

        mouthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSelector = new Intent(Accesories.this, AccesoriesSelector.class);
                openSelector.putExtra("slot", "acc_mouth");
                for (Accessory accessory : selectedAccessories) {
                    String currentSlot = accessory.getSlot();
                    String id = accessory.getId();
                    if (currentSlot.equals("acc_mouth")) {
                        openSelector.putExtra("selected", id);
                    }
                }
                startActivityForResult(openSelector, 994);
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.showProgress(Accesories.this);
                List<String> ids = new ArrayList<>();

                for (Accessory accessory : selectedAccessories) {
                    String id = accessory.getId();
                    String currentslot = accessory.getSlot();

                    // Each id is prefixed with its slot letter. For example, hat "5" becomes "h5",
                    // eyes "2" becomes "e2" and mouth "3" becomes "c3". Entries with any other
                    // slot are dropped.
                    switch (currentslot) {
                        case "acc_hat":
                            ids.add("h" + id);
                            break;
                        case "acc_eyes":
                            ids.add("e" + id);
                            break;
                        case "acc_mouth":
                            ids.add("c" + id);
                            break;
                    }
                }

                // With nothing selected no request is sent and the progress shown above is hidden
                // again.
                if (!ids.isEmpty()) {

                    Map<String, Object> functionParams = new HashMap<>();
                    functionParams.put("accessories", ids);
                    // The app version is sent as a string.
                    functionParams.put("v", String.valueOf(AppHelper.getAppVersion(getApplicationContext())));
                    // build flavor check, only true in the teen flavor
                    if ("lite".equals("teen")) {
                        functionParams.put("teen", true);
                    }

                    functionParams.put("androidFlavor", AppHelper.getFlavor());

                    ParseCloud.callFunctionInBackground("getAccessories", functionParams, new FunctionCallback<Object>() {
                        @Override
                        public void done(Object o, ParseException e) {
                            if (e == null) {
                                // The screen closes only after saveAccessories reports start, and
                                // that callback also hides the progress.
                                AppHelper.saveAccessories(Accesories.this, new BaseCallback() {
                                    @Override
                                    public void onStart(Object in) {
                                        AppHelper.hideProgress(Accesories.this);
                                        finish();
                                    }
                                });

                            } else {
                                // An error whose lowercased message contains "code30" is handled
                                // as not enough karma. The user is refetched so the balance shown
                                // is current: rating 120 with antiKarma 20 gives 100 available,
                                // which is shown against price. Every other error goes to
                                // handleError.
                                if (e.getMessage().toLowerCase().contains("code30")) {
                                    user.fetchInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject object, ParseException e) {
                                            if (e == null) {
                                                int availableKarma = user.getInt("rating");
                                                int antiKarma = user.getInt("antiKarma");
                                                availableKarma = availableKarma - antiKarma;
                                                AppHelper.showNotEnoughKarma(Accesories.this, price, availableKarma);
                                            } else {
                                                AppHelper.handleError(e, Accesories.this);
                                            }
                                            // The progress is hidden on both the success and the
                                            // failure path of the refetch.
                                            AppHelper.hideProgress(Accesories.this);
                                        }
                                    });
                                } else {
                                    AppHelper.handleError(e, Accesories.this);
                                    AppHelper.hideProgress(Accesories.this);
                                }
                            }
                        }
                    });
                } else {
                    AppHelper.hideProgress(Accesories.this);
                }
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Accesories.this);
                final AlertDialog previewDialog = builder.create();
                previewDialog.setIcon(R.mipmap.logo);
                previewDialog.setTitle(R.string.PREVIEW);
                View previewView = getLayoutInflater().inflate(R.layout.acc_preview_layout,
                                                               (ViewGroup) findViewById(R.id.preview_root));

                final ImageView previewImage = (ImageView) previewView.findViewById(R.id.preview_image);

                // The preview uses the user's own avatar id with the current selection, so it
                // reflects unsaved choices too.
                Bitmap preview = AvatarCache.composeAvatar(AppHelper.getAvatarId(user), null,
                                                                     Accesories.this, 1.0f, 2, selectedAccessories);
                previewImage.setImageBitmap(preview);
                previewDialog.setView(previewView);
                previewDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                previewDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "RANDOM",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                // The button handlers are replaced once the dialog is shown because AlertDialog's
                // default button handling closes the dialog. With its own View listener, RANDOM
                // can redraw several times while the dialog stays open.
                previewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });


                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        int newId = 0;
                                        try {
                                            // nextInt(127) returns 0 to 126, so newId is 1 to 127.
                                            newId = 1 + new Random().nextInt(127);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Two ranges are moved out of sequence. 113 to 122 become
                                        // 200 to 209 (for example, 115 becomes 202). 123 to 127
                                        // become 300 to 304. The values 1 to 112 are kept as they
                                        // are.
                                        if (newId > 112 && newId < 123) {
                                            newId = 87 + newId;
                                        } else if (newId > 122 && newId < 128) {
                                            newId = 177 + newId;
                                        }

                                        Bitmap preview = AvatarCache.composeAvatar(newId, null,
                                                                                             Accesories.this, 1.0f, 2, selectedAccessories);
                                        previewImage.setImageBitmap(preview);
                                    }
                                });

                    }
                });

                previewDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 994) {
            if (resultCode == RESULT_OK) {
                // Extra keys must match the ones AccesoriesSelector puts in its result:
                // "accesorie_id" and "slot".
                String id = data.getStringExtra("accesorie_id");
                String slot = data.getStringExtra("slot");

                String resource = slot + "_" + id;
                // A missing slot or id shows an error but still falls through to updatePrice,
                // which leaves the selection as it was.
                if (slot == null || slot.isEmpty() || id == null || id.isEmpty()) {
                    AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
                } else {

                    int resourceIndex = -1;
                    switch (slot) {
                        case "acc_hat":
                            resourceIndex = 0;
                            break;
                        case "acc_eyes":
                            resourceIndex = 1;
                            break;
                        case "acc_mouth":
                            resourceIndex = 2;
                            break;
                    }

                    ImageView imageView = null;
                    switch (resourceIndex) {
                        case 0:
                            imageView = hatImage;
                            break;
                        case 1:
                            imageView = eyesImage;
                            break;
                        case 2:
                            imageView = mouthImage;
                            break;
                    }

                    // The slot is cleared even when it names none of the three images. In that
                    // case nothing is added back, so the entry for that slot is simply dropped.
                    removeSlot(slot);
                    if (imageView != null) {
                        if (id.equals("none")) {
                            imageView.setImageBitmap(BitmapLoader.loadRawBitmap("acc_nothing", this, 1.0f));
                            // "none" is stored as id "0", so a cleared slot is still sent on
                            // select, for example as "h0".
                            selectedAccessories.add(new Accessory(null, "0", slot));
                        } else {
                            // Slot prefixes are stripped so only the bare id is stored.
                            // "acc_hat_7" becomes "7", and a bare "7" stays "7".
                            String accId = id.replace("acc_hat_", "")
                                    .replace("acc_eyes_", "")
                                    .replace("acc_mouth_", "");
                            imageView.setImageBitmap(BitmapLoader.loadRawBitmap(resource, this, 1.0f));
                            selectedAccessories.add(new Accessory(null, accId, slot));
                        }
                    }
                }

                updatePrice();
            }
        }
        // Every result, including those for other request codes, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list is rebuilt instead of removing entries in place, so no iterator over the list is
     * modified while it runs. The field then points to a new list, and code holding the old
     * reference will not see the change.
     */
    private void removeSlot(String slot) {
        List<Accessory> selection = selectedAccessories;
        selectedAccessories = new ArrayList<>();

        for (Accessory existing : selection) {
            if (!existing.getSlot()
                    .equals(slot)) {
                selectedAccessories.add(existing);
            }
        }
    }

    private void updatePrice() {
        String karma = getString(R.string.KARMASIGN);
        price = 0;
        List<String> userAccessories = null;

        if (user != null) {
            userAccessories = AppHelper.getUserAccessoryKeys(user);
        }

        if (selectedAccessories == null) {
            selectedAccessories = new ArrayList<>();
        }

        for (Accessory accessory : selectedAccessories) {
            String id = accessory.getId();
            int accessoryPrice = accessory.getPrice();

            String resource = accessory.getSlot() + "_" + id;
            // An accessory is charged only when both owned lists are loaded and neither contains
            // its "slot_id" key. If either list is missing, everything counts as free. For
            // example, with a new hat priced 50 and already-owned eyes selected, price is 50.
            if (ownedAccessories == null || AppHelper.containsAccessory(ownedAccessories, resource)) {
                continue;
            }

            if ((userAccessories == null) || (userAccessories.contains(resource))) {
                continue;
            }

            price += accessoryPrice;
        }

        priceText.setText(karma + price);

        String select = getString(R.string.SELECT_FOR);
        selectButton.setText(select + " " + karma + price);
    }

    private void loadOwnedAccessories() {
        AppHelper.showProgress(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread because loadProfile reads the local database. The profile
                // is looked up with the user's object id passed in both arguments.
                final ParseUser currentUser = user;
                List<String> accessories = dataStore.loadProfile(currentUser.getObjectId(),
                                                                        currentUser.getObjectId()).getAccessories();
                ownedAccessories = AppHelper.parseAccessoryKeys(accessories);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Drawing is done on the UI thread. A null result is replaced by an empty
                        // list, so the loop below and updatePrice never see null.
                        if (ownedAccessories == null) {
                            ownedAccessories = new ArrayList<>();
                        }

                        for (Accessory accessory : ownedAccessories) {
                            String id = accessory.getId();
                            String slot = accessory.getSlot();
                            String resource = slot + "_" + id;
                            int resourceIndex = -1;
                            switch (slot) {
                                case "acc_hat":
                                    resourceIndex = 0;
                                    break;
                                case "acc_eyes":
                                    resourceIndex = 1;
                                    break;
                                case "acc_mouth":
                                    resourceIndex = 2;
                                    break;
                            }
                            ImageView imageView = null;

                            switch (resourceIndex) {
                                case 0:
                                    imageView = hatImage;
                                    break;
                                case 1:
                                    imageView = eyesImage;
                                    break;
                                case 2:
                                    imageView = mouthImage;
                                    break;
                            }

                            // Each profile accessory replaces whatever was selected for its slot.
                            // Id "0" shows the empty image and leaves that slot with no selection.
                            removeSlot(slot);
                            if (imageView != null) {
                                if (id.equals("0")) {
                                    imageView.setImageBitmap(BitmapLoader.loadRawBitmap("acc_nothing",
                                                                                        Accesories.this, 1.0f));
                                } else {
                                    imageView.setImageBitmap(BitmapLoader.loadRawBitmap(resource,
                                                                                        Accesories.this, 1.0f));
                                    selectedAccessories.add(new Accessory(null, id, slot));
                                }
                            }
                        }

                        // The profile accessories are in ownedAccessories, so updatePrice skips
                        // them and the opening price is 0 unless other selections exist.
                        updatePrice();
                        AppHelper.hideProgress(Accesories.this);
                    }
                });
            }
        }).start();
    }
}
