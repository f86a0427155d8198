package com.parse;

/** Lets tests reset the Parse SDK, which each new Robolectric application initializes again. */
public final class ParseTestReset {
    public static void reset() {
        Parse.destroy();
    }
}
