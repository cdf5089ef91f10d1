// Stand-in, under the shortened name the app calls, for HTC common controls' action-mode
// listener of a dialog (see com.htc.lib1.cc.widget.h).
package com.htc.lib1.cc.app;

import android.view.ActionMode;

public interface c {
    /** Called when an action mode has started in the dialog. */
    void a(ActionMode mode);
}
