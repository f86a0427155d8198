package chat.anti.model;

import android.content.Context;

import chat.anti.lite.R;

import java.util.List;

/**
 * Row in the contact list; the type string marks the row kind, such as "NORMAL_CONTACT" or one
 * of the separator and button markers set by the factories.
 */
public class ContactItem {
    private boolean blessed = false;
    private List<String> accessories;
    private int minKarma;
    private int avatarId;
    private int age;
    private int karma;
    private int antiKarma;
    private boolean female;
    private String description;
    private String userId;
    private boolean flagged = false;
    private String type;
    private String name;
    private int rating;
    private String hint;
    private String footer;

    public ContactItem(String name, String description) {
        this.name = name;
        this.description = description;
        this.flagged = false;
        this.type = "NORMAL_CONTACT";
    }

    /**
     * The given type sets the row kind, unlike the other constructor where the kind is always
     * "NORMAL_CONTACT".
     */
    public ContactItem(String name, String description, int age, int karma, int antiKarma, boolean female, String type) {
        this.name = name;
        this.description = description;
        this.flagged = false;
        this.type = type;
        this.age = age;
        this.karma = karma;
        this.antiKarma = antiKarma;
        this.female = female;
    }

    public boolean isBlessed() {
        return blessed;
    }

    public void setBlessed(boolean blessed) {
        this.blessed = blessed;
    }

    public List<String> getAccessories() {
        return accessories;
    }

    public void setAccessories(List<String> accessories) {
        this.accessories = accessories;
    }

    public int getMinKarma() {
        return minKarma;
    }

    public void setMinKarma(int minKarma) {
        this.minKarma = minKarma;
    }

    public void setAvatarId(int avatarId){
        this.avatarId = avatarId;
    }

    public int getAvatarId(){
        return this.avatarId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Header row for local contacts; it has no description.
     */
    public static ContactItem createLocalContacts(Context context) {
        ContactItem aclabel = new ContactItem(context.getString(R.string.CONTACTS_LOCAL), null);
        aclabel.setType("AC_SEPARATOR");
        return aclabel;
    }

    public static ContactItem createAddressBookContacts(Context context) {
        ContactItem normalLabel = new ContactItem(context.getString(R.string.CONTACTS_ADRESSBOOK), null);
        normalLabel.setType("NORM_SEPARATOR");
        return normalLabel;
    }

    public static ContactItem createGlobalContacts(Context context) {
        ContactItem normalLabel = new ContactItem(context.getString(R.string.CONTACTS_GLOBAL), null);
        normalLabel.setType("GLOBAL_SEPARATOR");
        return normalLabel;
    }

    public static ContactItem createSearchItem(Context context){
        ContactItem searchButton = new ContactItem(context.getString(R.string.SEARCHING), null);
        searchButton.setType("search_button");
        return searchButton;
    }

    public static ContactItem createIntroItem(Context context) {
        ContactItem acIntroItem = new ContactItem(context.getString(R.string.EACH_PERSON_YOU_MEET), context.getString(R.string.WILL_BE_ADDED_HERE));
        acIntroItem.setType("AC_INFO");
        return acIntroItem;
    }

    public static ContactItem createEmptyItem(Context context) {
        // hint to sync contacts
        ContactItem contactSynchroItem = new ContactItem(context.getString(R.string.NO_CONTACTS), context.getString(R.string.NO_CONTACTS_TEXT));
        contactSynchroItem.setType("CONTACT_SYNCH");
        return contactSynchroItem;
    }

    public static ContactItem createRandomChatItem(Context context) {
        // button to start a random chat with a stranger
        ContactItem button = new ContactItem(context.getString(R.string.START_RANDOM_CHAT), context.getString(R.string.WITH_STRANGER));
        button.setType("BUTTON_RANDOM");
        return button;
    }

    public static ContactItem createGroupChatItem(Context context) {
        // button to create a group chat with friends
        ContactItem button = new ContactItem(context.getString(R.string.CREATE_GCHAT), context.getString(R.string.WITH_FRIENDS));
        button.setType("BUTTON_GROUP");
        return button;
    }

    public static ContactItem createNoResultsItem(Context context) {
        // show hint that search contains no results
        ContactItem button = new ContactItem(context.getString(R.string.NO_RESULTS), context.getString(R.string.NO_RESULTS_HINT));
        button.setType("no_results");
        return button;
    }

    public int getAge() {
        return this.age;
    }

    public int getKarma() {
        return this.karma;
    }

    public int getAntiKarma() {
        return this.antiKarma;
    }

    public boolean isFemale() {
        return this.female;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String toString() {
        // Goes through getRating, so printing the item can also set rating.
        int rating = this.getRating();
        return this.name + " " + rating;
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

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * While rating is 0 it is worked out as karma minus antiKarma and stored, e.g. karma 50 and
     * antiKarma 20 give 30. A result of 0 is computed again on every call, and a value set to 0 on
     * purpose cannot be kept.
     */
    public int getRating() {
        if(this.rating == 0) {
            this.rating = this.karma - this.antiKarma;
        }

        return this.rating;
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
