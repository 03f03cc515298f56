/*
 * Thin wrapper over AlertDialog.Builder whose setters return this for chaining. show builds and
 * displays the dialog in one step, so parts set afterwards do not reach a dialog already shown.
 */
package com.selretro.workforce;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's dialog: set its parts in a chain and show it. Message and button texts are shown in
 * upper case unless set with a KeepCase method. A modal dialog closes only through its buttons.
 */
public class CustomDialog {
    private final Context mContext;
    private final AlertDialog.Builder mBuilder;

    public CustomDialog(Context context) {
        this(context, false);
    }

    public CustomDialog(Context context, boolean modal) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context);
        // Modal means the back key and touches outside cannot cancel the dialog. canCancel can
        // change this later, and the last call wins.
        mBuilder.setCancelable(!modal);
    }

    public CustomDialog setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    public CustomDialog setTitleResId(int titleResId) {
        return setTitle(mContext.getString(titleResId));
    }

    public CustomDialog setMessage(String message) {
        // Upper-casing uses the default locale; a null message throws NullPointerException.
        return setMessageKeepCase(message.toUpperCase());
    }

    public CustomDialog setMessageKeepCase(CharSequence message) {
        mBuilder.setMessage(message);
        return this;
    }

    public CustomDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        // Same upper-casing as setMessage. The builder holds one positive button, so a second call
        // replaces the first.
        return setPositiveButtonKeepText(text.toUpperCase(), listener);
    }

    public CustomDialog setPositiveButtonKeepText(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
        return this;
    }

    public CustomDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        return setNegativeButtonKeepText(text.toUpperCase(), listener);
    }

    public CustomDialog setNegativeButtonKeepText(String text, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    public CustomDialog canCancel(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return this;
    }

    public AlertDialog show() {
        return mBuilder.show();
    }
}
