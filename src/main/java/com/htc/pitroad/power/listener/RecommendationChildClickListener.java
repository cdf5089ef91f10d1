/*
 * Lets a tap anywhere on a recommendation row toggle that row's check box, and reports the click
 * as handled.
 */
package com.htc.pitroad.power.listener;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.ExpandableListView;

import com.htc.pitroad.R;
import com.htc.pitroad.util.LogUtil;

public class RecommendationChildClickListener implements ExpandableListView.OnChildClickListener {
    private static final String TAG = "[Pw]RecommendationOnChildClickListener";

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        LogUtil.logDebug(TAG, "onChildClick+");
        AppCompatCheckBox checkBox = (AppCompatCheckBox) v.findViewById(R.id.check_box);
        if (checkBox != null) {
            // performClick runs the box's own click handling, so its listeners fire as they would
            // for a direct tap.
            checkBox.performClick();
        }
        return true;
    }
}
