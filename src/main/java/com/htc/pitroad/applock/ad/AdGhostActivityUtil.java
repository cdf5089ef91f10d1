/*
 * Provides an invisible helper activity that ties the AppInfoService binding to its lifecycle. It
 * binds on create and on resume, and each time it pushes its task to the background straight away.
 * On destroy it clears the static reference and unbinds.
 */
package com.htc.pitroad.applock.ad;

import android.app.Activity;
import android.os.Bundle;

import com.htc.pitroad.applock.util.AppLockLog;

public class AdGhostActivityUtil {
    private static AdGhostActivity activity = null;

    public static class AdGhostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = this;
            AppInfoServiceController.getInstance().bind(this);
            // Moving the whole task back keeps this activity from staying on screen after it
            // starts or resumes.
            moveTaskToBack(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            activity = this;
            // Binding again on every resume is harmless, because bind returns early while the
            // controller is already bound.
            AppInfoServiceController.getInstance().bind(this);
            moveTaskToBack(true);
            AppLockLog.logWarning("[AG] on resume");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            AppLockLog.logWarning("[AG] on destroy");
            // The static reference is cleared before unbinding so that a destroyed activity is not
            // kept reachable.
            activity = null;
            AppInfoServiceController.getInstance().unbind(this);
        }
    }
}
