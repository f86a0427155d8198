package chat.anti.model;

import java.util.List;

/**
 * Merged messages with the number of changed or dropped ones and the number of newly added ones.
 */
public final class MessageBatch {
    private List<Broadcast> messages;
    private int changedCount;
    private int addedCount;

    public MessageBatch(List<Broadcast> messages, int changedCount, int addedCount) {
        super();
        this.messages = messages;
        this.changedCount = changedCount;
        this.addedCount = addedCount;
    }

    public final List<Broadcast> getMessages() {
        return this.messages;
    }

    public final int getChangedCount() {
        return this.changedCount;
    }

    public final int getAddedCount() {
        return this.addedCount;
    }
}
