/*
 * Checks whether this app's own process and user id hold a given permission.
 */
package content;

import android.content.Context;
import android.os.Process;

public class PermissionChecker {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
