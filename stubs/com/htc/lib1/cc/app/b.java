// Stand-in, under the shortened name the app calls, for HTC common controls' progress dialog:
// an android.app.ProgressDialog with a spinner and a message.
package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class b extends ProgressDialog {

    public b(Context context) {
        super(context);
    }

    /** Sets the message shown beside the spinner. */
    public void a(String message) {
        setMessage(message);
    }
}
