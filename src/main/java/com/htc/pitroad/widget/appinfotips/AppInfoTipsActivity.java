/*
 * Shows a permission tips screen and sends the user to the settings page chosen by the app-info
 * service. onCreate reads from the intent extras the activity to return to and a flag for going
 * straight to settings. On Continue, or on resume when the flag is set, it binds the service. On
 * connection it asks the service for its notify mode, opens accessibility or usage-access settings
 * to match, then registers a callback. When that callback reports a scan start, the stored
 * activity is launched and this one finishes. A second resume, a system-dialog close broadcast, or
 * repeated failure to open usage-access settings also finishes it, and onDestroy undoes the
 * binding and the receiver.
 */
package com.htc.pitroad.widget.appinfotips;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.services.AppInfoIntegrateCallback;
import com.htc.pitroad.appminer.services.AppInfoService2;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingbackground.AmazingBackground;
import com.htc.pitroad.widget.amazingbackground.LandingPageTransition;

public class AppInfoTipsActivity extends Activity implements
		ServiceConnection, View.OnClickListener {
	/**
	 * Non-null only between a connection to the expected service class and its disconnect or
	 * unbind.
	 */
	private com.htc.pitroad.appminer.services.AppInfoService2 appInfoService = null;
	private RelativeLayout container;
	private AmazingBackground amazingBackground;
	private Button continueButton;
	private String callbackClassName;
	/**
	 * Failed attempts to open usage-access settings so far. It is reset to 0 once the retries run
	 * out.
	 */
	private int retryCount = 0;
	/**
	 * Marks that the first resume has happened. Any later resume finishes the activity.
	 */
	private boolean resumed = false;
	private boolean directToSettings = false;
	/**
	 * Records that bindService was requested, so unbind happens even when no connection arrived.
	 */
	private boolean bound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the action bar and
		// views are built with it.
		setTheme(R.style.AppTheme_ActionBar);
		super.onCreate(savedInstanceState);
		// Turns off the window transition. The background transition started in initViews plays
		// instead.
		overridePendingTransition(0, 0);
		ActionBarUtil.createActionBar((Activity) this, false, true);
		setContentView(R.layout.activity_app_info_tips);
		setTitle(getString(R.string.appinfotips_title));
		initViews();
		Intent intent = this.getIntent();
		// Both extras are required: a missing bundle or flag fails on the Boolean unboxing, and a
		// missing class fails inside setCallbackClass.
		Class<?> callbackType = (Class<?>) intent
				.getExtras().get("appinfotips_cbactivity");
		directToSettings = ((Boolean) intent.getExtras().get(
				"appinfotips_directtosettings"));
		LogUtil.logDebug("AppInfoTipsActivity", "[GetExtra] DirectToSettings: "
				+ directToSettings);
		setCallbackClass(callbackType);

		registerCloseReceiver(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume only records itself. A later one, such as coming back from the settings
		// screen, finishes the activity.
		if (resumed) {
			this.finish();
		}
		resumed = true;
		// With the flag set, binding starts right away instead of waiting for the Continue button.
		if (directToSettings) {
			bindAppInfoService(this);
		}
	}

	@Override
	protected void onDestroy() {
		unbindAppInfoService(this);
		unregisterCloseReceiver(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnContinue:
			bindAppInfoService(this);
			break;
		}
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		LogUtil.logDebug("AppInfoTipsActivity", "[onServiceConnected] ComponentName:"
				+ className);
		// Connections for any other component are ignored.
		if (className
				.getClassName()
				.equals("com.htc.pitroad.appminer.services.AppInfoService")) {
			appInfoService = AppInfoService2.AppInfoServiceStub
					.asInterface(service);
			try {
				// If getNotifyMode throws, the callback is not registered and nothing more happens for
				// this connection.
				openPermissionSettings();
				appInfoService.registerAppInfoCallBack(appInfoListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		LogUtil.logDebug("AppInfoTipsActivity",
				"[onServiceDisconnected] Service has unexpectedly disconnected. ComponentName:"
						+ className);
		// Only the interface reference is cleared. bound stays true, so onDestroy still unbinds.
		if (className
				.getClassName()
				.equals("com.htc.pitroad.appminer.services.AppInfoService")) {
			appInfoService = null;
		}

	}

	private void initViews() {
		continueButton = (Button) this.findViewById(R.id.btnContinue);
		continueButton.setOnClickListener(this);
		container = (RelativeLayout) this
				.findViewById(R.id.appinfo_tips_container);
		amazingBackground = (AmazingBackground) this
				.findViewById(R.id.appinfo_tips_amazing_background);

		LandingPageTransition.animateFromLandingPage(this, amazingBackground,
				container, null);
	}

	private void openAccessibilitySettings() {
		Intent intent;
		intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		// NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void openUsageAccessSettings() {
		Intent intent;
		try {
			intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		} catch (Exception e) {
			LogUtil.logDebug("AppInfoTipsActivity", "[Retry]: " + retryCount);
			e.printStackTrace();
			if (retryCount < 3) {
				retryCount++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				openUsageAccessSettings();
			} else {
				retryCount = 0;
				try {
					BiBuilders.EventBuilder builder = new BiBuilders.EventBuilder()
							.setPageName(EventCatalog.PermissionEvents.SOURCE)
							.setAction(EventCatalog.PermissionEvents.GOTO_SETTINGS_PERMISSION_RETRY_FAILED)
							.setCategoryType(EventCatalog.PermissionEvents.USER_PERMISSION);
					BiLogger.getInstance(getApplicationContext()).sendEvent(builder);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				this.finish();
			}

		}
	}

	private void openPermissionSettings() throws RemoteException {
		int permission = appInfoService.getNotifyMode();
		// Mode 0 opens accessibility settings and 1 opens usage access. Any other value opens
		// nothing.
		switch (permission) {
		case 0:
			openAccessibilitySettings();
			break;
		case 1:
			openUsageAccessSettings();
			break;
		}
	}

	private synchronized void bindAppInfoService(Context applicationContext) {
		if (applicationContext == null) {
			LogUtil.logDebug("AppInfoTipsActivity",
					"[bindAppInfoService] Get null application context!!");
			return;
		}

		// A bind is requested only while no service interface is held. The action names the AIDL
		// interface class.
		if (appInfoService == null) {
			Intent i = new Intent();
			i.setClassName(applicationContext,
					"com.htc.pitroad.appminer.services.AppInfoService");
			i.setAction(AppInfoService2.class.getName());
			applicationContext.bindService(i, this,
					BIND_AUTO_CREATE);
			bound = true;
		}

	}

	private synchronized void unbindAppInfoService(Context applicationContext) {
		if (applicationContext == null) {
			LogUtil.logDebug("AppInfoTipsActivity",
					"[unBindAppInfoService] Get null application!!");
			return;
		}

		// The callback is unregistered while the binder is still held. The binding is released
		// whenever a bind was requested, even if no connection is held.
		if (appInfoService != null) { // appInfo is connected
			try {
				appInfoService.unRegisterAppInfoCallBack(appInfoListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			appInfoService = null;
		}
		if (bound) {
			applicationContext.unbindService(this);
			bound = false;
		}
	}

	/**
	 * Only the class name is kept, so clazz must be non-null.
	 */
	public void setCallbackClass(Class<?> clazz) {
		callbackClassName = clazz.getName();
	}

	/**
	 * Starts the stored activity as a new task with CLEAR_TOP and the action
	 * "user_enable_permission". This activity finishes even when no name is stored.
	 */
	private void launchCallback() {
		if (callbackClassName != null) {
			ComponentName cn = new ComponentName(this, callbackClassName);
			Intent intent = new Intent();
			intent.setAction("user_enable_permission");
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		}
		this.finish();
	}

	/**
	 * Finishes the activity when ACTION_CLOSE_SYSTEM_DIALOGS arrives, a broadcast the system sends
	 * when dismissing dialogs, for example on the Home key.
	 */
	class CloseDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				AppInfoTipsActivity.this.finish();
			}
		}
	}

	private CloseDialogReceiver closeDialogReceiver;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private void registerCloseReceiver(Context context) {
		closeDialogReceiver = new CloseDialogReceiver();
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.registerReceiver(closeDialogReceiver, iFilter);
	}

	private void unregisterCloseReceiver(Context context) {
		if (closeDialogReceiver != null) {
			try {
				context.unregisterReceiver(closeDialogReceiver);
			} catch (IllegalArgumentException e) {
				LogUtil.logDebug("AppInfoTipsActivity",
						"[unregisterHomeKeyReceiver] not registered");
			}
		}
	}

	/**
	 * Callback handed to the service. Only onScanStart acts: it launches the stored activity and
	 * finishes this one, while the other events are ignored.
	 */
	private com.htc.pitroad.appminer.services.AppInfoIntegrateCallback.CallbackStub appInfoListener = new AppInfoIntegrateCallback.CallbackStub() {

		@Override
		public void onAppInfoUpdate(AppInformation container) {
		}

		@Override
		public void onScanStart() {
			LogUtil.logDebug("AppInfoTipsActivity",
					"[onAppInfoServiceConnected]");
			launchCallback();

		}

		@Override
		public void onScanEnd() {

		}

		@Override
		public void onProgress(int value) {

		}

		@Override
		public void onError(int value) {

		}
	};

}
