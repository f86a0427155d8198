/*
 * Keeps an owner's contacts as two parallel lists, names and numbers. addContact appends one entry
 * to each, so entries at the same index pair up as long as the lists started aligned and nobody
 * changes them through the getters.
 */
package chat.anti.model;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ContactList {
    public final String getOwner() {
        return this.owner;
    }

    private String owner;
    private ArrayList<String> contactNames;
    private ArrayList<String> contactNumbers;

    public ContactList(String owner, ArrayList<String> contactNames, ArrayList<String> contactNumbers) {
        super();
        Intrinsics.checkParameterIsNotNull(owner, "owner");
        Intrinsics.checkParameterIsNotNull(contactNames, "contactNames");
        Intrinsics.checkParameterIsNotNull(contactNumbers, "contactNumbers");
        this.owner = owner;
        this.contactNames = contactNames;
        this.contactNumbers = contactNumbers;
    }

    /**
     * Both arguments are checked before either list changes, so a null name or number never leaves
     * the lists out of step.
     */
    public final void addContact(String name, String number) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(number, "number");
        ArrayList<String> list = this.contactNames;
        if(list == null) {
            Intrinsics.throwNpe();
        }

        list.add(name);
        list = this.contactNumbers;
        if(list == null) {
            Intrinsics.throwNpe();
        }

        list.add(number);
    }

    /**
     * Returns the live list; edits made through it change this contact list.
     */
    public final ArrayList<String> getContactNames() {
        return contactNames;
    }

    public final ArrayList<String> getContactNumbers() {
        return contactNumbers;
    }

    /**
     * The default owner is the empty string, with two new empty lists.
     */
    public ContactList() {
        this("", new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * True when either list is empty, e.g. two names but no numbers counts as empty.
     */
    public final boolean isEmpty() {
        ArrayList<String> list = this.contactNames;
        if(list == null) {
            Intrinsics.throwNpe();
        }

        if(!list.isEmpty()) {
            list = this.contactNumbers;
            if(list == null) {
                Intrinsics.throwNpe();
            }

            if(!list.isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
