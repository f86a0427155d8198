/*
 * Picker for a single accessory slot. It is opened by Accesories with the slot and the current id
 * in the intent. It lists the slot's accessories from AppHelper's per-slot lists in a cover flow,
 * starting on the current id. OK returns the slot and the chosen id with RESULT_OK.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Accessory;
import chat.anti.views.CoverFlow;
import chat.anti.views.CoverFlowAdapter;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class AccesoriesSelector extends ActionBarActivity {
    private Button okButton;
    private CoverFlow coverFlow;
    private CoverFlowAdapter adapter;
    private String slot;
    private String selectedId;
    private ParseUser user;
    private boolean isAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accesories_selector);
        okButton = (Button) findViewById(R.id.okbutton);
        coverFlow = (CoverFlow) findViewById(R.id.coverFlow);
        coverFlow.bringToFront();
        slot = getIntent().getStringExtra("slot");
        selectedId = getIntent().getStringExtra("selected");

        user = AppHelper.getCurrentUser(this);

        if (user != null) {
            // isAdmin stays false when there is no current user, so the admin-only hat is hidden
            // in that case.
            isAdmin = user.getBoolean("isAdmin");
        }

        if (slot == null || slot.isEmpty()) {
            // With no slot, setup stops before the adapter and the OK listener are set, so the
            // screen shows nothing to choose and OK does nothing.
            return;
        }

        List<Accessory> accessories = loadAccessories(slot);

        int pos = 0;

        // If the id passed in is absent or not found, the flow starts at position 0.
        if (selectedId != null)
            for (int i = 0; i < accessories.size(); i++) {
                String sid = accessories.get(i)
                        .getId();
                if (sid != null && sid.equals(selectedId)) {
                    pos = i;
                    break;
                }
            }

        adapter = new CoverFlowAdapter(accessories, 300, this);
        coverFlow.setAdapter(adapter);
        coverFlow.setSelection(pos);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read from the item selected in the cover flow, not from the one it
                // opened on.
                String id = ((Accessory) coverFlow.getSelectedItem()).getId();
                Intent data = new Intent();
                data.putExtra("slot", slot);
                data.putExtra("accesorie_id", id);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private List<Accessory> loadAccessories(String slot) {
        List<Accessory> accessories = new ArrayList<>();
        List<String> allAccessories = null;
        switch (slot) {
            case "acc_hat":
                allAccessories = AppHelper.hatAccessories;
                break;
            case "acc_eyes":
                allAccessories = AppHelper.eyesAccessories;
                break;
            case "acc_mouth":
                allAccessories = AppHelper.mouthAccessories;
                break;
        }

        if (allAccessories != null)
            for (String accessory : allAccessories) {
                // Stored names such as "acc_eyes_4" are reduced to "4", the same bare form that
                // Accesories compares and stores.
                String id = accessory.replace("acc_hat_", "")
                        .replace("acc_eyes_", "")
                        .replace("acc_mouth_", "");

                boolean add = true;
                // hat 9 is only offered to admins
                if (!isAdmin && slot != null && slot.equals("acc_hat")) {
                    if (id.equals("9")) {
                        add = false;
                    }
                }
                if (add) {
                    accessories.add(new Accessory(null, id, slot));
                }
            }

        return accessories;
    }
}
