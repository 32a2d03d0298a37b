/*
 * Static pass-throughs to Activity's runtime-permission calls. The request returns at once, and
 * the rationale check returns the activity's own answer.
 */
package activity;

import android.app.Activity;

/**
 * The result reaches the activity's onRequestPermissionsResult with the given request code.
 */
public class PermissionRequester {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
