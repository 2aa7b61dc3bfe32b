package com.parse;

/** Clears Parse's static state, which outlives one test's application. */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
