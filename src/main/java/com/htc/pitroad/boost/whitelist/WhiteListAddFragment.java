package com.htc.pitroad.boost.whitelist;

import android.os.AsyncTask;

import com.htc.pitroad.R;
import com.htc.pitroad.bi.BiBuilders.PrdAccumEventBuilder;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues.BaseStringValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog.WhiteListEvents;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.task.RetrieveAllAppsTask;
import com.htc.pitroad.util.LogUtil;

import java.util.List;

/**
 * Appends the checked packages to the stored white list.
 */
public class WhiteListAddFragment extends AbstractWhiteListFragment {

	@Override
	public void onResume() {
		super.onResume();
		// On every resume the label is reset to show a count of 0.
		actionButton.setText(String.format(
				getButtonText(), 0));
	}

	@Override
	protected void performAction() {
		// The white list is stored as package names separated by "#"
		StringBuilder sb = new StringBuilder(
				BoostPrefs.getWhiteList(activity));
		for (String packageName : selectedItems) {
			// Every entry ends with "#". For example, "a#" plus b gives "a#b#". Duplicates are not
			// checked for here.
			sb.append(packageName).append("#");
			// Sends one analytics event per added package, with value 1.
			PrdAccumEventBuilder builder = ((PrdAccumEventBuilder) new PrdAccumEventBuilder()
					.setPrdCategory(WhiteListEvents.WHITE_LIST_MANAGE)
					.setAction(WhiteListEvents.ADD_SKIPPED_APP)
					.setLabel(new BaseStringValue(packageName)))
					.setValueFlag(
							"add_value_flag",
                            (long) 1);
			BiLogger.getInstance(activity).saveAccumEvent(builder);
		}
		LogUtil.logDebug("WhiteListAddFragment",
				"Current white list are " + sb.toString());
		BoostPrefs.setWhiteList(activity, sb.toString());
		// split drops trailing empty strings, so "a#b#" gives [a, b]. This keeps the activity's
		// ignored list in line with the stored list.
		activity.setIgnoredPackages(sb.toString().split("#"));
	}

	@Override
	protected String getButtonText() {
		return getString(R.string.white_list_btn_add);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_white_list_add;
	}

	@Override
	protected int getButtonId() {
		return R.id.add;
	}

	@Override
	protected AsyncTask<Void, Void, List<RunningAppInfo>> createLoadTask() {
		return new RetrieveAllAppsTask(activity, adapter);
	}

}
