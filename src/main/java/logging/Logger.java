/*
 * Each tag call builds a new small Logger that holds only that tag.
 */
package logging;

import android.util.Log;

/**
 * Tagged debug logging over Android's log: Logger.tag("MtDownload").d(message).
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void d(String message) {
        // String.valueOf turns a null message into the text null, which Log.d would otherwise
        // reject.
        Log.d(tag, String.valueOf(message));
    }
}
