/*
 * Handler for the APP_FOREGROUND_CHANGED broadcast: it reads the package from the app_launch_pkg
 * extra, asks AppOptStore whether this is its first launch since optimization, and only then shows
 * a short toast.
 */
package com.htc.pitroad.optfgapp.receivers;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.optfgapp.store.AppOptStore;

/**
 * Shows a toast the first time an optimized game comes to the foreground.
 * 
 * @see ReceiverOFA
 */
public class ForegroundAppReceiver extends ReceiverOFA {

	protected void handleAction(Context context, Intent intent) {
		
		// Repeats the dispatcher's matches test so a direct call with another action does nothing.
		if(matches(intent)) {
			String packageName = intent.getStringExtra("app_launch_pkg");
			boolean isFirstLaunched = AppOptStore
					.isFirstLaunchedAfterOptimized(context.getApplicationContext(),packageName);
			logger.logDebug(tag,
					"[onActionReceived] ACTION_APP_FOREGROUND_CHANGED pkgName = "
							+ packageName + ", First time launched = "
							+ isFirstLaunched);
			// Later launches of the same app only log.
			if (isFirstLaunched) {
				String text = context
						.getString(R.string.optimize_foreground_apps_boost_is_optimizing_the_game);
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected boolean matches(Intent intent) {
		return "com.htc.pitroad.optfgapp.APP_FOREGROUND_CHANGED".equals(intent.getAction());
	};
}
