/*
 * Filters conversations by guest name, ignoring case, for ChatAdapter, which reads the current
 * result through getFilteredConversations. performFiltering runs off the UI thread and builds a
 * new list; publishResults swaps the reference and notifies the adapter.
 */
package chat.anti.adapters;

import android.content.Context;
import android.widget.Filter;

import chat.anti.model.Conversation;

import java.util.ArrayList;
import java.util.List;

class ConversationFilter extends Filter {

	private List<Conversation> conversations, filteredConversations;
	private ChatAdapter adapter;
	private Context context;

	public ConversationFilter(List<Conversation> conversations, List<Conversation> filteredConversations, ChatAdapter adapter, Context context) {
		this.conversations = conversations;
		this.filteredConversations = filteredConversations;
		this.adapter = adapter;
		this.context = context;
	}
	public List<Conversation> getFilteredConversations(){
		return this.filteredConversations;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		// An empty or null query returns the full list object itself; for a real query every entry
		// needs a non-null guest name, or toUpperCase throws.
		if (constraint != null && constraint.length() != 0) {
			List<Conversation> filtered = new ArrayList<>();
			for (Conversation entry : conversations) {
				if (entry.getGuestName().toUpperCase().contains(constraint.toString().toUpperCase())) {
					filtered.add(entry);
				}
			}
			results.values = filtered;
			results.count = filtered.size();
		} else {
			results.values = conversations;
			results.count = conversations.size();
		}
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// After this the adapter's getCount and getView index into the new list.
		filteredConversations = (List<Conversation>) results.values;
		if(adapter !=null) adapter.notifyDataSetChanged();
	}
}
