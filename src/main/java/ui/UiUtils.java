/*
 * Static helpers for formatting a resource string with arguments and for closing the soft keyboard
 * through the view's window token, which needs the view to be attached to a window.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {

    public static String getString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
