package chat.anti.model;

/**
 * Country of the phone pickers: display name, dial code (e.g. "+1") and two-letter ISO code.
 * Rows named "none" are list dividers, "NO CODE" (ISO "UN") is the pseudo-country without a code.
 */
public final class Country {
    private String name;
    private String dialCode;
    private String isoCode;

    public Country(String name, String dialCode, String isoCode) {
        super();
        this.name = name;
        this.dialCode = dialCode;
        this.isoCode = isoCode;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDialCode() {
        return this.dialCode;
    }

    public final String getIsoCode() {
        return this.isoCode;
    }
}
