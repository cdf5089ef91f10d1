package com.htc.pitroad.appminer.powerwarning;

import android.content.Context;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.AppPreferences;
import com.htc.pitroad.util.LogUtil;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helper; the parsed config, its timestamp and the connector flag are cached in static
 * fields and shared by every caller.
 */
public class PowerWarningHelper {
	private static String sConfigPath = "/system/etc/wld_config.xml";
	private static String sLibraryPath = "/data/data/htc/cupd/libwld.so";
	private static Document sConfigDocument = null;
	private static long sConfigTimestamp = 0;
	private static boolean sIsEnableConnector = false;

	/**
	 * To get relative string for each power warning type
	 */
	public static String getIssueText(Context context, int type) {
		// Only types 0, 1, 2 and 4 have a string; any other value returns the literal "unknown".
		String text = "unknown";
		switch (type) {
		case 0:
			text = context.getString(R.string.appmgr_powerbotics_issue_cpu);
			break;
		case 1:
			text = context.getString(R.string.appmgr_powerbotics_issue_gps);
			break;
		case 2:
			text = context.getString(R.string.appmgr_powerbotics_issue_wakelock);
			break;
		case 4:
			text = context.getString(R.string.appmgr_powerbotics_issue_ble);
			break;
		}
		return text;
	}

	/**
	 * Synchronized on the class, so it never overlaps the other synchronized queries here.
	 */
	public static synchronized void deleteWarning(Context context, Long date) {
		AppInfoDbHelper.getInstance(context).deletePowerWarningsBeforeTimeout(date);
	}

	/**
	 * To get all distinct packages in PowerWarning Table
	 */
	public static synchronized List<String> getDistinctPackages(Context context) {
		// A null context yields null, not an empty list, so callers must check for null.
		List<String> powerWarningPackages = null;
		if (context == null) {
			LogUtil.logDebug("PowerWarningHelper]", "[getPWsByDistinctPackage] context is null");
			return null;
		}
		powerWarningPackages = AppInfoDbHelper.getInstance(context).getPowerWarningsByDistinctPackage();
		return powerWarningPackages;
	}

	/**
	 * To get all distinct power warning type in PowerWarning Table
	 */
	public static synchronized List<Integer> getDistinctTypes(Context context) {
		List<Integer> powerWarningTypes = null;
		if (context == null) {
			LogUtil.logDebug("PowerWarningHelper]", "[getPWsByDistinctType] context is null");
			return null;
		}
		powerWarningTypes = AppInfoDbHelper.getInstance(context).getPowerWarningsByDistinctType();
		return powerWarningTypes;
	}

	/**
	 * To check whether device support powerbotics or not by searching
	 * /system/etc/wld_config.xml and /data/data/htc/cupd/libwld.so
	 */
	public static boolean isSupportPowerBotics(Context context) {
		AppPreferences appPreferences = new AppPreferences(context);

		// Read the saved connector setting directly if one exists
		if (appPreferences.hasPowerboticsSupport()) {
			boolean isSupport = appPreferences.getPowerboticsSupport();
			LogUtil.logDebug("PowerWarningHelper]", "isSupportPowerBotics Exists: " + isSupport);
			return isSupport;
		}

		File fileLi = new File(PowerWarningHelper.sLibraryPath);
		File fileSys = new File(PowerWarningHelper.sConfigPath);
		// A missing file reports lastModified 0, so when only one file exists it always wins the
		// comparison below.
		if (!fileLi.exists() && !fileSys.exists()) {
			PowerWarningHelper.sIsEnableConnector = false;
			return PowerWarningHelper.sIsEnableConnector;
		}
		String updatedConfigPath = PowerWarningHelper.sConfigPath;
		File updateFile = fileSys;
		// The newer file is used; on equal times the system config path is kept.
		if (fileLi.lastModified() > fileSys.lastModified()) {
			updatedConfigPath = PowerWarningHelper.sLibraryPath;
			updateFile = fileLi;
		}

		// To load config from updated file if it is first time to loading
		if (PowerWarningHelper.sConfigDocument == null) {
			PowerWarningHelper.loadConfig(updatedConfigPath);
			PowerWarningHelper.readConnectorSetting();

			// If updated file can't be loaded, then load the system config
			if (PowerWarningHelper.sConfigDocument != null) {
				if (updateFile != null) {
					PowerWarningHelper.sConfigTimestamp = updateFile.lastModified();
				}
				LogUtil.logDebug("PowerWarningHelper]", "The last modified of config file is " + PowerWarningHelper.sConfigTimestamp);
			} else {
				// Falls back to the system config; the timestamp is not updated on this path.
				PowerWarningHelper.loadConfig(PowerWarningHelper.sConfigPath);
				PowerWarningHelper.readConnectorSetting();
			}
			// If any file is newer to load
		} else if (updateFile.lastModified() > PowerWarningHelper.sConfigTimestamp) {
			PowerWarningHelper.sConfigTimestamp = updateFile.lastModified();
			PowerWarningHelper.loadConfig(updatedConfigPath);
			PowerWarningHelper.readConnectorSetting();
		}

		LogUtil.logDebug("PowerWarningHelper]", "isSupportPowerBotics: " + PowerWarningHelper.sIsEnableConnector);
		// Saving the result makes every later call return early from preferences.
		appPreferences.setPowerboticsSupport(PowerWarningHelper.sIsEnableConnector);
		return PowerWarningHelper.sIsEnableConnector;
	}

	/**
	 * To get total count of specific package and type of PowerWarning
	 */
	public static long getPowerWarningCount(Context context, String packageName, int type) {
		// A null context returns 0, which looks the same as having no warnings.
		long count = 0;
		if (context == null) {
			LogUtil.logDebug("PowerWarningHelper]", "[getPowerWarningCount] context is null");
			return count;
		}
		count = AppInfoDbHelper.getInstance(context).getPowerWarningCount(packageName, type);
		return count;
	}

	/**
	 * To get total count before specific timeout date of specific package and
	 * type of PowerWarning
	 */
	public static long getPowerWarningCountBeforeTimeout(Context context, String packageName, int type, Long date) {
		long count = 0;
		if (context == null) {
			LogUtil.logDebug("PowerWarningHelper]", "[getPowerWarningCountBeforeTimeoutDate] context is null");
			return count;
		}
		count = AppInfoDbHelper.getInstance(context).getPowerWarningCountBeforeTimeoutDate(packageName, type, date);
		return count;
	}

	private static void loadConfig(String path) {
		try {
			File fXmlFile = new File(path);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// Cleared before parsing so that a failed parse leaves null rather than the previous
			// document; callers detect failure by that null.
			PowerWarningHelper.sConfigDocument = null;
			PowerWarningHelper.sConfigDocument = dBuilder.parse(fXmlFile);
			PowerWarningHelper.sConfigDocument.getDocumentElement().normalize();
		} catch (Exception ex) {
			// Every exception is swallowed; the only sign of failure is a null document.
			LogUtil.logDebug("PowerWarningHelper]", "[Warning] Fail to open file \"" + path + "\".");
		}
	}

	/**
	 * If no matching item exists, sIsEnableConnector keeps its previous value; if several match,
	 * the last one wins. Any value other than "true" (case-insensitive) parses to false.
	 */
	private static void readConnectorSetting() {
		Element setting = findElement(PowerWarningHelper.sConfigDocument, "Setting", "tab");
		if (setting != null) {
			NodeList itemList = setting.getElementsByTagName("item");
			for (int n = 0; n < itemList.getLength(); n++) {
				Element item = (Element) itemList.item(n);
				if (item.getAttribute("name").equals("EnablePitroadConnector")) {
					PowerWarningHelper.sIsEnableConnector = Boolean.parseBoolean(item.getAttribute("value"));
				}
			}
		}
	}

	/**
	 * Returns the first element with tag tagName whose name attribute equals name, e.g. tab
	 * name="Setting". Returns null for a null document or no match.
	 */
	private static Element findElement(Document doc, String name, String tagName) {
		if (doc != null) {
			NodeList tabList = doc.getElementsByTagName(tagName);
			for (int n = 0; n < tabList.getLength(); n++) {
				Element tab = (Element) tabList.item(n);
				if (tab.getAttribute("name").equals(name)) {
					return tab;
				}
			}
		}
		return null;
	}
}
