/*
 * Shows each conversation as a title with a checkbox, and keeps the selection in each
 * Conversation's selected flag rather than in the views. Single and bulk changes set the flags and
 * call notifyDataSetChanged, so getView redraws the checkboxes from them; getUnselectedChatIds
 * later reads the flags back.
 */
package chat.anti.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Conversation;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkbox list of conversations; each row's selected flag is its checked state.
 */
public class ChatSelectAdapter extends ArrayAdapter<Conversation> {

	protected List<Conversation> conversations;
	protected Context context;
	/**
	 * Fetched once at construction; getView calls getObjectId on it, so it must be non-null when
	 * rows are bound.
	 */
	private ParseUser currentUser;

	public ChatSelectAdapter(List<Conversation> conversations, Context context) {

		super(context, R.layout.dialogue_check_view, conversations);
		this.conversations = conversations;
		this.context = context;
		this.currentUser = AppHelper.getCurrentUser(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		int layoutResourceId = R.layout.dialogue_check_view;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			// get layout from the layout xml file
			convertView = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.name = convertView.findViewById(R.id.dialogue);

			holder.checkBox = convertView.findViewById(R.id.checkBox);
			// store the holder with the view.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows read straight from the constructor's list, so positions follow its order.
		Conversation conversation = conversations.get(position);
		String founderId = conversation.getFounderId();
		String guestId = conversation.getGuestId();
		String founderName = conversation.getFounderName();
		int privateFlag = conversation.getPrivateFlag();
		int publicFlag = conversation.getPublicFlag();
		String guestname = conversation.getGuestName();
		boolean selected = conversation.getSelected();
		String title = AppHelper.buildConversationName(founderId, guestId, founderName, privateFlag, publicFlag, guestname, currentUser.getObjectId());

		holder.name.setText(title);
		// The checked state is set on every bind, since a recycled row would otherwise keep
		// another chat's check.
		holder.checkBox.setChecked(selected);

		return convertView;
	}

	public void toggleChat(int position) {
		Conversation conversation = conversations.get(position);
		// Flips one row's flag; the checkbox follows on the redraw because getView copies the flag
		// into it.
		conversation.setSelected(!conversation.getSelected());
		notifyDataSetChanged();
	}
	public void selectAll(){
		for (Conversation c : conversations) {
			c.setSelected(true);
		}
		notifyDataSetChanged();
	}
	public void deselectAll(){
		for (Conversation c : conversations) {
			c.setSelected(false);
		}
		notifyDataSetChanged();
	}
	public List<String> getUnselectedChatIds(){
		// Collects the ids of unchecked conversations in list order, adding null ids as they come;
		// the list is empty when all are selected.
		List<String> chatIds = new ArrayList<>();
		String chatId;
		for (Conversation c : conversations) {
			chatId = c.getChatId();
			boolean selected = c.getSelected();
			if(!selected) chatIds.add(chatId);
		}
		return chatIds;
	}
	public static class ViewHolder {
		TextView name;
		CheckBox checkBox;
	}
}
