/*
 * A single check that callers run before touching an activity from a callback.
 */
package util;

import android.app.Activity;
import android.content.Context;

public class ActivityUtils {

    /**
     * True for an activity that is neither null, finishing nor destroyed.
     */
    public static boolean isActive(Context context) {
        // instanceof is false for null and for contexts that are not activities, such as the
        // application.
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
