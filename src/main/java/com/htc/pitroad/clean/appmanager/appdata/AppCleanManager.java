/*
 * Finds apps with recent power warnings and sorts them into two shared static lists, with each
 * list's summed issue count. scanIssues reports and purges warnings older than the scan window,
 * rebuilds the recent-issue database from the rest and builds one AppSummary per package;
 * applyResult then swaps the lists and totals on the main thread. An entry goes to the clean list
 * when its package is running and to the junk list otherwise. refreshEntries re-sorts the existing
 * entries by current running state and copies both lists, so it needs a completed scan first.
 * removePackage drops one package and adjusts the totals.
 */
package com.htc.pitroad.clean.appmanager.appdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.htc.pitroad.appminer.powerwarning.PowerWarningHelper;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.clean.PackageUtil;
import com.htc.pitroad.clean.appmanager.db.RecentDbManager;
import com.htc.pitroad.clean.schedule.SystemPropertiesUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AppCleanManager {

	/**
	 * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000; the cast makes the
	 * arithmetic run in long.
	 */
	private static final Long defaultInterval = (long) 7 * 24 * 60 * 60 * 1000;

	/**
	 * Tracks only the scanIssues task; tasks started by refreshEntries are not stored, so
	 * cancelTask never stops them.
	 */
	private static AsyncTask task = null;
	/**
	 * These lists and the two totals stay null or zero until the first scan completes, and are
	 * replaced as a whole in applyResult.
	 */
	private static ArrayList<AppSummary> junkEntries = null;
	private static ArrayList<AppSummary> cleanEntries = null;
	private static long cleanSize = 0;
	private static long junkSize = 0;
	private static ChangeListener listener = null;

	public static void setListener(ChangeListener listenerArg) {
		listener = listenerArg;
	}

	public static void clearListener() {
		listener = null;
	}

	public static void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * Returns false for null; otherwise matches by prefix, so "com.google.android.gm" is skipped.
	 */
	private static boolean isWhiteListed(String packageName) {

		return (packageName != null)
				&& (packageName.startsWith("com.htc")
						|| packageName.startsWith("com.google") || packageName
							.startsWith("com.android"));
	}

	/**
	 * In test mode a configurable timeout replaces the seven-day window, so old warnings can be
	 * flushed quickly.
	 */
	private static Long getScanInterval() {
		if (SystemPropertiesUtil.isTestMode()) {
			return SystemPropertiesUtil.getTestTimeoutMs();
		}
		return defaultInterval;
	}

	/**
	 * Re-sorts the current entries without querying warnings again. The lists are copied on the
	 * calling thread so the background loop never iterates a list that removePackage may change;
	 * copying a null list throws, so scanIssues must have completed before.
	 */
	public static void refreshEntries(final Context context, ChangeListener listenerArg) {
		listener = listenerArg;
		final ArrayList<AppSummary> cleanSnapshot = new ArrayList<AppSummary>(cleanEntries);
		final ArrayList<AppSummary> junkSnapshot = new ArrayList<AppSummary>(junkEntries);
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] arg0) {

				return scanInBackground(arg0);
			}

			@Override
			protected void onPostExecute(Object o) {
				applyResult((ScanResult) o);
			}

			protected ScanResult scanInBackground(Object... params) {

				ScanResult scanResult = new ScanResult();
				// Both lists are merged and split again, so an app that started or stopped since
				// the last scan moves to the other list.
				for (AppSummary entry : cleanSnapshot) {
					if (isProtected(context, entry.title)) {
						scanResult.addCleanable(entry);
					} else {
						scanResult.addRetained(entry);
					}
				}
				for (AppSummary entry : junkSnapshot) {
					if (isProtected(context, entry.title)) {
						scanResult.addCleanable(entry);
					} else {
						scanResult.addRetained(entry);
					}
				}

				return scanResult;
			}

			protected void applyResult(ScanResult scanResult) {
				super.onPostExecute(scanResult);
				cleanEntries = scanResult.getCleanable();
				junkEntries = scanResult.getRetained();
				cleanSize = scanResult.getCleanableSize();
				junkSize = scanResult.getRetainedSize();
				if (listener != null) {
					listener.onChanged();
				}
			}

		}.execute();
	}

	/**
	 * Builds a fresh result from the power-warning store, notifying the callback and then the
	 * listener on the main thread.
	 */
	public static void scanIssues(final Context context,
			final ScanCallback callback) {
		// Only one tracked scan exists at a time; cancelling the previous one keeps its stale
		// result from being applied.
		cancelTask();
		task = new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] arg0) {
				// cancel(true) does not stop a doInBackground already running, so the class lock
				// keeps two scans from clearing and refilling the database at the same time.
				synchronized (AppCleanManager.class) {
					return scanInBackground(arg0);
				}
			}

			@Override
			protected void onPostExecute(Object o) {
				applyResult((ScanResult) o);
			}

			protected ScanResult scanInBackground(Object... params) {

				ScanResult scanResult = new ScanResult();

				// Runs first so warnings past the window are reported and deleted before the
				// counts below are taken.
				recordIssueEvents(context);

				List<String> listPkgNameWithWarning = PowerWarningHelper
						.getDistinctPackages(context);
				if (listPkgNameWithWarning != null) {
					LogUtil.logInfo("EventDataMgr",
							"getPWsByDistinctPackage size = "
									+ listPkgNameWithWarning.size());
				} else {
					LogUtil.logError("EventDataMgr",
							"getPWsByDistinctPackage is null!");
					// A null answer becomes an empty list, so the loops below simply do nothing.
					listPkgNameWithWarning = new ArrayList<String>();
				}

				List<Integer> listWarningType = PowerWarningHelper
						.getDistinctTypes(context);
				if (listWarningType != null) {
					LogUtil.logInfo("EventDataMgr",
							"getPWsByDistinctType size = "
									+ listWarningType.size());
				} else {
					LogUtil.logError("EventDataMgr",
							"getPWsByDistinctType is null!");
					listWarningType = new ArrayList<Integer>();
				}

				// remove all database records
				RecentDbManager.getInstance(context).deleteAllRecords();

				// insert data into databases
				for (String packageName : listPkgNameWithWarning) {
					// do not process white list package
					if (isWhiteListed(packageName)) {
						LogUtil.logInfo("EventDataMgr",
								"ignore white list package = " + packageName);
						continue;
					}
					// do not insert the package doesn't exist
					if (!PackageUtil.isPackageInstalled(context, packageName)) {
						LogUtil.logWarning("EventDataMgr",
								"package not exist : " + packageName);
						continue;
					}
					for (int issueType : listWarningType) {
						// issue type 3 is the black list type
						if (issueType == 3) {
							LogUtil.logInfo("EventDataMgr",
									"ignore issue type black list!");
							continue;
						}
						// get count of powerWarning
						long count = PowerWarningHelper.getPowerWarningCount(
								context, packageName, issueType);
						LogUtil.logInfo("EventDataMgr", "pkgName = "
								+ packageName + " issueType = " + issueType
								+ " count = " + count);
						// Only positive counts are stored, so packages without warnings never
						// reach the query below.
						if (count > 0) {
							RecentDbManager.getInstance(context).insertRecord(
									packageName, issueType, count);
						}
					}

				}

				// query distinct packages
				List<String> listDistinctPkgNames = RecentDbManager
						.getInstance(context).queryDistinctPkgNames();
				// The entry's totalSize is the issue count summed over all types, e.g. records of
				// 2 and 5 give 7.
				for (String pkgName : listDistinctPkgNames) {
					List<RecentDbManager.IssueRecord> listRecords = RecentDbManager
							.getInstance(context).queryRecordsByPkgName(pkgName);
					long count = 0;
					for (RecentDbManager.IssueRecord record : listRecords) {
						count += record.issueCount;
					}
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = null;
					try {
						// A package uninstalled since its record was written throws here, leaving
						// pi null so the package is skipped.
						pi = pm.getPackageInfo(pkgName, 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (pi != null) {
						AppSummary entry = new AppSummary();
						entry.title = pkgName;
						entry.summary = pi.applicationInfo.loadLabel(pm)
								.toString();
						entry.totalSize = count;
						entry.items = listRecords;
						if (isProtected(context, pkgName)) {
							scanResult.addCleanable(entry);
						} else {
							scanResult.addRetained(entry);
						}
					}
				}

				return scanResult;
			}

			// Runs on the main thread and not at all if the task was cancelled, so a cancelled
			// scan leaves the previous lists in place.
			protected void applyResult(ScanResult scanResult) {
				super.onPostExecute(scanResult);
				cleanEntries = scanResult.getCleanable();
				junkEntries = scanResult.getRetained();
				cleanSize = scanResult.getCleanableSize();
				junkSize = scanResult.getRetainedSize();
				if (callback != null) {
					callback.onScanComplete();
				}
				if (listener != null) {
					listener.onChanged();
				}
			}

		};
		// Uses the shared pool rather than the serial executor, so scans can overlap, which the
		// lock above serialises.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The cutoff is measured on the since-boot clock: after 10 days of uptime it is 864,000,000 -
	 * 604,800,000 = 259,200,000 ms. Unlike scanIssues, this loop does not skip listed prefixes or
	 * type 3; each pair of package and type with warnings before the cutoff sends one event
	 * carrying the count.
	 */
	private static void recordIssueEvents(Context context) {
		Long endActiveTime = SystemClock.elapsedRealtime()
				- getScanInterval();
        List<String> listPkgNameWithWarning = PowerWarningHelper.getDistinctPackages(context);
        if(listPkgNameWithWarning != null) {
            LogUtil.logInfo("EventDataMgr", "getPWsByDistinctPackage size = "+ listPkgNameWithWarning.size());
        } else {
            LogUtil.logError("EventDataMgr", "getPWsByDistinctPackage is null!");
            listPkgNameWithWarning = new ArrayList<String>();
        }
		List<Integer> listWarningType = PowerWarningHelper.getDistinctTypes(context);
        if(listWarningType != null) {
            LogUtil.logInfo("EventDataMgr", "getPWsByDistinctType size = "+ listWarningType.size());
        } else {
            LogUtil.logError("EventDataMgr", "getPWsByDistinctType is null!");
            listWarningType = new ArrayList<Integer>();
        }
		long count = 0;
		for(String pkgName : listPkgNameWithWarning) {
			for(int issueType : listWarningType) {
				count = PowerWarningHelper.getPowerWarningCountBeforeTimeout(
						context, pkgName,
						issueType, endActiveTime);
				if(count > 0) {
					// Types outside 0 to 4 leave this null, so the event is sent without an
					// action.
					TypedValues.StringValue IssueType =  null;
					switch(issueType) {
						case 0:
							IssueType = EventCatalog.AppsEvents.ISSUE_CPU;
							break;
						case 1:
							IssueType = EventCatalog.AppsEvents.ISSUE_WAKELOCK;
							break;
						case 2:
							IssueType = EventCatalog.AppsEvents.ISSUE_BLE;
							break;
						case 3:
							IssueType = EventCatalog.AppsEvents.BLACK_LIST;
							break;
						case 4:
							IssueType = EventCatalog.AppsEvents.ISSUE_GPS;
							break;
						default:
							break;
					}
					// send BI
					BiBuilders.EventBuilder eventBuilder = new BiBuilders.EventBuilder()
							.setNonInteractionEvent(
									EventCatalog.InteractionEvents.INTERACTION_FLAG)
							.setPageName(
									EventCatalog.AppsEvents.SOURCE)
							.setCategoryType(
									EventCatalog.AppsEvents.POWER_BOTICS)
							.setAction((TypedValues.BaseStringValue) IssueType)
							.setLabel(
									new TypedValues.BaseStringValue(pkgName))
							.setValue(
									new TypedValues.LongValue(
											count));
					BiLogger.getInstance(context.getApplicationContext()).sendEvent(eventBuilder);
				}
			}
		}
		// Deleting after reporting means each old warning is reported once and then leaves the
		// counts scanIssues takes.
		PowerWarningHelper.deleteWarning(context, endActiveTime);
	}

	/**
	 * Returns the live list, or null before the first scan.
	 */
	public static ArrayList<AppSummary> getJunkEntries() {
		return junkEntries;
	}

	public static ArrayList<AppSummary> getCleanEntries() {
		return cleanEntries;
	}

	/**
	 * Only the first matching entry in each list is removed. The break is required: continuing the
	 * for-each after remove would throw ConcurrentModificationException.
	 */
	public static void removePackage(String pkgName) {
		boolean changed = false;
		if (junkEntries != null) {
			for (AppSummary entry : junkEntries) {
				if (entry.title.equals(pkgName)) {
					junkEntries.remove(entry);
					junkSize -= entry.totalSize;
					changed = true;
					break;
				}
			}
		}
		if (cleanEntries != null) {
			for (AppSummary entry : cleanEntries) {
				if (entry.title.equals(pkgName)) {
					cleanEntries.remove(entry);
					cleanSize -= entry.totalSize;
					changed = true;
					break;
				}
			}
		}
		// The listener hears only about an actual change, not about unknown packages.
		if (changed && listener != null) {
			listener.onChanged();
		}
	}

	/**
	 * Any exception from the running check counts as not running, which puts the entry on the junk
	 * list.
	 */
	private static boolean isProtected(Context context, String pkgName) {
		boolean isRunning = false;
		try {
			isRunning = BoostAppUtil.isPackageRunning(context, pkgName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isRunning;
	}

	public interface ScanCallback {
		public void onScanComplete();
	}

	public interface ChangeListener {
		public void onChanged();
	}
}
