/*
 * Builds the row view for one tab item in an editable list. For a given position it reads the
 * title, badge count and checked and enabled state from the TabItemSource, then lays out a
 * checkbox, the title, an optional badge and a reorder handle in a RelativeLayout wrapped in an
 * HtcListItem. Layout rules tie the children together by id, so the title stretches from the
 * checkbox to either the badge or the handle. Check changes are written back to the source, and a
 * layout listener widens the checkbox's touch area whenever the row height changes. A new view is
 * built on every call; convertView and parent are not used.
 */
package com.htc.lib1.cc.view.tabbar;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.view.tabbar.TabBarModel.TabItemSource;
import com.htc.lib1.cc.view.tabbar.TabBarUtils.TabBarColors;
import com.htc.lib1.cc.view.tabbar.TabBarUtils.TabBarDimens;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem;

/**
 *  Class for building item view
 *
 */
public class TabItemViewBuilder {
    private Context context;
    private TabItemSource dataSource;
    /**
     * Read inside createView, so changing it affects only views built afterward.
     */
    private int textAppearance = R.style.list_primary_m;
    
    public TabItemViewBuilder(Context context, TabItemSource dataSource) {
        this.context = context;
        this.dataSource = dataSource;
    }
    /**
     * The listeners below capture this position, so each one keeps calling the source with the
     * position the row was built for.
     */
    public View createView(final int position, View convertView, ViewGroup parent) {
        final CharSequence title = dataSource.getTitle(position);
        int mMarginRightMiddle = TabBarDimens.getMarginMedium(context);
        int badgeCount = dataSource.getBadgeCount(position);
        // A zero or negative count means no badge, and the title then extends up to the reorder
        // handle.
        boolean showBadge = badgeCount > 0;
        TextView mBadgeView = null;
        
        if (showBadge) {
            LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            param.addRule(RelativeLayout.LEFT_OF, android.R.id.edit);

            mBadgeView = new TextView(context);
            mBadgeView.setId(android.R.id.message);
            // For example, 7 shows "(7)", while 100 or more shows "(99+)".
            if (badgeCount < 100) mBadgeView.setText("(" + badgeCount + ")");
            else                  mBadgeView.setText("(99+)");
            mBadgeView.setTextAppearance(context, R.style.notification_info_m);
            mBadgeView.setTextColor(TabBarColors.getCategoryColor(context));
            mBadgeView.setGravity(Gravity.CENTER_VERTICAL);
            mBadgeView.setLayoutParams(param);
            mBadgeView.setPadding(0, 0, mMarginRightMiddle, 0);
        }
        
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.RIGHT_OF, android.R.id.checkbox);
        // RelativeLayout resolves these rules by id, not by the order children are added, so the
        // badge can be added after the title.
        param.addRule(RelativeLayout.LEFT_OF, showBadge?android.R.id.message:android.R.id.edit);

        TextView mTitleView = new TextView(context);
        mTitleView.setText(title);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setTextAppearance(context, textAppearance);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setLayoutParams(param);
        mTitleView.setPadding(mMarginRightMiddle, 0, mMarginRightMiddle, 0);


        LayoutParams checkOverlayParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkOverlayParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        checkOverlayParam.addRule(RelativeLayout.CENTER_VERTICAL);

        HtcCheckBox mCheckbox = new HtcCheckBox(context);
        mCheckbox.setId(android.R.id.checkbox);
        mCheckbox.setLayoutParams(checkOverlayParam);
        // Initial state is set before the listener is attached, so it does not call setItemChecked
        // back into the source.
        mCheckbox.setChecked(dataSource.isItemChecked(position));
        mCheckbox.setEnabled(dataSource.isItemEnabled(position));
        // Keeps focus with the row rather than the checkbox inside it.
        mCheckbox.setFocusable(false);
        mCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            // When the reset changes the box, this listener runs again with the source's own
            // value, which the source is asked to accept.
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // revert the checkbox when the source rejects the change
                if (!dataSource.setItemChecked(position,isChecked)) buttonView.setChecked (dataSource.isItemChecked(position));
            }
        });

        
        LayoutParams param2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param2.addRule(RelativeLayout.CENTER_VERTICAL);

        ImageView mImageViewReorder = new ImageView(context);
        // The badge and title layout rules refer to this id.
        mImageViewReorder.setId(android.R.id.edit);
        mImageViewReorder.setLayoutParams(param2);
        mImageViewReorder.setImageResource(R.drawable.common_rearrange_rest);

        RelativeLayout mContainerView = new RelativeLayout(context);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
        mContainerView.setLayoutParams(layoutParam);
        // The checkbox must stay the container's first child, because the layout listener looks
        // for it at index 0.
        mContainerView.addView(mCheckbox);
        mContainerView.addView(mTitleView);
        if (showBadge) {
            mContainerView.addView(mBadgeView);
        }
        mContainerView.addView(mImageViewReorder);

        HtcListItem result = new HtcListItem(context);
        // The container must be the item's first child for the same lookup.
        result.addView(mContainerView);
        result.setContentDescription(title);

        result.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(View v, int left, int top, int right,
                  int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

              // Runs only when the height changes. For example, the first layout from 0 to 96 px
              // tall maps the square from (0,0) to (96,96) at the row's left edge onto the
              // checkbox.
              if ((bottom-top != oldBottom-oldTop)) {
                  if (v instanceof HtcListItem) {

                      ViewGroup mListItem = (ViewGroup)v;

                      // These type checks skip the delegate if the child structure is not the one
                      // built above.
                      if (mListItem.getChildCount() > 0 && mListItem.getChildAt(0) instanceof RelativeLayout) {
                          ViewGroup mContainer = (ViewGroup) mListItem.getChildAt(0);

                          if (mContainer.getChildCount() > 0 && mContainer.getChildAt(0) instanceof HtcCheckBox) {

                              // enlarge the checkbox touch area to a square of the item height
                              v.setTouchDelegate(new TouchDelegate(
                                      new Rect(0, 0, (bottom-top), (bottom-top)),
                                      mContainer.getChildAt(0)));

                          }
                      }
                  }
              }
          }
        });
        return result;
    }
    
    /**
     * Affects only views created after this call; existing rows keep their style.
     */
    public void setTextAppearance(int resId){
        textAppearance = resId;
    }
}
