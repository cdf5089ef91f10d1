package com.htc.pitroad.boost.whitelist;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.htc.pitroad.R;
import com.htc.pitroad.bi.BiBuilders.PrdAccumEventBuilder;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues.BaseStringValue;
import com.htc.pitroad.bi.events.catalog.EventCatalog.WhiteListEvents;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.task.RetrievePreferenceAppsTask;
import com.htc.pitroad.util.LogUtil;

import java.util.List;

/**
 * Rebuilds the stored white list without the checked packages.
 */
public class WhiteListRemoveFragment extends AbstractWhiteListFragment {

	@Override
	public void onResume() {
		super.onResume();
		actionButton.setText(String.format(getButtonText(), 0));
	}

	@Override
	protected void performAction() {
		// The new list is built from scratch and replaces the stored value.
		StringBuilder sb = new StringBuilder("");
		String oldList = BoostPrefs.getWhiteList(activity);
		// An empty stored list splits to [""]. The isEmpty check below skips that entry.
		String[] oldArray = oldList.split("#");
		// Keep every stored package that was not selected for removal
		for (String packagename : oldArray) {
			if (!TextUtils.isEmpty(packagename)) {
				// Matching is exact. Because each stored entry is tested on its own, every copy of
				// a selected package is dropped.
				if (!selectedItems.contains(packagename))
					sb.append(packagename).append("#");
			}
		}

		// Sends one event per selected package, whether or not it was in the stored list.
		for (String packageName : selectedItems) {
			PrdAccumEventBuilder builder = ((PrdAccumEventBuilder) new PrdAccumEventBuilder()
					.setPrdCategory(WhiteListEvents.WHITE_LIST_MANAGE)
					.setAction(WhiteListEvents.REMOVE_SKIPPED_APP)
					.setLabel(new BaseStringValue(packageName)))
					.setValueFlag("add_value_flag",
                            (long) 1);
			BiLogger.getInstance(activity).saveAccumEvent(builder);
		}
		LogUtil.logDebug("WhiteListRemoveFragment",
				"Current white list are " + sb.toString());
		BoostPrefs.setWhiteList(activity, sb.toString());
		// Same split as the add screen: trailing "#" yields no empty element.
		activity.setIgnoredPackages(sb.toString().split("#"));
	}

	@Override
	protected String getButtonText() {
		return getString(R.string.white_list_btn_remove);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_white_list_remove;
	}

	@Override
	protected int getButtonId() {
		return R.id.remove;
	}

	@Override
	protected AsyncTask<Void, Void, List<RunningAppInfo>> createLoadTask() {
		return new RetrievePreferenceAppsTask(activity, adapter);
	}

}
