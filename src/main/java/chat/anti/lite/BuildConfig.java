package chat.anti.lite;

/** Build constants of the lite flavor (the build writes no BuildConfig of its own). */
public final class BuildConfig {
    public static final String FLAVOR = "lite";
}
