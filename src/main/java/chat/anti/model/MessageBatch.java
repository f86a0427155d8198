package chat.anti.model;

import java.util.List;

/**
 * One page of broadcasts plus the offset it starts at and the total count on the server side.
 */
public final class MessageBatch {
    private List<Broadcast> messages;
    private int offset;
    private int total;

    public MessageBatch(List<Broadcast> messages, int offset, int total) {
        super();
        this.messages = messages;
        this.offset = offset;
        this.total = total;
    }

    public final List<Broadcast> getMessages() {
        return this.messages;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final int getTotal() {
        return this.total;
    }
}
