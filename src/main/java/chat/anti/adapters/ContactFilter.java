/*
 * Filters contact items by a typed query and rebuilds the section headers for the result.
 * performFiltering matches the query, then addSectionHeaders inserts headers and optional trailing
 * items. publishResults swaps in the new list and notifies the adapter, which reads it through
 * getFilteredContacts. showNoResultsItem and showSearchItem set one-shot flags that the next
 * filtering run with a query uses up.
 */
package chat.anti.adapters;

import android.content.Context;
import android.widget.Filter;

import chat.anti.model.ContactItem;

import java.util.ArrayList;
import java.util.List;

class ContactFilter extends Filter {

	private List<ContactItem> contacts, filteredContacts;
	private ContactPickerAdapter adapter;
	private Context context;
	/**
	 * One-shot flags: the setters keep at most one of them true, and every addSectionHeaders run
	 * clears both.
	 */
	private boolean showNoResults, showSearchItem;

	public ContactFilter(List<ContactItem> contacts, List<ContactItem> filteredContacts, ContactPickerAdapter adapter, Context context) {
		this.contacts = contacts;
		this.filteredContacts = filteredContacts;
		this.adapter = adapter;
		this.context = context;
	}
	public List<ContactItem> getFilteredContacts(){
		return this.filteredContacts;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		// An empty or null query returns the original list unchanged, with no headers added.
		if (constraint != null && constraint.length() != 0) {
			List<ContactItem> filtered = new ArrayList<>();
			for (ContactItem contact : contacts) {
				// getType() must not be null here, or equals throws.
				if(contact.getType().equals("GLOBAL_CONTACT")){
					// Global contacts match on their footer and the others on their name, both
					// upper-cased so case is ignored; "ann" matches "Joanne".
					if (contact.getFooter().toUpperCase().contains(constraint.toString().toUpperCase())) {
						filtered.add(contact);
					}
				} else {
					if (contact.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
						filtered.add(contact);
					}
				}
			}
			filtered = addSectionHeaders(filtered);
			results.values = filtered;
			results.count = filtered.size();
		} else {
			results.values = contacts;
			results.count = contacts.size();
		}
		return results;
	}

	/**
	 * Add headers to the filtered contacts list
	 *
	 */
	private List<ContactItem> addSectionHeaders(List<ContactItem> filteredContacts) {
		List<ContactItem> sourceContactItems = new ArrayList<>();
		sourceContactItems.addAll(filteredContacts);
		int originalSize = sourceContactItems.size();
		List<ContactItem> finalItems = new ArrayList<>();
		String type;
		boolean normalHeaderAdded = false, acHeaderAdded = false,
				globalHeaderAdded = false;
		// Action, separator and unlisted types are dropped; each of the three contact types gets a
		// header before its first item only. [AC_INFO, NORMAL a, NORMAL b, GLOBAL c] gives
		// [address-book header, a, b, global header, c].
		for (int i=0; i < originalSize; i++) {
			type = sourceContactItems.get(i).getType();
			// A null type throws here, since a switch on a String calls hashCode.
			switch (type) {
				case "AC_INFO":
				case "CONTACT_SYNCH":
				case "BUTTON_GROUP":
				case "BUTTON_RANDOM":
					break;

				case "NORMAL_CONTACT":
				case "GLOBAL_CONTACT":
				case "ANTICHAT_CONTACT":
					if(!normalHeaderAdded && type.equals("NORMAL_CONTACT")){
						// ADD HEADER
						finalItems.add(ContactItem.createAddressBookContacts(context));
						normalHeaderAdded = true;
					} else if(!acHeaderAdded && type.equals("ANTICHAT_CONTACT")){
						// ADD HEADER
						finalItems.add(ContactItem.createLocalContacts(context));
						acHeaderAdded = true;
					} else if(!globalHeaderAdded && type.equals("GLOBAL_CONTACT")){
						// ADD HEADER
						finalItems.add(ContactItem.createGlobalContacts(context));
						globalHeaderAdded = true;
					}
					// ADD CONTACT ITEM
					finalItems.add(sourceContactItems.get(i));

					break;

				case "AC_SEPARATOR":
				case "NORM_SEPARATOR":
				case "GLOBAL_SEPARATOR":
					break;
			}
		}
		// When no global contact matched, the global header is still added, then the search item
		// or the no-results item if one was requested; [ANTICHAT x] with showSearchItem set gives
		// [local header, x, global header, search item].
		if(!globalHeaderAdded){
			finalItems.add(ContactItem.createGlobalContacts(context));
			if(showSearchItem)
				finalItems.add(ContactItem.createSearchItem(context));
			if(showNoResults)
				finalItems.add(ContactItem.createNoResultsItem(context));
		}
		showNoResults=false;
		showSearchItem=false;
		return finalItems;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Filter calls this on the UI thread; the adapter then reads the new list through
		// getFilteredContacts.
		filteredContacts = (List<ContactItem>) results.values;
		if(adapter !=null) adapter.notifyDataSetChanged();
	}
	public void showNoResultsItem(){
		showNoResults=true;
		showSearchItem=false;
	}
	public void showSearchItem(){
		showSearchItem=true;
		showNoResults=false;
	}
	/**
	 * Runs the filtering again with no query, so the whole list shows.
	 */
	public void reload(){
		// filter(null) runs asynchronously through Filter and ends in publishResults, while clear
		// swaps the list at once.
		filter(null);
	}
	/**
	 * Drops the search result at once and shows the unfiltered list.
	 */
	public void clear(){
		filteredContacts = contacts;
		if(adapter !=null) adapter.notifyDataSetChanged();
	}
}
