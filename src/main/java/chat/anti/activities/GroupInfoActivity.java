package chat.anti.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts GroupInfoFragment, which reads the extras dialogueId, chatname, private and public from
 * this activity's intent.
 */
public class GroupInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new GroupInfoFragment()).commit();
    }
}
