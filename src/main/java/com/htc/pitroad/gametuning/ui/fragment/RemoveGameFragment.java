/*
 * Screen for picking games to remove from the tuning list. It builds an AppInfoSelectAdapter over
 * the activity's apps with every checkbox starting cleared. Each toggle is reported to the
 * GameTuningEngine and mirrored on the item. The button applies the selection through the engine,
 * refreshes its list and returns to the previous screen.
 */
package com.htc.pitroad.gametuning.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.engine.GameTuningEngine;
import com.htc.pitroad.gametuning.ui.BaseGameActivity;
import com.htc.pitroad.gametuning.ui.adapter.AppInfoSelectAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoveGameFragment extends BaseGameListFragment {
    private final String logTag = "GT RemoveFmg";

    public RemoveGameFragment() {
        // Appends to the inherited tag, giving "GT BaseFmg GT RemoveFmg" in base-class logs.
        tag += " " + logTag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_game_list_remove;
    }

    @Override
    protected int getButtonId() {
        return R.id.remove;
    }

    @Override
    protected String getButtonText() {
        return getString(R.string.game_list_btn_remove);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (actionButton != null) {
            // The button count comes from the engine's getSearchStatus rather than from the base
            // class's selectedCount.
            int count = ((GameTuningEngine) gameData).getSearchStatus();
            actionButton.setText(String.format(getButtonText(), count));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<AppItem> list = new ArrayList<>(Arrays.asList(((BaseGameActivity) context).getAppInfos()));

        // Clearing visible before building the adapter makes each copied item, and so each
        // checkbox, start unchecked.
        for (AppItem appItem : list) {
            appItem.setVisible(false);
        }
        adapter = new AppInfoSelectAdapter(getActivity(), list);
        ListView listView = (ListView) getActivity().findViewById(R.id.sellist);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (gameData != null) {
            ((GameTuningEngine) gameData).ensureWorkerHandler();
        }
    }

    @Override
    protected void onListItemClick(AppInfoSelectAdapter.ViewHolder holder, int position) {
        Log.d(logTag, "[onListItemClick] position = " + position);

        // getItems returns the filtered array, so position matches the tapped row even while a
        // search is active.
        AppItem[] tmpAppInfoArray = ((AppInfoSelectAdapter) adapter).getItems();

        ((GameTuningEngine) gameData).selectItem(tmpAppInfoArray[position], holder.checkbox.isChecked());
        // Writing the checkbox state back to the item keeps getView from showing a stale state
        // when the row is redrawn or recycled.
        tmpAppInfoArray[position].setVisible(holder.checkbox.isChecked());

        Log.d(logTag, "[onListItemClick] name = " + tmpAppInfoArray[position].getLabel() +
                " enabled = " + tmpAppInfoArray[position].isVisible() + " data = " + tmpAppInfoArray);
    }

    @Override
    protected void onButtonClick() {
        Log.d(logTag, "[onButtonClick]");
        ((GameTuningEngine) gameData).applySelectResult(2, 1001);
        ((GameTuningEngine) gameData).updateListItems(4);
        getFragmentManager().popBackStack();
    }
}
