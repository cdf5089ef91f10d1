/*
 * Static helpers read and write typed values in one named SharedPreferences file, using keys from
 * resources or supplied by callers. Most writes are queued on one shared single-thread executor,
 * while the two multi-process savers start a new thread on each call; reads run at once on the
 * caller's thread. The smart-boost key is handled specially: when it has no stored value it falls
 * back to whether the app is a system app, and it is also gated on AppInfoNotifier's permission
 * check, so a stored true can still read as false. The help-improve and first-launch accessors
 * open the file in multi-process mode, and the help-improve setter also switches BI sending.
 */
package com.htc.pitroad.landingpage.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.bi.BiSender;
import com.htc.pitroad.util.CommonUtil;

/**
 * Every read and write in this class goes to the single preferences file
 * "com.htc.pitroad_settings_preferences". The save and set methods commit on a background
 * thread. A read made right after a save can still return the old value.
 */
public class PrefsHelper {

	/**
	 * Despite the name, this single worker also runs the int, string and every set... write, so
	 * writes of different types also commit in the order they were submitted.
	 */
	private static final ExecutorService SAVE_BOOLEAN_EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * True when the key holds a stored value of any type, even false or zero.
	 */
	public static boolean contains2(Context context, String key) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE);
		return sharedPrefs.contains(key);
	}

	/**
	 * Returns at once, and the write happens later on a single background thread. Saves are
	 * committed in the order they were made.
	 */
	public static void saveBoolean(final Context context, final String key,
			final boolean value) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_PRIVATE).edit();
				preferenceEditor.putBoolean(key, value);
				preferenceEditor.commit();
			}
		});
	}

	/**
	 * Queued on the same executor as saveBoolean, so int and boolean saves keep their relative
	 * order.
	 */
	public static void saveInt(final Context context, final String key,
			final int value) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_PRIVATE).edit();
				preferenceEditor.putInt(key, value);
				preferenceEditor.commit();
			}
		});
	}

	/**
	 * A null value is treated by SharedPreferences like removing the key, so a later read returns
	 * the caller's default.
	 */
	public static void saveString(final Context context, final String key,
			final String value) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_PRIVATE).edit();
				preferenceEditor.putString(key, value);
				preferenceEditor.commit();
			}
		});
	}

	/**
	 * Gives the same result as getBoolean2 for this key: stored value (or the system-app default),
	 * and also the permission check, so a stored true with no permission returns false.
	 */
	public static boolean isSmartBoostEnabled(Context context) {
		boolean def = CommonUtil.isSystemApp(context);
		return getBoolean2(context, context.getString(R.string.pre_smartboost_key), def)
				&& AppInfoNotifier.getInstance().hasPermission(context);
	}

	public static boolean getBoolean2(Context context, String key,
			boolean default_) {
		boolean result = false;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE);
		// For the smart-boost key the caller's default_ is ignored and replaced by the system-app
		// check.
		if (context.getString(R.string.pre_smartboost_key).equals(key)) {
			// get default smartboost enable status of local app
			boolean def = CommonUtil.isSystemApp(context);
			result = sharedPrefs.getBoolean(key, def)
					&& AppInfoNotifier.getInstance().hasPermission(context);
		} else {
			result = sharedPrefs.getBoolean(key, default_);
		}

		return result;
	}

	public static int getInt2(Context context, String key, int default_) {
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.htc.pitroad_settings_preferences",
				Context.MODE_PRIVATE);

		return sharedPrefs.getInt(key, default_);
	}

	public static long getLong2(Context context, String key, long default_) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE);
		return sharedPrefs.getLong(key, default_);
	}

	public static String getString2(Context context, String key, String default_) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE);
		return sharedPrefs.getString(key, default_);
	}

	public static boolean isHelpImproveEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String key = context.getString(R.string.pre_help_improve_key);

		// Multi-process mode makes the framework reload the file when another process has changed
		// it, so a value written elsewhere is seen; false is returned when nothing is stored.
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.htc.pitroad_settings_preferences", Context.MODE_MULTI_PROCESS);

		return sharedPrefs.getBoolean(key, false);

	}

	/**
	 * Returns -1 when the status has never been saved, which lets callers tell "never set" apart
	 * from any stored value.
	 */
	public static int getFirstLaunchStatus(Context context) {
		String key = "landing_first_launch_status";
		int default_ = -1;
		return getIntMultiProcess(context, key, default_);
	}

	/**
	 * Writes under the manage-ads resource key that showManageAdsDialog reads with getBoolean2.
	 */
	public static void setManageAdsEnabled(final Context context, final Boolean status) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_PRIVATE).edit();
				preferenceEditor.putBoolean(
						context.getString(R.string.pre_manage_ads_key), status);
				preferenceEditor.commit();
			}
		});
	}

	public static void setNotificationsEnabled(final Context context, final Boolean status) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_PRIVATE).edit();
				preferenceEditor.putBoolean(
						context.getString(R.string.pre_notifications_key),
						status);
				preferenceEditor.commit();
			}
		});
	}

	public static void setPromotionsEnabled(final Context context, final Boolean status) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_PRIVATE).edit();
				preferenceEditor.putBoolean(
						context.getString(R.string.pre_promotions_key), status);
				preferenceEditor.commit();
			}
		});
	}

	/**
	 * Storing true here does not make isSmartBoostEnabled return true unless the permission check
	 * also passes.
	 */
	public static void setSmartBoostEnabled(final Context context, final Boolean status) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_PRIVATE).edit();
				preferenceEditor.putBoolean(
						context.getString(R.string.pre_smartboost_key), status);
				preferenceEditor.commit();
			}
		});
	}

	public static void setHelpImproveEnabled(final Context context, final Boolean status) {
		SAVE_BOOLEAN_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				// Opened in multi-process mode to match isHelpImproveEnabled, which reads this key
				// the same way.
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_MULTI_PROCESS).edit();

				preferenceEditor.putBoolean(
						context.getString(R.string.pre_help_improve_key),
						status);
				preferenceEditor.commit();

				// send bi events dynamically
				BiSender.setBiEnabled(context, status);
			}
		});
	}

	/**
	 * Save boolean to shared preference MultiProcess
	 *
	 */
	public static void saveBooleanMultiProcess(final Context context, final String key, final boolean value) {
		// Each call starts its own thread, so two calls have no guaranteed order relative to each
		// other or to the executor-based saves.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_MULTI_PROCESS).edit();
				preferenceEditor.putBoolean(key, value);
				preferenceEditor.commit();
			}
		}).start();

	}

	/**
	 * Save int to shared preference MultiProcess
	 *
	 */
	public static void saveIntMultiProcess(final Context context, final String key, final int value) {
		// Pairs with getIntMultiProcess, which reads in the same mode; like the boolean variant,
		// each call gets its own unordered thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences.Editor preferenceEditor = context
						.getSharedPreferences(
								"com.htc.pitroad_settings_preferences",
								Context.MODE_MULTI_PROCESS).edit();
				preferenceEditor.putInt(key, value);
				preferenceEditor.commit();
			}
		}).start();
	}

	/**
	 * Get int from shared preference MultiProcess
	 */
	private static int getIntMultiProcess(Context context, String key, int default_) {
		// Backs getFirstLaunchStatus; multi-process mode reloads the file if another process
		// changed it.
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.htc.pitroad_settings_preferences",
				Context.MODE_MULTI_PROCESS);

		return sharedPrefs.getInt(key, default_);
	}

}
