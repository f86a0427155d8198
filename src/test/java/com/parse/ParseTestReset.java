package com.parse;

/** Lets tests reset the Parse SDK, which each new Robolectric application initializes again. */
public final class ParseTestReset {
    public static void reset() {
        // The offline queue was made before the test could grant ACCESS_NETWORK_STATE, so it
        // holds no connectivity listener that destroy() could remove.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
