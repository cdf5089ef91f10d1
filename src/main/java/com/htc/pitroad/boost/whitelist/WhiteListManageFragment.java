package com.htc.pitroad.boost.whitelist;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.pitroad.R;
import com.htc.pitroad.boost.adapter.WhitelistAdapter;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.task.RetrievePreferenceAppsTask;
import com.htc.pitroad.boost.ui.WhiteListManageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view of the stored white list. It shows the title bar, not the search bar used by the
 * add and remove screens.
 */
public class WhiteListManageFragment extends Fragment {
	protected View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_white_list_manage, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// rootView was set in onCreateView, which runs before onActivityCreated.
		ListView listView = (ListView) rootView.findViewById(R.id.whitelist);
		WhitelistAdapter adapter = new WhitelistAdapter(getActivity(), new ArrayList<RunningAppInfo>());
		listView.setAdapter(adapter);
		// The adapter starts empty. This task loads the stored packages off the UI thread and then
		// fills it.
		AsyncTask<Void, Void, List<RunningAppInfo>> task = new RetrievePreferenceAppsTask(
				(WhiteListManageActivity) getActivity(), adapter);
		task.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		((WhiteListManageActivity) getActivity()).showTitleBar();
	}
}
