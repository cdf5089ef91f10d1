package com.htc.pitroad.boost.whitelist;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.adapter.WhitelistSelectAdapter;
import com.htc.pitroad.boost.adapter.WhitelistSelectListener;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.ui.WhiteListManageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the add and remove screens. It lists apps with check boxes and tracks which packages
 * are checked. The action button runs performAction and then pops this screen.
 */
public abstract class AbstractWhiteListFragment extends Fragment implements
		WhitelistSelectListener {
	/**
	 * This field is static, so all instances share it. It is assigned in onActivityCreated before
	 * createLoadTask runs, because the subclasses read it there and in performAction.
	 */
	static WhiteListManageActivity activity = null;
	protected int checkedCount = 0;
	protected ArrayAdapter<RunningAppInfo> adapter = null;
	protected View rootView = null;
	protected List<String> selectedItems = new ArrayList<String>();
	protected TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The adapter stays null until onActivityCreated, and text can change before then.
			if (adapter != null)
				adapter.getFilter().filter(s);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	protected Button actionButton = null;

	protected View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			performAction();
			((WhiteListManageActivity) getActivity()).popFragment();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);

		// The layout from getLayoutId must hold an HtcRimButton under getButtonId and a ListView
		// with id whitelist. Otherwise the cast or the next call fails.
		actionButton = (HtcRimButton) rootView.findViewById(getButtonId());
		actionButton.setOnClickListener(actionClickListener);
		ListView listView = (ListView) rootView.findViewById(R.id.whitelist);
		listView.setOnItemClickListener(new ItemCheckClickListener());
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (WhiteListManageActivity) getActivity();
		// The adapter starts empty. The task from createLoadTask fills it.
		adapter = new WhitelistSelectAdapter(activity,
				new ArrayList<RunningAppInfo>());
		((WhitelistSelectAdapter) adapter).setSelectionListener(this);
		ListView listView = (ListView) rootView.findViewById(R.id.whitelist);
		listView.setAdapter(adapter);
		// The adapter must be assigned before this call, because the subclasses hand it to their
		// task.
		AsyncTask<Void, Void, List<RunningAppInfo>> task = createLoadTask();
		task.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.showSearchBar();
		setHasOptionsMenu(true);
		activity.getSearchBar().getAutoCompleteTextView()
				.addTextChangedListener(searchWatcher);
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.getSearchBar().getAutoCompleteTextView()
				.removeTextChangedListener(searchWatcher);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item, so this screen shows no options menu entries.
		menu.clear();
	}

	@Override
	public void onSelectionChanged(boolean isSelect, String packageName) {
		// checkedCount moves in step with selectedItems. remove drops only the first matching
		// entry.
		if (isSelect) {
			checkedCount++;
			selectedItems.add(packageName);
		} else {
			checkedCount--;
			selectedItems.remove(packageName);
		}
		// getButtonText must be a format string that takes the count as its one integer argument.
		actionButton.setText(String.format(getButtonText(), checkedCount));
	}

	protected abstract void performAction();

	protected abstract String getButtonText();

	protected abstract int getLayoutId();

	protected abstract int getButtonId();

	protected abstract AsyncTask<Void, Void, List<RunningAppInfo>> createLoadTask();

	// Forwards a click on the row to its check box
	class ItemCheckClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox_sel);
			// Rows without the check box are ignored. Calling performClick runs the box's own
			// click handling instead of flipping its state directly.
			if (checkBox != null)
				checkBox.performClick();
		}
	}
}
