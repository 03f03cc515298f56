/*
 * Wraps a platform Toast so callers get upper-case text by default; the toast is built when
 * created and shown later through show.
 */
package com.selretro.workforce;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's short message: shown in upper case unless made with makeTextKeepCase.
 */
public class CustomToast {
    private final Toast mToast;

    private CustomToast(Toast toast) {
        mToast = toast;
    }

    public static CustomToast makeText(Context context, CharSequence text, int duration) {
        // toString accepts any CharSequence but drops its styling; a null text throws
        // NullPointerException.
        return makeTextKeepCase(context, text.toString().toUpperCase(), duration);
    }

    public static CustomToast makeTextKeepCase(Context context, CharSequence text, int duration) {
        return new CustomToast(Toast.makeText(context, text, duration));
    }

    public void show() {
        mToast.show();
    }
}
