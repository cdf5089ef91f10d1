/*
 * Runs a junk-scan screen: once storage permission is in place, it plays an entrance animation
 * and, when that ends, starts three scanners whose callbacks feed progress and sizes into a
 * scanning panel. The done flags, size fields and progress fields are shared by all scanner
 * callbacks, and whichever scan reports last triggers showCleanableResult, which makes the grouped
 * list selectable and shows each group's share of the total. The clean button asks the scanners to
 * remove what is selected, then plays a clean animation that ends by opening ResultActivity. The
 * leaving flag and cancelAnimations keep pending animation callbacks from starting scans or
 * screens after a back press or destroy.
 */
package com.htc.pitroad.clean.junkfiles.ui;

import android.Manifest;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.events.catalog.NotificationEvents;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.boost.model.ProcessWeight;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.process.RamSizeUtil;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.clean.JunkCategory;
import com.htc.pitroad.clean.JunkInfo;
import com.htc.pitroad.clean.junkfiles.data.CacheDataManager;
import com.htc.pitroad.clean.junkfiles.data.CacheItem;
import com.htc.pitroad.clean.junkfiles.data.FileDataManager;
import com.htc.pitroad.clean.junkfiles.data.FileWrapper;
import com.htc.pitroad.clean.junkfiles.data.JunkGroup;
import com.htc.pitroad.clean.junkfiles.data.JunkGroups;
import com.htc.pitroad.clean.junkfiles.data.JunkItem;
import com.htc.pitroad.clean.junkfiles.data.MemoryDataManager;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.result.ads.AdHelper;
import com.htc.pitroad.result.activity.ResultActivity;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.interpolator.QuartOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.IndexedLayoutAnimationController;
import com.htc.pitroad.widget.circlebutton.CircleButton;
import com.htc.pitroad.widget.parallaxlistview.CustomRelativeWrapper;
import com.htc.pitroad.widget.parallaxlistview.ParallaxExpandableListView;
import com.htc.pitroad.widget.scanningpanel.ArcRectPanel;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JunkFilesListActivity extends Activity
    implements TrackerProvider, CacheDataManager.ScanListener, CacheDataManager.SizeCallback,
    FileDataManager.ScanListener, MemoryDataManager.MemoryScanListener, JunkFileExpandableAdapter.ChangeListener
{

	private static final String TAG = "JunkListActivity";
	/**
	 * Requested together under request code 1001, and onRequestPermissionsResult checks each
	 * entry.
	 */
	private static String[] STORAGE_PERMISSIONS = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"
	};
	/**
	 * Package name of the cache or junk row last tapped. onResume refreshes that item once and
	 * then sets this back to null, so null means nothing is waiting.
	 */
	private String pendingCleanPath = null;
	/**
	 * Sampled in onCreate before the request. If it is false there and the rationale check is
	 * still false after a denial, the result handler shows a dialog that leads to the app's
	 * settings page. Any other denial just finishes.
	 */
	private boolean needsPermissionRationale = false;
	/**
	 * Kept in a field so onDestroy can dismiss it if it is still showing.
	 */
	private AlertDialog permissionDialog;
	/**
	 * When this extra is true in the launch intent, onBackPressed finishes without starting
	 * LandingPageActivity.
	 */
	public static String EXTRA_DISMISS_DIRECTLY = "extra_dismiss_directly";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.logInfo(TAG, "onCreate");
		super.onCreate(savedInstanceState);
        // && binds tighter than ||. On API O and up, a missing AppInfoNotifier permission always
        // redirects. On N and N_MR1 it redirects only when ads are not allowed. After the redirect
        // the activity finishes with no views or scanners, which is why later lifecycle methods
        // null-check them.
        boolean isAllowedad = AppLockUtils.isAdAllowed();
        if ((!isAllowedad && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            !AppInfoNotifier.getInstance().hasPermission(getApplicationContext())) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !AppInfoNotifier.getInstance().hasPermission(getApplicationContext())) {
            AppInfoNotifier.getInstance().launchAppInfoTipsFromLanding(this, JunkFilesListActivity.class, true);
            finish();
        } else {
            // Read before the background thread below resets the badge to 0, so this still holds
            // the count the user saw.
            int unreadCount =
                    BadgeHelper.getBadgeCount(JunkFilesListActivity.this, BadgeType.JUNK);
            Intent intent = getIntent();
            // Launch source is chosen by priority: AI client flag first, then a notification with
            // a reason, then a nonzero badge. A notification whose reason matches neither action
            // leaves mBiNotifyLabel null, so no launched event is sent.
            if (intent.getBooleanExtra("from_ai_client", false)) {
                mBiNotifyLabel = EventCatalog.JunkEvents.LOW_STORAGE;
                mBiLaunchNotifyLabel = NotificationEvents.NotifyEvents.AI_CLIENT;
                LogUtil.logInfo(TAG, "onCreate from aic mBiLaunchNotifyLabel=[" + mBiLaunchNotifyLabel.getValue() + "]");
            } else if (intent.getBooleanExtra("From_Notification", false)) {
                String tmpReason = intent.getStringExtra("Reason");
                if ("com.htc.pitroad.intent.action.CHECK_JUNK_FILES".equals(tmpReason)) {
                    mBiNotifyLabel = EventCatalog.JunkEvents.JUNK;
                } else if ("com.htc.pitroad.intent.action.CHECK_INSUFFICIENT_STORAGE"
                        .equals(tmpReason)) {
                    mBiNotifyLabel = EventCatalog.JunkEvents.LOW_STORAGE;
                }
                mBiLaunchNotifyLabel = NotificationEvents.NotifyEvents.NOTIFICATION;
            } else if (unreadCount != 0) {
                mBiNotifyLabel = EventCatalog.JunkEvents.JUNK;
                mBiLaunchNotifyLabel = NotificationEvents.NotifyEvents.UNREAD_COUNT;
            }
            if (mBiLaunchNotifyLabel != null && mBiNotifyLabel != null) {
                CommonUtil.sendNotifyBI(this, mBiNotifyLabel, NotificationEvents.NotifyEvents.NOTIFY_LAUNCHED, mBiLaunchNotifyLabel);
            }
            // Derived from the unread badge. It tints the panel and buttons in initViews and is
            // passed on to LandingPageActivity and ResultActivity.
            showPromoteDialog = unreadCount != 0;
            // Off the main thread: clears the junk badge and, for badge launches, bumps the
            // ignored count capped at 3 (for example 2 becomes 3, and 3 stays 3). The clean button
            // resets the count to 0.
            new Thread() {
                @Override
                public void run() {
                    Context context = getApplicationContext();
                    BadgeHelper.setBadgeCount(context, BadgeType.JUNK, 0);
                    if (showPromoteDialog) {
                        int ignore = BadgeHelper.getIntValue(context, "junk_ignored_count", 0);
                        BadgeHelper.setIntValue(context, "junk_ignored_count", Math.min(3, ignore + 1));
                    }
                }
            }.start();
            ActionBarUtil.createThemeContext(this);
            // Zero resources turn off the window transition for this launch.
            overridePendingTransition(0, 0);
            setContentView(R.layout.junkfiles_activity);
            pendingCleanPath = null;
            // The action bar's primary text view. setHeaderText writes here to switch between the
            // screen title and the selector title.
            headerText = (TextView) ActionBarUtil.createActionBar(this, true, true).getContainer()
                            .findViewById(R.id.primary);
            // All three scanners exist before the permission check returns early, so onDestroy and
            // onBackPressed can cancel them even when initViews has not yet run.
            apkScanner = new MemoryDataManager();
            cacheScanner = new CacheDataManager(getApplicationContext());
            memoryScanner = new FileDataManager();
            // check storage permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                needsPermissionRationale =
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(STORAGE_PERMISSIONS, 1001);
                    return;
                }
            }
            AdHelper.getInstance().initAd(getApplicationContext(), AdHelper.AdPlacement.Clean);
            initViews();
        }
	}

    /**
     * Rather than updating in place, the new intent is started and this instance finishes, so the
     * new launch goes through onCreate from the start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the list, adapter, panel views and buttons. It runs only once storage permission is
     * granted. The list stays disabled and the adapter unselectable until showCleanableResult, and
     * the final animateEntrance call is what starts the scans.
     */
    private void initViews() {
		junkListView = (ParallaxExpandableListView) findViewById(R.id.junks_listview);
		junkAdapter =
				new JunkFileExpandableAdapter(this, junkListView, this,
						cacheScanner, memoryScanner, apkScanner);
		junkAdapter.setSelectable(false);
		junkListView.setAdapter(junkAdapter);
		junkListView.setEnabled(false);
		// Expansion is toggled by hand, without animation (false). Returning true consumes the
		// click so the default toggle does not run as well.
		junkListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				if (junkListView.isGroupExpanded(groupPosition)) {
					junkListView.collapseGroup(groupPosition);
				} else {
					junkListView.expandGroup(groupPosition, false);
				}
				return true;
			}
		});
		// Dispatches on the row view's tag. Cache and junk items open app settings and record
		// pendingCleanPath for onResume. A directory FileWrapper opens the selector, and a plain
		// file shows the detail dialog. Any other tag is consumed with no action.
		junkListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				Object object = v.getTag();
				if (object instanceof CacheItem) {
					CacheItem item = (CacheItem) object;
					pendingCleanPath = item.packageName;
					CleanUtils.openAppSettings(JunkFilesListActivity.this, pendingCleanPath,
							true);
					return true;
				} else if (object instanceof JunkItem) {
					JunkItem item = (JunkItem) object;
					pendingCleanPath = item.packageName;
					CleanUtils.openAppSettings(JunkFilesListActivity.this, pendingCleanPath,
							true);
					return true;
				} else if (object instanceof FileWrapper) {
					FileWrapper fileWrapper = (FileWrapper) object;
					if (fileWrapper.isDirectory()) {
						showSelector(fileWrapper);
					} else {
						showDetailDialog(fileWrapper);
					}
				}
				return true;
			}
		});
		parallaxWrapper = (CustomRelativeWrapper) findViewById(R.id.relativeWrapper);
		junkListView.setParallaxView(parallaxWrapper);

		progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		scanningPanel = (ArcRectPanel) parallaxWrapper.findViewById(R.id.scanningPanel);
		updateProgressDisplay(0L);
		scanningPanel.setBottomText(getString(R.string.junkfiles_scanning));
		scanningPanel.setProgress(0);
		apkPercentText = (TextView) parallaxWrapper.findViewById(R.id.textAPKPercent);
		cachePercentText = (TextView) parallaxWrapper.findViewById(R.id.textCachePercent);
		tempPercentText = (TextView) parallaxWrapper.findViewById(R.id.textTempPercent);
		memoryPercentText = (TextView) parallaxWrapper.findViewById(R.id.textMemoryPercent);
		apkSizeText = (TextView) parallaxWrapper.findViewById(R.id.textAPKSize);
		cacheSizeText = (TextView) parallaxWrapper.findViewById(R.id.textCacheSize);
		tempSizeText = (TextView) parallaxWrapper.findViewById(R.id.textTempSize);
		memorySizeText = (TextView) parallaxWrapper.findViewById(R.id.textMemorySize);
		// Fixed sizes apply only when the width is exactly 1440 px and the density is not 4.0. For
		// example, 1440 px at density 3.5 gets these sizes, while 1440 px at density 4.0 keeps the
		// layout's own sizes.
		if (getResources().getDisplayMetrics().widthPixels == 1440
				&& Float.compare(getResources().getDisplayMetrics().density, 4.0F) != 0) {
			CleanUtils.setViewSize(apkPercentText, 300, 100);
			CleanUtils.setViewSize(cachePercentText, 300, 100);
			CleanUtils.setViewSize(tempPercentText, 300, 100);
			CleanUtils.setViewSize(memoryPercentText, 300, 100);
			CleanUtils.setViewSize(apkSizeText, 300, 180);
			CleanUtils.setViewSize(cacheSizeText, 300, 180);
			CleanUtils.setViewSize(tempSizeText, 300, 180);
			CleanUtils.setViewSize(memorySizeText, 300, 180);
		}
		scanningBackground = (ImageView) parallaxWrapper.findViewById(R.id.imgScanningBG);

		stopButton = (CircleButton) findViewById(R.id.BtnStop);
		// Each scanner is null-checked and asked to stop, and an accumulated stop-scanning BI
		// event with add_value_flag 1 is saved.
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.logInfo(TAG, "BtnStop pressed!");
				if (apkScanner != null) {
					apkScanner.stop();
				}
				if (cacheScanner != null) {
					cacheScanner.stop();
				}
				if (memoryScanner != null) {
					memoryScanner.stop();
				}
				BiBuilders.PrdAccumEventBuilder prdAccumEventBuilder =
						((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder().setPrdCategory(
								EventCatalog.JunkEvents.JUNK).setAction(
								EventCatalog.JunkEvents.STOP_SCANNING))
								.setValueFlag("add_value_flag", 1L);
				BiLogger.getInstance(getApplicationContext()).saveAccumEvent(prdAccumEventBuilder);
			}
		});
		cleanButton = (CircleButton) findViewById(R.id.BtnClean);
		// The cleanClicked guard limits this to one run per instance, since it is never reset. The
		// ignored count is reset, the removal calls go to the scanners, the clean time is stored,
		// and the list scrolls to the top before the clean animation plays.
		cleanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.logInfo(TAG, "BtnClean pressed!");
				if (!cleanClicked) {
					cleanClicked = true;
                    BadgeHelper.setIntValue(getApplicationContext(), "junk_ignored_count", 0);
					// The cache scanner cleans when it reports getCanDelete, or when group 0 in
					// JunkGroups is selected.
					if (cacheScanner.getCanDelete() || ((JunkGroup) JunkGroups.getGroups().get(0)).selected) {
						cacheScanner.clean(JunkFilesListActivity.this);
					}
					apkScanner.removeSelected(JunkFilesListActivity.this);
					memoryScanner.removeSelected(JunkFilesListActivity.this);
					BoostPrefs.putLong(getApplicationContext(),
							"boost_last_clean_time", System.currentTimeMillis());
					BoostPrefs.setTmpKilledApps(getApplicationContext(), "");
					scrollToTopAndClean();
                    // An executed event is sent only when onCreate found both a launch source and
                    // a notify label.
                    if (mBiLaunchNotifyLabel != null && mBiNotifyLabel != null) {
                        CommonUtil.sendNotifyBI(getApplicationContext(), mBiNotifyLabel, NotificationEvents.NotifyEvents.NOTIFY_EXECUTED, mBiLaunchNotifyLabel);
                    }
				}
			}
		});
		// The progress parts are zeroed here so computeProgress starts from 0 for this scan.
		JunkGroups.loadGroups(this);
		mProgressMemory = 0;
		mProgressCache = 0;
		mProgressFiles = 0;
        // Badge launches use the notify color on the panel and both buttons.
        if (showPromoteDialog){
            scanningPanel.setFillColor(ContextCompat.getColor(this, R.color.widget_scanning_panel_notify_color));
            cleanButton.setCircleColor(ContextCompat.getColor(this, R.color.widget_scanning_panel_notify_color));
            stopButton.setCircleColor(ContextCompat.getColor(this, R.color.widget_scanning_panel_notify_color));
        }
		// Scans start from the end of this entrance, so all listeners and views must be set up
		// before it.
		animateEntrance();
		// Looked up last. It is used only from clicks, back presses and menu calls, which come
		// after initViews.
		selectorView = (JunkFileSelectorView) findViewById(R.id.junk_selector);
	}

	@Override
    public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults) {
		LogUtil.logInfo(TAG, "onRequestPermissionsResult");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The loop stops at the first permission not granted. Empty arrays leave result true, so
		// initViews runs.
		if (1001 == requestCode) {
			boolean result = true;
			int i = 0;
			for (int len = permissions.length; i < len; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					LogUtil.logWarning(TAG, "PermissionsResult not granted: " +
							permissions[i]);
					result = false;
					break;
				}
			}
			if (result) {
				initViews();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					!needsPermissionRationale &&
					!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Non-cancelable dialog. The positive button opens this package's application
				// details settings in a new task and finishes. The negative button only finishes.
				permissionDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.junkfiles_no_permission_dialog_message))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.junkfiles_no_permission_dialog_setting),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent();
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.parse("package:" +
												getApplicationContext().getPackageName());
										intent.setData(uri);
										startActivity(intent);
										finish();
										LogUtil.logDebug(TAG, "finish activity " + this);
									}
								})
						.setNegativeButton(getString(R.string.junkfiles_no_permission_dialog_close),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
										LogUtil.logDebug(TAG, "finish activity " + this);
									}
								}).create();
				// The dialog is shown only while the activity is neither finishing nor destroyed.
				// The return then skips the final debug log.
				if (!isFinishing() && !isDestroyed()) {
					permissionDialog.show();
				} else {
					LogUtil.logDebug(TAG, "activity is about to finish");
				}
				return;
			} else {
				// Any denial where the rationale can still be shown closes the screen.
				finish();
				LogUtil.logDebug(TAG, "finish activity " + this);
			}
			LogUtil.logDebug(TAG, "finish GrantPermission");

		}
	}

	/**
	 * Handle the back key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to onBackPressed and consumed. Every other key goes to the default
		// handling.
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.logInfo(TAG, "onKeyDown KEYCODE_BACK");
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		LogUtil.logInfo(TAG, "onBackPressed");
		// An open selector takes the first back press and only closes, discarding unapplied
		// checks. A second back press leaves the screen.
		if (selectorView != null && selectorView.getVisibility() == View.VISIBLE) {
			hideSelector();
		} else {
			if (apkScanner != null) {
				apkScanner.cancel();
			}
			if (cacheScanner != null) {
				cacheScanner.cancel();
			}
			if (memoryScanner != null) {
				memoryScanner.cancel();
			}
			AdHelper.getInstance().clearAd();
			// leaving must be set before cancelAnimations. ValueAnimator.cancel also calls
			// onAnimationEnd, which would otherwise start the scans or open ResultActivity.
			leaving = true;
			cancelAnimations();
			BiBuilders.PrdAccumEventBuilder prdAccumEventBuilder =
					((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
							.setPrdCategory(EventCatalog.JunkEvents.JUNK)
							.setAction(EventCatalog.JunkEvents.CANCEL_SCANNING))
							.setValueFlag("add_value_flag", 1L);
			BiLogger.getInstance(getApplicationContext()).saveAccumEvent(prdAccumEventBuilder);
			// Landing is skipped for AI-client launches and when EXTRA_DISMISS_DIRECTLY is set.
			// Otherwise LandingPageActivity is brought back with CLEAR_TOP and told the result
			// came from junk cleaning.
			if (!getIntent().getBooleanExtra("from_ai_client", false) &&
                !getIntent().getBooleanExtra(EXTRA_DISMISS_DIRECTLY, false)) {
				Intent intent = new Intent(this, LandingPageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction("com.htc.pitroad.landingpage.ACTION_BACKG_TO_LANDINGPAGE");
				intent.putExtra("extra_result_from", "from_clear_junk");
                intent.putExtra("extra_show_promote_dialog", showPromoteDialog);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public void onResume() {
		LogUtil.logInfo(TAG, "onResume");
		super.onResume();
		// After returning from an app's settings page, that package's cache entry is rescanned.
		// This activity is passed as the SizeCallback, so onSizeChanged updates the totals.
		// Clearing the path stops a second refresh on the next resume.
		if (null != pendingCleanPath) {
			cacheScanner.refreshItem(this, pendingCleanPath, this);
			pendingCleanPath = null;
		}
	}

	@Override
	public void onDestroy() {
		LogUtil.logInfo(TAG, "onDestroy");
		// The dialog is dismissed before super.onDestroy so it does not outlive the window.
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}
		super.onDestroy();
		// Same order as onBackPressed: leaving comes first so cancelled animators that fire
		// onAnimationEnd start nothing. Scanners are null-checked because onCreate may have
		// finished before reaching initViews.
		leaving = true;
		cancelAnimations();
		if (apkScanner != null) {
			apkScanner.cancel();
		}
		if (cacheScanner != null) {
			cacheScanner.cancel();
		}
		if (memoryScanner != null) {
			memoryScanner.cancel();
		}
	}

	/**
	 * Adapter selection changes need no work in this activity.
	 */
	@Override
	public void onSelectionChanged() {
	}

	/**
	 * Each per-type size slot is cleared so totals from a previous scan do not add up.
	 */
	@Override
	public void onScanStart2() {
		LogUtil.logInfo(TAG, "onFileScanStart");
		for (int type = 0; type < mSizeByType.length; type++) {
			mSizeByType[type] = 0L;
		}
		fileScanDone = false;
	}

	@Override
	public void onProgress(JunkCategory junkCategory) {
		LogUtil.logDebug(TAG, "onFileScanProgress scannedDirCount:" +
				junkCategory.fileCount + ",totalDirCount:" + junkCategory.selectedCount);
		// Integer share of scanned items, for example 30 of 120 gives 25. It counts for 10 of the
		// 100 panel points in computeProgress.
		mProgressFiles = junkCategory.fileCount * 100 / junkCategory.selectedCount;
		int progress = computeProgress();
		scanningPanel.setProgress(progress);
		// Slots are indexed by GroupType ordinal. getTotalSize sums every slot.
		mSizeByType[junkCategory.type.ordinal()] = junkCategory.size;
		updateProgressDisplay(getTotalSize());
	}

	@Override
	public void onScanFinished2(long size) {
		LogUtil.logInfo(TAG, "onFileScanFinish total size = " + size);
		// At finish, the progress sizes are replaced with memoryScanner's final per-type totals.
		// The three-flag check means whichever scan finishes last calls showCleanableResult, once.
		for (JunkCategory.GroupType groupType : JunkCategory.GroupType.values()) {
			mSizeByType[groupType.ordinal()] =
					memoryScanner.getTotalSize(groupType);
		}
		updateProgressDisplay(getTotalSize());
		fileScanDone = true;
		if (cacheScanDone && fileScanDone && memoryScanDone) {
			showCleanableResult();
		}

	}

	@Override
	public void onScanStart3() {
		LogUtil.logInfo(TAG, "onCacheScanStart");
		// Resetting cacheSize and the flag keeps a stale cache total from counting toward
		// getTotalSize.
		cacheSize = 0L;
		cacheScanDone = false;
	}

	@Override
	public void onProgress(JunkInfo junkInfo) {
		LogUtil.logDebug(TAG, "onCacheScanProgress scannedAppCount:" +
				junkInfo.dirCount + ",totalAppCount:" + junkInfo.errorCount);
		// Share computed from dirCount over errorCount, for example 7 and 20 give 35. It weighs 70
		// of the 100 panel points.
		mProgressCache = junkInfo.dirCount * 100 / junkInfo.errorCount;
		int progress = computeProgress();
		scanningPanel.setProgress(progress);
		cacheSize = junkInfo.size;
		updateProgressDisplay(getTotalSize());
	}

	@Override
	public void onTotalSize(long size) {
		LogUtil.logInfo(TAG, "onCacheScanFinish total size = " + size);
		// The final cache total replaces the running value before the done flag is set and the
		// three-flag check runs.
		cacheSize = size;
		updateProgressDisplay(getTotalSize());
		cacheScanDone = true;
		if (cacheScanDone && fileScanDone && memoryScanDone) {
			showCleanableResult();
		}
	}

	@Override
	public void onSizeChanged(long size) {
		// Arrives after a refreshItem call from onResume. It updates the panel total and redraws
		// the list so the refreshed entry's size shows.
		cacheSize = size;
		updateProgressDisplay(getTotalSize());
		junkAdapter.notifyDataSetChanged();
	}

	/**
	 * Disables the list so no selection changes during the clean. If the list is already at the
	 * top (first position 0 with its top at 0), the animation plays at once. Otherwise it plays
	 * 150 ms after scrolling settles at position 0, and not if the screen is being left meanwhile.
	 */
	private void scrollToTopAndClean() {
		junkListView.setEnabled(false);
		if (junkListView.getFirstVisiblePosition() == 0 &&
				junkListView.getChildAt(0).getTop() == 0) {
			playCleanAnimation();
		} else {
			junkListView.smoothScrollToPosition(0);
			junkListView.setParallaxScrollListener(new android.widget.AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
					switch (scrollState) {
						case android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							if (view.getFirstVisiblePosition() == 0) {
								// The parallax header is reset to its unscrolled state before the
								// animation measures and resizes it.
								parallaxWrapper.setTop(0);
								parallaxWrapper.setClipY(0);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!leaving) {
											playCleanAnimation();
										}
									}
								}, 150L);
							}
							break;
						case android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						case android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						default:
							break;
					}
				}

				@Override
				public void onScroll(android.widget.AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	private void playCleanAnimation() {
		// Both sizes are summed before JunkGroups.setGroupSelected runs below. They are the
		// released amounts passed to ResultActivity.
		final long releasedMemory = getSelectedAppSize();
		final long releasedStorage = getSelectedCacheSize();
		// Cleared so a scroll-delayed call still opens ResultActivity unless a back press or
		// destroy sets it again.
		leaving = false;
		junkListView.collapseGroup(3);
		junkListView.collapseGroup(2);
		junkListView.collapseGroup(1);
		junkListView.collapseGroup(0);
		JunkGroups.setGroupSelected(3, false);
		JunkGroups.setGroupSelected(2, false);
		JunkGroups.setGroupSelected(1, false);
		JunkGroups.setGroupSelected(0, false);
		junkAdapter.setSelectable(false);
		junkAdapter.notifyDataSetChanged();
		// The panel's shown number is parsed with the default locale so the countdown starts from
		// it. For example, "3.5" parses to 3.5, rounds to 4, and counts 4 to 0 over 650 ms. A
		// ParseException leaves 0.
		String scanningText = scanningPanel.getMainText();
		float value = 0.0F;
		if (scanningText != null && !scanningText.isEmpty()) {
			try {
				NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
				value = nf.parse(scanningText).floatValue();
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
		// Drives the panel's clean ring from 0 to 100 over 1200 ms. The listener is added after
		// start but still receives the frames.
		countAnimator = ValueAnimator.ofInt(0, 100);
		countAnimator.setDuration(1200L);
		countAnimator.setInterpolator(new QuartOutInterpolator());
		countAnimator.start();
		countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int intValue = (Integer) animation.getAnimatedValue();
				scanningPanel.setCleanProgress(intValue);
			}
		});
		percentAnimator = ValueAnimator.ofInt(Math.round(value), 0);
		percentAnimator.setDuration(650L);
		percentAnimator.start();
		percentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int intValue = (Integer) animation.getAnimatedValue();
				scanningPanel.setMainText(String.format("%d", intValue));
			}
		});
		// Its values are unused: it serves as a 900 ms timer whose end starts the second phase.
		// That phase fades the labels, slides the clean button below its own height plus 14 dp,
		// shrinks and cross-fades the panel, and grows the header.
		fadeAnimator = ValueAnimator.ofInt(0, 100);
		fadeAnimator.setDuration(900L);
		fadeAnimator.start();
		fadeAnimator.addListener(new android.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(android.animation.Animator animation) {
			}

			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				apkSizeText.animate().alpha(0.0F).setDuration(350).start();
				cacheSizeText.animate().alpha(0.0F).setDuration(350).start();
				tempSizeText.animate().alpha(0.0F).setDuration(350).start();
				memorySizeText.animate().alpha(0.0F).setDuration(350).start();
				apkPercentText.animate().alpha(0.0F).setDuration(350).start();
				cachePercentText.animate().alpha(0.0F).setDuration(350).start();
				tempPercentText.animate().alpha(0.0F).setDuration(350).start();
				memoryPercentText.animate().alpha(0.0F).setDuration(350).start();
				cleanButton.animate()
						.translationY(
								cleanButton.getHeight() +
										CleanUtils.dpToPx(getResources(), 14.0F))
						.setDuration(300L).start();
				// The panel and background shrink together from full size to a scale of 0.0278
				// over 530 ms.
				scaleAnimator = ValueAnimator.ofFloat(1.0F, 0.0278F);
				scaleAnimator.setDuration(530L);
				scaleAnimator.setInterpolator(new ExpoOutInterpolator());
				scaleAnimator.start();
				scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float floatValue = (Float) animation.getAnimatedValue();
						scanningPanel.setScaleX(floatValue);
						scanningPanel.setScaleY(floatValue);
						scanningBackground.setScaleX(floatValue);
						scanningBackground.setScaleY(floatValue);
					}
				});
				alphaAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
				alphaAnimator.setDuration(530L);
				alphaAnimator.start();
				alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float floatValue = (Float) animation.getAnimatedValue();
						// Cross-fade: the panel goes from opaque to clear while the background
						// goes from clear to opaque.
						scanningPanel.setAlpha(1.0F - floatValue);
						scanningBackground.setAlpha(floatValue);
					}
				});
				// The header grows from its own height to the list's height over 300 ms, and the
				// list is shifted by the same amount so it moves down with it. For example, 600 to
				// 1800: at 1200 the list moves down 600.
				final int height = parallaxWrapper.getHeight();
				heightAnimator = ValueAnimator.ofInt(height, junkListView.getHeight());
				heightAnimator.setDuration(300L);
				heightAnimator.start();
				heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int intValue = (Integer) animation.getAnimatedValue();
						ViewGroup.LayoutParams layoutParams = parallaxWrapper.getLayoutParams();
						layoutParams.height = intValue;
						parallaxWrapper.setLayoutParams(layoutParams);
						junkListView.setTranslationY(intValue - height);
					}
				});
				// Another value-less timer. After 430 ms it opens ResultActivity with the released
				// sizes, unless the screen is being left.
				finishAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
				finishAnimator.setDuration(430L);
				finishAnimator.start();
				finishAnimator.addListener(new android.animation.Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(android.animation.Animator animation) {
					}

					@Override
					public void onAnimationEnd(android.animation.Animator animation) {
						if (!leaving) {
							Intent intent = new Intent(JunkFilesListActivity.this,
									ResultActivity.class);
							intent.putExtra("extra_from", "from_clear_junk");
							intent.putExtra("extra_title", getTitle());
							intent.putExtra("extra_released_memory",
									releasedMemory);
							intent.putExtra("extra_released_storage",
									releasedStorage);
                            intent.putExtra("extra_show_promote_dialog", showPromoteDialog);
							startActivity(intent);
							finish();
						}
					}

					@Override
					public void onAnimationCancel(android.animation.Animator animation) {
					}

					@Override
					public void onAnimationRepeat(android.animation.Animator animation) {
					}
				});
			}

			@Override
			public void onAnimationCancel(android.animation.Animator animation) {
			}

			@Override
			public void onAnimationRepeat(android.animation.Animator animation) {
			}
		});
	}

	private void showCleanableResult() {
		// Group 3 is preselected only if apkScanner reports every item selected, while groups 0 to
		// 2 are always preselected. All groups open without animation and the list becomes
		// interactive.
		JunkGroups.setGroupSelected(3, apkScanner.isAllSelected());
		JunkGroups.setGroupSelected(2, true);
		JunkGroups.setGroupSelected(1, true);
		JunkGroups.setGroupSelected(0, true);
		junkListView.expandGroup(3, false);
		junkListView.expandGroup(2, false);
		junkListView.expandGroup(1, false);
		junkListView.expandGroup(0, false);
		junkListView.setEnabled(true);
		junkAdapter.setSelectable(true);
		junkAdapter.refreshData(true);
		// The stop button turns into the clean button. A ripple still running on the stop button
		// is restarted on the clean button from the same point.
		cleanButton.createChangeAnimator(stopButton).start();
		if (!stopButton.getRippleFinish()) {
			cleanButton.startRipple(stopButton.getRipplePoint());
		}
		long totalSize = getTotalSize();
		int perApkSize = 0;
		int perCacheSize = 0;
		int perTempSize = 0;
		int perMemSize = 0;
		// Each share is rounded up, and TEMP, LOG and AD count as one temp share. With a total of
		// 0, all shares stay 0. For example, total 1000 with apk 333, cache 333, temp 333 and
		// memory 1 gives 34, 34, 34 and 1, which is 103.
		if (totalSize > 0L) {
			perApkSize = (int)Math.ceil((double) (mSizeByType[JunkCategory.GroupType.APK.ordinal()] * 100L) / (double) totalSize);
			perCacheSize = (int)Math.ceil((double) (cacheSize * 100L) / (double) totalSize);
			perTempSize = (int)Math.ceil(
					(double) ((mSizeByType[JunkCategory.GroupType.TEMP.ordinal()] +
							mSizeByType[JunkCategory.GroupType.LOG.ordinal()] +
							mSizeByType[JunkCategory.GroupType.AD.ordinal()]) * 100L)
							/ (double) totalSize);
			perMemSize = (int)Math.ceil((double) (memorySize * 100L) / (double) totalSize);
			LogUtil.logInfo(TAG, "perApk = " + perApkSize + " perCache = " + perCacheSize +
					" perTemp = " + perTempSize + " perMemory = " + perMemSize);
			// The overshoot is taken back one point at a time in the order cache, apk, temp,
			// memory, never taking a share below 1. In the example, remain 3 gives 33, 33, 33 and
			// 1. When rounding leaves the sum under 100, nothing is changed.
			int iRemain = perApkSize + perCacheSize + perTempSize + perMemSize - 100;
			LogUtil.logInfo(TAG, "iRemain = " + iRemain);
			// take back the rounding overshoot so the shares add up to 100
			while (iRemain > 0) {
				if (iRemain > 0 && perCacheSize > 1) {
					perCacheSize--;
					iRemain--;
				}
				if (iRemain > 0 && perApkSize > 1) {
					perApkSize--;
					iRemain--;
				}
				if (iRemain > 0 && perTempSize > 1) {
					iRemain--;
					perTempSize--;
				}
				if (iRemain > 0 && perMemSize > 1) {
					iRemain--;
					perMemSize--;
				}
			}
		}
		scanningPanel.setBottomText(getString(R.string.junkfiles_cleanable));
		scanningPanel.animateProgress(perApkSize, perCacheSize, perTempSize, perMemSize);
		// The percent format takes fractions, so each share is divided by 100 first, for example
		// 33 becomes 0.33 and shows as 33% in the default locale.
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		apkPercentText.setText(percentFormat.format(perApkSize / 100.0F));
		cachePercentText.setText(percentFormat.format(perCacheSize / 100.0F));
		tempPercentText.setText(percentFormat.format(perTempSize / 100.0F));
		memoryPercentText.setText(percentFormat.format(perMemSize / 100.0F));
		// The top pair of labels (apk, cache) rises 25 dp and the bottom pair (temp, memory) rises
		// 35 dp over 500 ms.
		textAnimator = ValueAnimator.ofPropertyValuesHolder(
								PropertyValuesHolder.ofFloat("y1", 0.0F,
										CleanUtils.dpToPx(getResources(), -25.0F)),
								PropertyValuesHolder.ofFloat("y2", 0.0F,
										CleanUtils.dpToPx(getResources(), -35.0F)));
		textAnimator.setDuration(500L);
		textAnimator.setInterpolator(new ExpoOutInterpolator());
		textAnimator.start();
		textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
			public void onAnimationUpdate(ValueAnimator animation) {
							float y1 = (Float) animation.getAnimatedValue("y1");
							float y2 = (Float) animation.getAnimatedValue("y2");
							apkPercentText.setTranslationY(y1);
							cachePercentText.setTranslationY(y1);
							tempPercentText.setTranslationY(y2);
							memoryPercentText.setTranslationY(y2);
						}
					});
	}

	@Override
	public TrackerProvider.TrackerWrapper getWrapper() {
		// Logs whether the launch came from a notification. Each call returns a new wrapper with
		// the junk list's activity name.
		LogUtil.logInfo(TAG, "isLaunchedFromNotification = " +
				getIntent().getBooleanExtra("From_Notification", false));
		return new TrackerProvider.TrackerWrapper(
								ActivityNames.JunkFilesList.name);
	}

	/**
	 * Entrance: list rows slide up with a 0.1 stagger, the panel scales from 0.25 to 1 while the
	 * background fades out, and the size labels lose their top padding from 45 dp to 0. The scans
	 * start when the 1000 ms fade timer ends, unless the screen is being left.
	 */
	private void animateEntrance() {
		// Measuring with unspecified specs gives a height for the list's natural content. Each row
		// then starts that far below its place.
		junkListView.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
				View.MeasureSpec.makeMeasureSpec(0, 0));
		int height = junkListView.getMeasuredHeight();
		Animation animation = new TranslateAnimation(0.0F, 0.0F, height, 0.0F);
		animation.setInterpolator(new ExpoOutInterpolator());
		animation.setDuration(700L);
		IndexedLayoutAnimationController controller =
				new IndexedLayoutAnimationController(animation);
		controller.setDelay(0.1F);
		junkListView.setLayoutAnimation(controller);
		junkListView.startLayoutAnimation();
		// The scale, alpha and text animators set up here reuse the fields of the clean phase, so
		// cancelAnimations stops whichever phase is current.
		scanningPanel.slideTextOut();
		scaleAnimator = ValueAnimator.ofFloat(0.25F, 1.0F);
		scaleAnimator.setDuration(1000L);
		scaleAnimator.setInterpolator(new ExpoOutInterpolator());
		scaleAnimator.start();
		scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float floatValue = (Float) animation.getAnimatedValue();
				scanningPanel.setScaleX(floatValue);
				scanningPanel.setScaleY(floatValue);
				scanningBackground.setScaleX(floatValue);
				scanningBackground.setScaleY(floatValue);
			}
		});
		alphaAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
		alphaAnimator.setDuration(1000L);
		alphaAnimator.start();
		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float floatValue = (Float) animation.getAnimatedValue();
				scanningBackground.setAlpha(1.0F - floatValue);
			}
		});
		textAnimator =
				ValueAnimator.ofFloat(CleanUtils.dpToPx(getResources(), 45.0F), 0.0F);
		textAnimator.setDuration(1000L);
		textAnimator.setInterpolator(new ExpoOutInterpolator());
		textAnimator.start();
		textAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float floatValue = (Float) animation.getAnimatedValue();
				int y = Math.round(floatValue);
				apkSizeText.setPadding(0, y, 0, 0);
				cacheSizeText.setPadding(0, y, 0, 0);
				tempSizeText.setPadding(0, y, 0, 0);
				memorySizeText.setPadding(0, y, 0, 0);
			}
		});
		// Its values are unused: it serves as a 1000 ms timer whose end listener starts the scans.
		fadeAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
		fadeAnimator.setDuration(1000L);
		fadeAnimator.start();
		fadeAnimator
				.addListener(new android.animation.Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(android.animation.Animator animation) {
					}

					@Override
					public void onAnimationEnd(android.animation.Animator animation) {
						// All three scans start together, only after the entrance has finished,
						// and not when a back press or onDestroy cancelled it.
						if (!leaving) {
							apkScanner.scanAsync(JunkFilesListActivity.this,
									JunkFilesListActivity.this);
							cacheScanner.scan(JunkFilesListActivity.this,
									JunkFilesListActivity.this);
							memoryScanner.scanAsync(JunkFilesListActivity.this,
									JunkFilesListActivity.this);
						}
					}

					@Override
					public void onAnimationCancel(android.animation.Animator animation) {
					}

					@Override
					public void onAnimationRepeat(android.animation.Animator animation) {
					}
				});
	}

	/**
	 * Each animator that exists is cancelled, stripped of its listeners and set to null, so later
	 * calls skip it. The null checks matter because only one phase's animators exist at a time.
	 * cancel itself fires onAnimationEnd before the listeners are removed, which is why callers
	 * set leaving first.
	 */
	private void cancelAnimations() {
		if (countAnimator != null) {
			countAnimator.cancel();
			countAnimator.removeAllUpdateListeners();
			countAnimator.removeAllListeners();
			countAnimator = null;
		}
		if (percentAnimator != null) {
			percentAnimator.cancel();
			percentAnimator.removeAllUpdateListeners();
			percentAnimator.removeAllListeners();
			percentAnimator = null;
		}
		if (fadeAnimator != null) {
			fadeAnimator.cancel();
			fadeAnimator.removeAllUpdateListeners();
			fadeAnimator.removeAllListeners();
			fadeAnimator = null;
		}
		if (scaleAnimator != null) {
			scaleAnimator.cancel();
			scaleAnimator.removeAllUpdateListeners();
			scaleAnimator.removeAllListeners();
			scaleAnimator = null;
		}
		if (heightAnimator != null) {
			heightAnimator.cancel();
			heightAnimator.removeAllUpdateListeners();
			heightAnimator.removeAllListeners();
			heightAnimator = null;
		}
		if (finishAnimator != null) {
			finishAnimator.cancel();
			finishAnimator.removeAllUpdateListeners();
			finishAnimator.removeAllListeners();
			finishAnimator = null;
		}
		if (textAnimator != null) {
			textAnimator.cancel();
			textAnimator.removeAllUpdateListeners();
			textAnimator.removeAllListeners();
			textAnimator = null;
		}
		if (alphaAnimator != null) {
			alphaAnimator.cancel();
			alphaAnimator.removeAllUpdateListeners();
			alphaAnimator.removeAllListeners();
			alphaAnimator = null;
		}
		// scanningPanel is null when initViews never ran, for example while permission is pending.
		if (scanningPanel != null) {
			scanningPanel.stopAnimation();
		}
	}

	@Override
	public void onScanStart() {
		LogUtil.logInfo(TAG, "onMemoryScanStart");
		// Resetting memorySize and the flag keeps a previous run's value out of getTotalSize.
		memorySize = 0L;
		memoryScanDone = false;
	}

	@Override
	public void onItemScanned(JunkInfo junkInfo) {
		LogUtil.logDebug(TAG, "onMemoryScanProgress scannedAppCount:" +
				junkInfo.dirCount + ",totalAppCount:" + junkInfo.errorCount);
		// Share computed from dirCount over errorCount, for example 5 and 10 give 50. It counts
		// for 20 of the 100 panel points.
		mProgressMemory = junkInfo.dirCount * 100 / junkInfo.errorCount;
		int progress = computeProgress();
		scanningPanel.setProgress(progress);
		memorySize = junkInfo.size;
		updateProgressDisplay(getTotalSize());
	}

	@Override
	public void onScanFinished(long size) {
		LogUtil.logInfo(TAG, "onMemoryScanFinish total size = " + size);
		// Unlike the other two finish handlers, this one forces its progress share to 100.
		mProgressMemory = 100;
		memorySize = size;
		updateProgressDisplay(getTotalSize());
		memoryScanDone = true;
		if (cacheScanDone && fileScanDone && memoryScanDone) {
			showCleanableResult();
		}
	}

	/**
	 * Weighted blend with memory at 20, cache at 70 and files at 10. Each term is truncated on its
	 * own. For example, memory 50, cache 33 and files 99 give 10 + 23 + 9 = 42, and all three at
	 * 100 give exactly 100.
	 */
	private int computeProgress() {
		int progress = mProgressMemory * 20 / 100 + mProgressCache * 70 / 100 +
				mProgressFiles * 10 / 100;
		LogUtil.logInfo(TAG, "Progress = " + progress + " (Cache = " +
				mProgressCache + " File = " + mProgressFiles + " Memory = " +
				mProgressMemory + ")");
		return progress;
	}

	/**
	 * The panel total is memory size plus cache size plus every per-type file slot.
	 */
	private long getTotalSize() {
		long totalSize = memorySize + cacheSize;
		for (long size : mSizeByType) {
			totalSize += size;
		}
		return totalSize;
	}

	/**
	 * Sums the selected apkScanner items. This is passed to ResultActivity as the released memory.
	 */
	private long getSelectedAppSize() {
		long totalSize = 0L;
		for (JunkItem item : apkScanner.getItems()) {
			if (item.selected) {
				totalSize += item.size;
			}
		}
		return totalSize;
	}

	/**
	 * Sums the selected cache items plus the selected files of every group type in memoryScanner.
	 * This is passed to ResultActivity as the released storage.
	 */
	private long getSelectedCacheSize() {
		long totalSize = 0L;
		List<CacheItem> cacheItems = cacheScanner.getCacheItems();
		for (CacheItem cacheItem : cacheItems) {
			if (cacheItem.selected) {
				totalSize += cacheItem.size;
			}
		}
		for (JunkCategory.GroupType groupType : JunkCategory.GroupType.values()) {
			List<FileWrapper> fileWrappers = memoryScanner.getFiles(groupType);
			for (FileWrapper fileWrapper : fileWrappers) {
				if (fileWrapper.isSelected()) {
					totalSize += fileWrapper.getSize();
				}
			}
		}
		return totalSize;
	}

	private void showDetailDialog(FileWrapper fileWrapper) {
		String message = "";
		// A file shows its name and path. A directory shows its size, a file-count line, a
		// location header and each child path on its own line. The plural string is used only
		// above one child, so zero children get the one-file string. A wrapper that is neither
		// keeps the empty message.
		if (fileWrapper.isFile()) {
			message = getString(R.string.junkfiles_detail_dialog_message, new Object[] {
					fileWrapper.getName(), fileWrapper.getPath()
			});
		} else if (fileWrapper.isDirectory()) {
			List<FileWrapper> fileWrappers = fileWrapper.getChildren();
			message = getString(R.string.junkfiles_detail_dialog_message_size, new Object[] {
					CleanUtils.formatFileSize(this, fileWrapper.getSize())
			}) + "\n";
			 if (fileWrappers.size() > 1) {
				 message += getString(R.string.junkfiles_detail_dialog_message_many_files,
						 new Object[] { fileWrappers.size() }) + "\n";
			 } else {
				 message += getString(R.string.junkfiles_detail_dialog_message_one_file,
						 new Object[] { fileWrappers.size() }) + "\n";
			 }
			message += getString(R.string.junkfiles_detail_dialog_message_location);
			for (FileWrapper childWrapper : fileWrappers) {
				message = message + "\n" + childWrapper.getPath();
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.junkfiles_detail_dialog_title));
		builder.setMessage(message);
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton(getString(android.R.string.ok), null);
		builder.show();
	}

	private void showSelector(final FileWrapper group) {
		Context context = getApplicationContext();
		final List<JunkFileSelectorView.SelectableItem> items =
				new ArrayList<JunkFileSelectorView.SelectableItem>();
		// Each child gets a SelectableItem with its own checked copy, seeded from the child's
		// selection. Checks reach the children only when next calls release. Cancel or back closes
		// the selector without applying them.
		final List<FileWrapper> children = group.getChildren();
		int selectedCount = 0;
		for (FileWrapper child : children) {
			final FileWrapper finalChild = child;
			final Context finalContext = context;
			items.add(new JunkFileSelectorView.SelectableItem() {
				private boolean checked = finalChild.isSelected();

				@Override
				public void onItemClicked() {
					showDetailDialog(finalChild);
				}

				@Override
				public Drawable getIcon() {
					return finalChild.getIcon();
				}

				@Override
				public String getPrimaryText() {
					return finalChild.getName();
				}

				@Override
				public String getSecondaryText() {
					return CleanUtils.formatFileSize(finalContext, finalChild.getSize());
				}

				@Override
				public void setChecked(boolean checked) {
					this.checked = checked;
				}

				@Override
				public boolean isChecked() {
					return checked;
				}

				@Override
				public void release() {
					finalChild.setChecked(isChecked());
				}
			});
			// Counts the children already selected. The selector view and the header both get this
			// count.
			selectedCount += child.isSelected() ? 1 : 0;
		}
		selectorView.setItems(items, headerText, group.getName(), selectedCount);
		selectorView.findViewById(R.id.cancel_button).
			setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSelector();
			}
		});
		selectorView.findViewById(R.id.next_button).
			setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (JunkFileSelectorView.SelectableItem item : items) {
					item.release();
				}
				hideSelector();
				junkAdapter.notifyDataSetChanged();
			}
		});
		// The group name is used as a format pattern with a "selected/total" argument, for example
		// "3/7" for 3 of 7 children.
		setHeaderText(String.format(group.getName(),
				(selectedCount + "/" + children.size())));
		selectorView.setVisibility(View.VISIBLE);
		selectorView.animateIn();
		// Rebuilds the menu so onPrepareOptionsMenu hands it to the selector while the selector is
		// visible.
		invalidateOptionsMenu();
	}


	private void hideSelector() {
		// Restores the screen title and rebuilds the menu. Items are not released here, so any
		// unapplied checks are discarded.
		setHeaderText(getResources().getString(R.string.landing_page_button_junkfiles));
		selectorView.setVisibility(View.GONE);
		invalidateOptionsMenu();
	}

	private void setHeaderText(String string) {
		headerText.setText(string);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		// While the selector shows, it fills the menu. Otherwise the menu is cleared so this
		// screen shows no items.
		if (selectorView != null && selectorView.getVisibility() == View.VISIBLE) {
			result = selectorView.populateMenu(menu);
		} else {
			menu.clear();
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Menu clicks go to the selector only while it is visible.
		if (selectorView != null && selectorView.getVisibility() == View.VISIBLE) {
			result = selectorView.handleMenuItem(item);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void updateProgressDisplay(long totalSize) {
		// Normalizes the total into a score and a unit name through RamSizeUtil.
		// playCleanAnimation later parses this main text back into a number.
		ProcessWeight weight = RamSizeUtil.normalizeRamSize(this, totalSize);
		scanningPanel.setMainText(RamSizeUtil.formatSizeValue(weight.score));
		scanningPanel.setSuffixText(weight.name);
	}

	private CustomRelativeWrapper parallaxWrapper = null;
	private RelativeLayout progressLayout = null;
	private ArcRectPanel scanningPanel = null;
	private TextView apkPercentText = null;
	private TextView cachePercentText = null;
	private TextView tempPercentText = null;
	private TextView memoryPercentText = null;
	private TextView apkSizeText = null;
	private TextView cacheSizeText = null;
	private TextView tempSizeText = null;
	private TextView memorySizeText = null;
	private ImageView scanningBackground = null;
	private CircleButton cleanButton = null;
	private CircleButton stopButton = null;
	private MemoryDataManager apkScanner = null;
	private CacheDataManager cacheScanner = null;
	private FileDataManager memoryScanner = null;
	private JunkFileExpandableAdapter junkAdapter = null;
	private ParallaxExpandableListView junkListView = null;
	/**
	 * One size slot per GroupType, indexed by ordinal. The file scan callbacks fill it, and
	 * getTotalSize sums every slot.
	 */
	private long[] mSizeByType = new long[JunkCategory.GroupType.values().length];
	private long cacheSize = 0L;
	private long memorySize = 0L;
	/**
	 * Each done flag is cleared when its scan starts and set when it finishes. showCleanableResult
	 * runs when the last of the three is set.
	 */
	private boolean fileScanDone = false;
	private boolean cacheScanDone = false;
	private boolean memoryScanDone = false;
	/**
	 * Percentages from 0 to 100, one per scan. computeProgress blends them for the panel.
	 */
	private int mProgressFiles = 0;
	private int mProgressCache = 0;
	private int mProgressMemory = 0;
	/**
	 * Never reset within an instance, so a second tap on the clean button does nothing.
	 */
	private boolean cleanClicked = false;
	/**
	 * When true, the finish animator does not open ResultActivity and the entrance starts no scan.
	 */
	private boolean leaving = false;
	/**
	 * Each animator is created fresh per phase and set to null by cancelAnimations.
	 */
	private ValueAnimator countAnimator = null;
	private ValueAnimator percentAnimator = null;
	private ValueAnimator fadeAnimator = null;
	private ValueAnimator scaleAnimator = null;
	private ValueAnimator alphaAnimator = null;
	private ValueAnimator heightAnimator = null;
	private ValueAnimator finishAnimator = null;
	private ValueAnimator textAnimator = null;
	private JunkFileSelectorView selectorView = null;
	private TextView headerText = null;
    /**
     * True when the screen opened with an unread junk badge.
     */
    private boolean showPromoteDialog = false;
	/**
	 * Both labels must be non-null before any notify BI event is sent. They stay null for plain
	 * launches.
	 */
	private TypedValues.StringValue mBiNotifyLabel = null;
	private TypedValues.StringValue mBiLaunchNotifyLabel = null;
}
