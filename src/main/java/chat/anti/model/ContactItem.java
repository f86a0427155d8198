package chat.anti.model;

import android.content.Context;

import chat.anti.lite.R;

import java.util.List;

/**
 * Row in the contact list; the subtitle string marks the row kind, such as "NORMAL_CONTACT" or one
 * of the separator and button markers set by the factories.
 */
public class ContactItem {
    private boolean expanded = false;
    private List<String> items;
    private int count;
    private int position;
    private int totalCount;
    private int limit;
    private int offset;
    private boolean selected;
    private String description;
    private String label;
    private boolean flagged = false;
    private String subtitle;
    private String name;
    private int remaining;
    private String hint;
    private String footer;

    public ContactItem(String name, String description) {
        this.name = name;
        this.description = description;
        this.flagged = false;
        this.subtitle = "NORMAL_CONTACT";
    }

    /**
     * The paging string is stored as the subtitle, and so it sets the row kind, unlike the other
     * constructor where the kind is always "NORMAL_CONTACT".
     */
    public ContactItem(String name, String description, int totalCount, int limit, int offset, boolean selected, String paging) {
        this.name = name;
        this.description = description;
        this.flagged = false;
        this.subtitle = paging;
        this.totalCount = totalCount;
        this.limit = limit;
        this.offset = offset;
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public int getPosition(){
        return this.position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Header row for local contacts; it has no description.
     */
    public static ContactItem createLocalContacts(Context context) {
        ContactItem aclabel = new ContactItem(context.getString(R.string.CONTACTS_LOCAL), null);
        aclabel.setSubtitle("AC_SEPARATOR");
        return aclabel;
    }

    public static ContactItem createAddressBookContacts(Context context) {
        ContactItem normalLabel = new ContactItem(context.getString(R.string.CONTACTS_ADRESSBOOK), null);
        normalLabel.setSubtitle("NORM_SEPARATOR");
        return normalLabel;
    }

    public static ContactItem createGlobalContacts(Context context) {
        ContactItem normalLabel = new ContactItem(context.getString(R.string.CONTACTS_GLOBAL), null);
        normalLabel.setSubtitle("GLOBAL_SEPARATOR");
        return normalLabel;
    }

    public static ContactItem createSearchItem(Context context){
        ContactItem searchButton = new ContactItem(context.getString(R.string.SEARCHING), null);
        searchButton.setSubtitle("search_button");
        return searchButton;
    }

    public static ContactItem createIntroItem(Context context) {
        ContactItem acIntroItem = new ContactItem(context.getString(R.string.EACH_PERSON_YOU_MEET), context.getString(R.string.WILL_BE_ADDED_HERE));
        acIntroItem.setSubtitle("AC_INFO");
        return acIntroItem;
    }

    public static ContactItem createEmptyItem(Context context) {
        // hint to sync contacts
        ContactItem contactSynchroItem = new ContactItem(context.getString(R.string.NO_CONTACTS), context.getString(R.string.NO_CONTACTS_TEXT));
        contactSynchroItem.setSubtitle("CONTACT_SYNCH");
        return contactSynchroItem;
    }

    public static ContactItem createRandomChatItem(Context context) {
        // button to start a random chat with a stranger
        ContactItem button = new ContactItem(context.getString(R.string.START_RANDOM_CHAT), context.getString(R.string.WITH_STRANGER));
        button.setSubtitle("BUTTON_RANDOM");
        return button;
    }

    public static ContactItem createGroupChatItem(Context context) {
        // button to create a group chat with friends
        ContactItem button = new ContactItem(context.getString(R.string.CREATE_GCHAT), context.getString(R.string.WITH_FRIENDS));
        button.setSubtitle("BUTTON_GROUP");
        return button;
    }

    public static ContactItem createNoResultsItem(Context context) {
        // show hint that search contains no results
        ContactItem button = new ContactItem(context.getString(R.string.NO_RESULTS), context.getString(R.string.NO_RESULTS_HINT));
        button.setSubtitle("no_results");
        return button;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getOffset() {
        return this.offset;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String toString() {
        // Goes through getRemaining, so printing the item can also set remaining.
        int remaining = this.getRemaining();
        return this.name + " " + remaining;
    }

    public String getName() {
        // A null or empty name is replaced for good with "Anonymous", so a getter call changes the
        // state of the item.
        if(this.name == null || this.name.isEmpty()) {
            this.name = "Anonymous";
        }

        return this.name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    /**
     * While remaining is 0 it is worked out as limit minus offset and stored, e.g. limit 50 and
     * offset 20 give 30. A result of 0 is computed again on every call, and a value set to 0 on
     * purpose cannot be kept.
     */
    public int getRemaining() {
        if(this.remaining == 0) {
            this.remaining = this.limit - this.offset;
        }

        return this.remaining;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return this.hint;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return this.footer;
    }

}
