/*
 * A single shared instance logs each reported throwable at error level, with its stack trace,
 * under the ErrorReporter tag.
 */
package core;

import android.util.Log;

/**
 * Reports caught exceptions to the log; there is no crash-report service.
 */
public class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable e) {
        Log.e("ErrorReporter", "reported", e);
    }
}
