/*
 * Gives client-side access to the badge counters and the app-manager recommendation tables held by
 * BadgeProvider. Each badge call first checks whether it already runs in the provider's own
 * process. If so, it reads or writes the shared preferences directly; otherwise it goes through
 * the content resolver with the key and value encoded in the URI path. Recommendation and
 * scan-time calls go through ContentResolver.call with the method-name constants below, which
 * BadgeProvider.call switches on. setBadgeCount writes one type's count, re-reads the total over
 * every BadgeType and pushes that total to the launcher.
 */
package com.htc.pitroad.badger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.gift.util.GiftUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BadgeHelper {

    /**
     * Null until the first check. It then holds whether this process's name equals the app's main
     * process name, so later calls skip the process lookup.
     */
    private static Boolean withinProviderCache = null;

    private BadgeHelper() {
    }

    private static boolean isInProviderProcess(Context context) {
        // The null test sits outside the lock and is not repeated inside, so two first callers may
        // both compute it. Both store the same value.
        if (null == withinProviderCache) {
            synchronized (BadgeHelper.class) {
                withinProviderCache = "com.htc.pitroad".equals(CommonUtil.getProcessName(context));
                LogUtil.logDebug("BadgeHelper", "withinProviderProcess:" + withinProviderCache);
            }
        }
        return withinProviderCache;
    }

    public static void setIntValue(Context context, String key, int value) {
        if (isInProviderProcess(context)) {
            BadgeProvider.putBadgeValue(context, key, value);
        } else {
			String uriString = "content://" + BadgeProvider.getAuthority(context) + "/" + URI_SET_INT_VALUE + "/" + key + "/" + value;
			// Left empty because the provider's update reads only the URI.
			ContentValues cv = new ContentValues();
			context.getContentResolver().update(Uri.parse(uriString), cv, null, null);
        }
    }

    public static int getIntValue(Context context, String key, int defValue) {
        // Starts at 0, so in the resolver branch a null or empty cursor returns 0 rather than
        // defValue. The local branch returns defValue for a missing key.
        int res = 0;
        if (isInProviderProcess(context)) {
            res = BadgeProvider.getBadgeValue(context, key, defValue);
        } else {
            String uriString = "content://" + BadgeProvider.getAuthority(context) + "/" + URI_GET_INT_VALUE + "/" + key + "/" + defValue;
            Cursor c = null;
			try{
				c = context.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
				if (c != null && c.moveToNext()) {
					res = c.getInt(0);
				}
			}catch(Exception e){
				// a failed query leaves the value at 0
			}finally {
				// Runs on every path, including a thrown query, to release the cursor.
				GiftUtils.closeQuietly(c);
			}
			LogUtil.logDebug("BadgeHelper", "getIntValue " + key + ":" + res);
        }
        return res;
    }

    public static int getTotalBadgeCount(Context context) {
        int res = 0;
        if (isInProviderProcess(context)) {
            // Sums every BadgeType's stored count; for example, JUNK 2 and APPMGR 1 with the rest
            // unset gives 3. Other processes get the same sum from the provider's get_badge_count
            // query.
            BadgeType[] badges = BadgeType.values();
            for (BadgeType badge : badges) {
                res += BadgeProvider.getBadgeValue(context, badge.key, 0);
            }
        } else {
            String uriString = "content://" + BadgeProvider.getAuthority(context) + "/" + URI_GET_BADGE_COUNT;
            Cursor c = null;
			try {
				c = context.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
				if (c != null && c.moveToNext()) {
					res = c.getInt(0);
				}
			}catch(Exception e){
				// a failed query leaves the count at 0
			}finally {
				GiftUtils.closeQuietly(c);
			}
			LogUtil.logDebug("BadgeHelper", "getTotalBadgeCount:" + res);
        }
        return res;
    }

    public static int getBadgeCount(Context context, BadgeType badge) {
        final String key = badge.key;
        // A missing count reads as 0 in both branches.
        return getIntValue(context, key, 0);
    }
	
	public static void setBadgeCount(Context context, BadgeType badge, int value) {
        final String key = badge.key;
        // The write happens before the total is read so the new value is included. apply() updates
        // the in-memory preferences at once, so the read that follows sees it.
        BadgeHelper.setIntValue(context, key, value);
        int totalCount = BadgeHelper.getTotalBadgeCount(context);
        LogUtil.logDebug("BadgeHelper", "setBadgeCount " + key + ":" + value + " --> "
                + totalCount);
		// On API 26 and later, and only when AppLockUtils.isAdAllowed() holds, the total goes to
		// the launcher shortcut through AppShortcutUpdater. Every other case uses ShortcutBadger.
		if (Build.VERSION.SDK_INT >= 26 && AppLockUtils.isAdAllowed()) {
			AppShortcutUpdater.updateLauncherBadge(context, totalCount);
		} else {
            ShortcutBadger.applyCount(context, totalCount);
		}
    }
	
	/**
	 * Path prefixes that BadgeProvider registers with its UriMatcher. Both sides read these
	 * constants, so a change here moves them together.
	 */
	public static final String URI_GET_BADGE_COUNT = "get_badge_count";
	public static final String URI_GET_INT_VALUE = "get_int_value";
	public static final String URI_SET_INT_VALUE = "set_int_value";
	
	/**
	 * Method names passed to ContentResolver.call and matched by the string switch in
	 * BadgeProvider.call.
	 */
	public static final String METHOD_APPMGR_RECOMMENDED_LIST = "getAppMgrRecommendedList";
    public static final String METHOD_APPMGR_IGNORED_LIST = "getAppMgrIgnoredList";
	public static final String METHOD_APPMGR_RARAAPP_SCANTIME_LIST = "getRareappScantimeList";
	public static final String METHOD_REMOVE_RECOMMEND_LIST = "removeRecommendList";
    public static final String METHOD_insertOrReplaceRecommendedList = "insertOrReplaceRecommendedList";
    public static final String METHOD_insertOrReplaceRareappScantimeList = "insertOrReplaceRareappScantimeList";
    public static final String METHOD_REMOVE_PACKAGE = "removePackage";
    public static final String METHOD_REMOVE_RECOMMEND_PKG = "removeRecommendPKG";

	public static final List<String> getAppMgrRecommendedList(Context context) {
		final String methodName = METHOD_APPMGR_RECOMMENDED_LIST;
		LogUtil.logDebug("BadgeHelper", "invoke " +  methodName);
        // After a provider error the provider returns a null bundle, which ends up as the empty
        // list below.
        Bundle result = context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), methodName, null, null);
        List<String> list = null;
        if (result != null) {
            list = result.getStringArrayList("result");
        }
        // Collections.EMPTY_LIST is immutable, so callers must not add to the returned list when
        // nothing came back.
        return list == null ? Collections.EMPTY_LIST : list;
    }

    /**
     * Same path as the recommended list, but the provider selects rows with STATUS_IGNORED.
     */
    public static final List<String> getAppMgrIgnoredList(Context context) {
        final String methodName = METHOD_APPMGR_IGNORED_LIST;
        LogUtil.logDebug("BadgeHelper", "invoke " +  methodName);
        Bundle result = context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), methodName, null, null);
        List<String> list = null;
        if (result != null) {
            list = result.getStringArrayList("result");
        }
        return list == null ? Collections.EMPTY_LIST : list;
    }

	/**
	 * packageList and recommendStatus are parallel: entry i of each is written together. A status
	 * list that is null or shorter than the package list makes the provider's loop throw. The
	 * provider then logs it and rolls back the whole batch.
	 */
	public static final void setRecommendedList(Context context, ArrayList<String> packageList, ArrayList<Integer> recommendStatus) {
		// Null or empty lists return before any call to the provider.
		if (packageList == null || packageList.size() == 0) {
			LogUtil.logDebug("BadgeHelper", "insertOrReplaceRecommendedList return due to empty list");
			return;
		}
		final String methodName = METHOD_insertOrReplaceRecommendedList;
		LogUtil.logDebug("BadgeHelper", "invoke " +  methodName);
		Bundle extras = new Bundle();
        extras.putStringArrayList("list", packageList);
		extras.putIntegerArrayList("status", recommendStatus);
		context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), methodName, null, extras);
	}
	
	public static final void setRecommendedListWithStatus(Context context, ArrayList<String> packageList,int status){
		if (packageList == null || packageList.size() == 0) {
			LogUtil.logDebug("BadgeHelper", "insertOrReplaceRecommendedList return due to empty list");
			return;
		}
		// Builds a status list the same length as packageList; for example, three packages with
		// status 1 give [1, 1, 1].
		Integer[] recommendStatus = new Integer[packageList.size()];
		Arrays.fill(recommendStatus,status);
		ArrayList<Integer>recommendStatusList  = new ArrayList<Integer>(Arrays.asList(recommendStatus));
		setRecommendedList(context,packageList,recommendStatusList);
	}

	/**
	 * One timestamp is applied to every package. The provider keeps the earlier of this and any
	 * stored timestamp per package.
	 */
	public static final void setRareappScantimeList(Context context, ArrayList<String> packageList,long timestamp) {
		if (packageList == null || packageList.size() == 0) {
			LogUtil.logDebug("BadgeHelper", "insertOrReplaceRareappScantimeList return due to empty list");
			return;
		}
		final String methodName = METHOD_insertOrReplaceRareappScantimeList;
		LogUtil.logDebug("BadgeHelper", "invoke " +  methodName);
		Bundle extras = new Bundle();
		extras.putStringArrayList("list", packageList);
		extras.putLong("timestamp", timestamp);
		context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), methodName, null, extras);
	}

	public static final List<Pair<String,Long>> getRareappScantimeList(Context context) {
		final String methodName = METHOD_APPMGR_RARAAPP_SCANTIME_LIST;
		LogUtil.logDebug("BadgeHelper", "invoke " +  methodName);
		List<Pair<String,Long>> list = new ArrayList<>();
		Bundle result = context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), methodName, null, null);
		// A null bundle, as after a provider error, yields an empty list.
		if (result != null) {
			List<String> resultPackageList = result.getStringArrayList("resultPackageList");
			long[] resultTimestampList = result.getLongArray("resultTimestampList");
			if (resultPackageList != null) {
				for (int i = 0; i < resultPackageList.size() ; i++) {
					// Entries pair up by index. The provider fills both arrays from the same
					// cursor rows, so their lengths match.
					list.add(new Pair<>(resultPackageList.get(i), resultTimestampList[i]));
				}
			}
		}
		return list;
	}

    /**
     * Deletes the package from both the scan-time and recommended tables in one provider
     * transaction. Null or empty names never reach the provider.
     */
    public static void removePackage(Context context, String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), METHOD_REMOVE_PACKAGE, pkgName, null);
        }
    }

    /**
     * Removes the package only from the recommended table, whatever its status; its scan time
     * stays.
     */
    public static void removeRecommendPkg(Context context, String pkg) {
        LogUtil.logDebug("BadgeHelper", "removePkgfromRecommendTable+  pkg=" + pkg);
        if (!TextUtils.isEmpty(pkg)) {
            context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), METHOD_REMOVE_RECOMMEND_PKG, pkg, null);
        }
    }

	/**
	 * Clears only rows with STATUS_RECOMMENDED; ignored entries remain.
	 */
	public static void removeRecommendList(Context context){
		LogUtil.logDebug("BadgeHelper", "removeRecommendList+ ");
		context.getContentResolver().call(Uri.parse("content://" + BadgeProvider.getAuthority(context)), METHOD_REMOVE_RECOMMEND_LIST, null, null);
	}	
}
