/*
 * Wraps the platform's storage volume objects, which this code reaches only through reflection,
 * and exposes their path, state and description. The method lookups run once, in the static
 * initializers of two nested holder classes, when each holder is first touched. getVolumes asks
 * the system StorageManager for its volume array and wraps each element. The getters invoke the
 * cached Method objects on the wrapped volume and return null when a lookup or a call failed.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeInfo {

	private static String TAG = "StroageVolume";

	private final Object volume;
	private final StorageManager storageManager;

	/**
	 * Empty parameter-type array, so each getMethod lookup resolves the no-argument overload.
	 */
	private static final Class[] NO_ARGS = new Class[0];

	/**
	 * StorageVolume is loaded by name at run time and the lookups run in order inside one try
	 * block. If one lookup throws, that field and every later field stay null, and the getters
	 * that depend on them return null.
	 */
	private static class StorageVolumeMethods {

		static Method getPathMethod = null;

		static Method isRemovableMethod = null;

		static Method getUuidMethod = null;

		static Method getStateMethod = null;

		static Method isPrimaryMethod = null;

		static Method isEmulatedMethod = null;

		static Method toStringMethod = null;

		static {
			Class<?> clazz = null;
			try {
				clazz = Class.forName("android.os.storage.StorageVolume");

				getPathMethod = clazz.getMethod("getPath", NO_ARGS);
				isRemovableMethod = clazz.getMethod("isRemovable", NO_ARGS);
				getUuidMethod = clazz.getMethod("getUuid", NO_ARGS);
				getStateMethod = clazz.getMethod("getState", NO_ARGS);
				isPrimaryMethod = clazz.getMethod("isPrimary", NO_ARGS);
				isEmulatedMethod = clazz.getMethod("isEmulated", NO_ARGS);
				toStringMethod = clazz.getMethod("toString", NO_ARGS);
			} catch (Exception e) {
				LogUtil.logException(TAG, "failed to load method:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Resolved the first time getVolumes touches this class. If the lookup fails the field stays
	 * null, and getVolumes then returns an empty list.
	 */
	private static class StorageManagerMethods {

		static Method getVolumeListMethod = null;

		static {

			try {
				Class<?> clazz = StorageManager.class;
				getVolumeListMethod = clazz.getMethod("getVolumeList", NO_ARGS);
				getVolumeListMethod.setAccessible(true);
			} catch (Exception e) {
				LogUtil.logException(TAG, "failed to load method:" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Only getVolumes creates instances, pairing each raw volume object with the StorageManager it
	 * came from.
	 */
	private StorageVolumeInfo(StorageManager storageManager, Object volume) {
		this.storageManager = storageManager;
		this.volume = volume;
	}

	/**
	 * Returns null when the lookup failed or the invoke throws. Failures are logged at debug level
	 * only, so callers must check for null.
	 */
	public String getPath() {
		String returnValue = null;
		try {
			if (StorageVolumeMethods.getPathMethod != null) {
				returnValue = (String) StorageVolumeMethods.getPathMethod.invoke(volume);
			}
		} catch (Exception e) {
			LogUtil.logDebug(TAG, "failed to invoke method:" + StorageVolumeMethods.getPathMethod + "-->" + e.getMessage());
		}

		return returnValue;
	}

	public String getState() {
		String returnValue = null;
		try {
			if (StorageVolumeMethods.getStateMethod != null) {
				returnValue = (String) StorageVolumeMethods.getStateMethod.invoke(volume);
			}
		} catch (Exception e) {
			LogUtil.logDebug(TAG, "failed to invoke method:" + StorageVolumeMethods.getStateMethod + "-->" + e.getMessage());
		}

		return returnValue;
	}

	/**
	 * A null state from a failed reflective call reads as unmounted, because equals on the
	 * constant with a null argument is false.
	 */
	public boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(getState());
	}

	/**
	 * Unlike Object.toString, this can return null when the reflective call cannot be made.
	 */
	@Override
	public String toString() {
		String returnValue = null;
		try {
			if (StorageVolumeMethods.toStringMethod != null) {
				returnValue = (String) StorageVolumeMethods.toStringMethod.invoke(volume);
			}
		} catch (Exception e) {
			LogUtil.logDebug(TAG, "failed to invoke method:" + StorageVolumeMethods.toStringMethod + "-->" + e.getMessage());
		}

		return returnValue;
	}

	/**
	 * The result is never null: it is empty when the method is missing, when the call throws, or
	 * when the call returns null. The order follows the array from getVolumeList.
	 */
	public static List<StorageVolumeInfo> getVolumes(Context context) {
		ArrayList<StorageVolumeInfo> result = new ArrayList<StorageVolumeInfo>();
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
			if(StorageManagerMethods.getVolumeListMethod!=null){
				Object[] volumes = (Object[]) StorageManagerMethods.getVolumeListMethod.invoke(storageManager);
				if (volumes != null) {
					for (Object volume : volumes) {
						result.add(new StorageVolumeInfo(storageManager, volume));
					}
				}		
			}		
		} catch (Exception e) {
			LogUtil.logDebug(TAG, "failed to invoke method:" + StorageManagerMethods.getVolumeListMethod + "-->" + e.getMessage());
		}
		return result;

	}

}
