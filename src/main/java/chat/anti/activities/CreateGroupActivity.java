package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.parse.ParseUser;

/**
 * Asks for a group name and opens a new, not yet stored group chat with it. ConversationActivity
 * creates the group on the server with the first message (cloud sendMessage with otherObject
 * "group" and the name as otherProfileName); others join through the group's code or link.
 */
public class CreateGroupActivity extends ActionBarActivity {

    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        nameField = (EditText) findViewById(R.id.create_group_name);
        Button createButton = (Button) findViewById(R.id.create_group_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
    }

    private void createGroup() {
        String name = nameField.getText().toString().trim();
        ParseUser user = AppHelper.getCurrentUser(this);
        if (name.isEmpty()) {
            nameField.requestFocus();
            return;
        }
        if (user == null) {
            AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
            return;
        }
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("private", 0);
        intent.putExtra("public", 0);
        intent.putExtra("temp_dialogue", true);
        intent.putExtra("newGroupChat", true);
        intent.putExtra("founderId", user.getObjectId());
        intent.putExtra("foundername", user.getString("profileName"));
        intent.putExtra("guestname", name);
        startActivity(intent);
        finish();
    }
}
