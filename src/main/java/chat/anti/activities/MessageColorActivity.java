/*
 * Shows the colours from AppHelper.loadColorOptions in a grid and lets the signed-in user pick
 * one. The Option list is shared with ColorAdapter, so markSelected changes the flags in place and
 * notifyDataSetChanged redraws them. A tap stores the tapped position as the user's color index
 * and saves it in the background.
 */
package chat.anti.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import chat.anti.adapters.ColorAdapter;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Option;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

/**
 * The message colour palette with the user's colour marked; a tap marks the new colour and saves
 * its index as the user's "color".
 */
public class MessageColorActivity extends ActionBarActivity {

    private List<Option> colors;
    private ColorAdapter adapter;
    private ParseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_color);

        user = AppHelper.getCurrentUser(this);
        colors = AppHelper.loadColorOptions(this);
        if (user != null) {
            // Without a user the flags stay as loadColorOptions set them, and taps only show an
            // error.
            markSelected(user.getInt("color"));
        }

        GridView grid = (GridView) findViewById(R.id.color_grid);
        adapter = new ColorAdapter(this, colors);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (user == null) {
                    AppHelper.showMessage(MessageColorActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                    return;
                }
                // The mark moves before the save; if the save fails only an error is shown, and
                // both the new mark and the local field value stay.
                markSelected(position);
                adapter.notifyDataSetChanged();
                user.put("color", position);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            AppHelper.handleError(e, MessageColorActivity.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Flags only the option at index; an index outside the list leaves every option unflagged.
     */
    private void markSelected(int index) {
        for (int i = 0; i < colors.size(); i++) {
            colors.get(i).setSelected(i == index);
        }
    }
}
