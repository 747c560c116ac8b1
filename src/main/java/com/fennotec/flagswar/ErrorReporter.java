package com.fennotec.flagswar;

/**
 * All calls are discarded, so reporting has no effect.
 */
public final class ErrorReporter {

    // Reporting is disabled; messages are discarded.
    public static void report(String message) {
    }

}
