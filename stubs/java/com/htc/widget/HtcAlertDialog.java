// Stand-in for the vendor widget library's alert dialog (com.htc.widget.HtcAlertDialog and its
// Builder): a thin wrapper over Android's AlertDialog and AlertDialog.Builder.
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

/**
 * Each Builder setter passes straight to an Android AlertDialog.Builder and returns the Builder
 * for chaining; create wraps the built AlertDialog, show also displays it, and the wrapper
 * forwards window, touch-outside cancel, show and dismiss calls to it.
 */
public class HtcAlertDialog {
    private final AlertDialog mDialog;

    HtcAlertDialog(AlertDialog dialog) {
        mDialog = dialog;
    }

    public Window getWindow() {
        return mDialog.getWindow();
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder {
        private final AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            mBuilder.setTitle(title);
            return this;
        }

        public Builder setTitle(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public Builder setIcon(int iconId) {
            mBuilder.setIcon(iconId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener l) {
            mBuilder.setItems(items, l);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
            mBuilder.setPositiveButton(text, l);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
            mBuilder.setNegativeButton(text, l);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) {
            mBuilder.setOnCancelListener(l);
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener l) {
            mBuilder.setOnKeyListener(l);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        public HtcAlertDialog create() {
            return new HtcAlertDialog(mBuilder.create());
        }

        public HtcAlertDialog show() {
            HtcAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
