/*
 * Holds a user's name and status, fixed at construction, plus a note, tag and last-seen value that
 * setters can change later; nothing is null-checked.
 */
package chat.anti.model;

public final class UserEntry {
    private String name;
    private String status;
    private String note;
    private String tag;
    /**
     * lastSeen is 0 until setLastSeen is called.
     */
    private long lastSeen;

    public UserEntry(String name, String status) {
        super();
        this.name = name;
        this.status = status;
    }

    public final String getName() {
        return this.name;
    }

    public final String getStatus() {
        return this.status;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public final long getLastSeen() {
        return this.lastSeen;
    }

    @Override
    public String toString() {
        // Leaves tag and lastSeen out; name "Bo", status "away" and no note print "Bo: away null".
        return this.name + ": " + this.status + " " + this.note;
    }
}
