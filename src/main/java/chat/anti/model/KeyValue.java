/*
 * Holds a key and a value string, read-only after construction; neither is checked, so either may
 * be null.
 */
package chat.anti.model;

public final class KeyValue {
    private String key;
    private String value;

    public KeyValue(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getValue() {
        return this.value;
    }
}
