// Stand-in, under the shortened name the app calls, for HTC common controls' alert dialog: an
// android.app.AlertDialog that also reports the action modes started in it. h.a_2 is its builder.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.View;

import com.htc.lib1.cc.app.c;

public class h extends AlertDialog {

    private c actionModeListener;

    protected h(Context context) {
        super(context);
    }

    /** Sets the listener told of each action mode that starts in this dialog. */
    public void a(c listener) {
        actionModeListener = listener;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        if (actionModeListener != null) {
            actionModeListener.a(mode);
        }
    }

    /** Builds an h. */
    public static class a_2 {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Whether back and outside touches cancel the dialog. */
        public a_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Title from a string resource. */
        public a_2 a(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** Title. */
        public a_2 a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Message from a string resource. */
        public a_2 b(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        /** Content view, shown below the title. */
        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** Positive button. */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /** Listener told when the dialog is cancelled. */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public h a() {
            h dialog = new h(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }

        /** Creates the dialog and shows it. */
        public h b() {
            h dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
