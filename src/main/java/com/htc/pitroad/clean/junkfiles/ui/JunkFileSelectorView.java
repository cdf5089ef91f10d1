/*
 * A RelativeLayout that lists SelectableItem rows, each with an icon, two lines of text and a
 * checkbox. It shows the checked count as "checked/total" in a TextView supplied by the caller.
 * setItems must run before any count update or menu handling, since countText and countFormat
 * start null. Checkbox clicks and the select-all or deselect-all menu actions change the items and
 * checkedCount together; checkedCount is a running tally and is never recounted from the items.
 */
package com.htc.pitroad.clean.junkfiles.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.IndexedLayoutAnimationController;

import java.util.List;

public class JunkFileSelectorView extends RelativeLayout {

	private HtcListView listView = null;

	private List<SelectableItem> items = null;
	
	private TextView countText = null;
	private String countFormat = null;

	/**
	 * checkedCount starts from setItems's initialSelectedCount and moves by one per click, so the
	 * caller's starting count must match the items.
	 */
	private int totalCount = 0;
	private int checkedCount = 0;

	public interface SelectableItem {
		String getPrimaryText();
		String getSecondaryText();
		boolean isChecked();
		void setChecked(boolean newState);
		Drawable getIcon();
		void onItemClicked();
		void release();
	}	

	/**
	 * Menu ids added by populateMenu and matched in handleMenuItem. Because they are constant
	 * finals, they can be used as case labels.
	 */
	private final int selectAllId = 10, deselectAllId = 11;	
	
	public JunkFileSelectorView(Context context) {
		super(context);
		inflateLayout(context);
	}

	public JunkFileSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	public JunkFileSelectorView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}
	
	private void inflateLayout(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.junk_file_selector, this, true);		
		listView = (HtcListView) findViewById(R.id.junks_selector);
	}

	/**
	 * The item list is held by reference, and the adapter reads it live, while totalCount is fixed
	 * here. countView and format must be non-null, because the count text is written at once.
	 * Example: 3 of 10 checked fills format with "3/10".
	 */
	public void setItems(List<SelectableItem> items, TextView countView, String format, int initialSelectedCount) {
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final Resources res = this.getResources();
		
		this.items = items;
		totalCount = items.size();
		countText = countView;
		checkedCount = initialSelectedCount;
		countFormat = format;
		
		updateCountText();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				items.get(position).onItemClicked();
			}
		});

		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return this.getItemAt(position);
			}

			public SelectableItem getItemAt(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				final SelectableItem item = items.get(position);

				// Views are reused: a ViewHolder is made only when a row is first inflated. The
				// click listener is replaced on every bind, so it always targets the current item.
				if (convertView == null) {
					convertView = inflater
							.inflate(
									R.layout.junkfiles_htc_listitem_checkbox,
									parent, false);

					ViewHolder viewHolder = new ViewHolder(convertView);
					viewHolder.listItem.setVerticalDividerEnabled(true);
					convertView.setTag(viewHolder);
				}

				
				  final ViewHolder tag = (ViewHolder) convertView.getTag();
	              Drawable drawable = item.getIcon();
	              
	              // Items without an icon fall back to the generic files-group drawable.
	              if (drawable == null)
	              {
	                  drawable = res.getDrawable(R.drawable.icon_category_group_files);
	              }
	              
	              tag.colorIcon.setColorIconImageDrawable(drawable);
				
				tag.text.setPrimaryText(item.getPrimaryText());
				// A null or empty second line is hidden instead of shown blank.
				if (TextUtils.isEmpty(item.getSecondaryText())) {
					tag.text.setSecondaryTextVisibility(View.GONE);
				} else {
					tag.text.setSecondaryTextVisibility(View.VISIBLE);
					tag.text.setSecondaryText(item.getSecondaryText());
				}
				tag.checkBox.setChecked(item.isChecked());
				
				CleanUtils.expandTouchArea(convertView, tag.checkBox, 40);
				
				tag.checkBox
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {				
								// The toggle comes from the item's state, not from the checkbox,
								// and the count moves by one before the item is updated.
								boolean newState = !item.isChecked();

								checkedCount += newState ? 1 : -1;
								
								item.setChecked(newState);
								
								tag.checkBox.setChecked(newState);

								updateCountText();
							}
						});

				return convertView;
			}
		});
	}

	public void animateIn() {
		// Measures with an unspecified width and height to get the natural height. The animation
		// then starts that far below and slides each child into place.
		int the_s = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int the_S = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(the_s, the_S);
		int height = this.getMeasuredHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);
		anim.setInterpolator(new ExpoOutInterpolator());
		anim.setDuration(700);
		IndexedLayoutAnimationController lac = new IndexedLayoutAnimationController(
				anim);
		// Starts each child's animation 0.1 of the duration after the previous one.
		lac.setDelay(0.1f);
		setLayoutAnimation(lac);

		startLayoutAnimation();
	}

	/**
	 * The menu is rebuilt on every call. Select-all is disabled when everything is checked, and
	 * deselect-all when nothing is. With zero items, both are disabled.
	 */
	public boolean populateMenu(Menu menu) {
		menu.clear();
		MenuItem selectAll = menu.add(0, selectAllId, 0, R.string.menu_select_all);
		if (checkedCount == totalCount) {
			selectAll.setEnabled(false);
		}
		MenuItem deselectAll = menu.add(0, deselectAllId, 0, R.string.menu_deselect_all);
		if (checkedCount == 0) {
			deselectAll.setEnabled(false);
		}
		return true;
	}
	
	public boolean handleMenuItem(MenuItem item) {
		int id = item.getItemId();
		
		switch(item.getItemId()) {
		case selectAllId:
		case deselectAllId:
			if (items != null) {
				for (SelectableItem si: items) {
					si.setChecked(id == selectAllId);
				}
			}
			// Sets the tally directly instead of counting, then redraws every row from the items.
			checkedCount = (id == selectAllId) ? totalCount : 0;
			
			updateCountText();
			
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			
			break;
		}
		return true;
	}
	
	private void updateCountText() {
		
		countText.setText(String.format(countFormat, checkedCount + "/" + totalCount));
	}
	


	/**
	 * Looks up a row's views once. The layout must contain R.id.padding, which is hidden in every
	 * row.
	 */
	private static class ViewHolder {
		final HtcListItem listItem;
		final HtcListItemColorIcon colorIcon;
		final HtcListItem2LineText text;
		final CheckBox checkBox;

		ViewHolder(View convertView) {
			listItem = (HtcListItem) convertView;
			colorIcon = (HtcListItemColorIcon) convertView
					.findViewById(R.id.color_icon);
			text = (HtcListItem2LineText) convertView
					.findViewById(R.id.two_line_text);
			checkBox = (CheckBox) convertView.findViewById(R.id.check_box);

			View padding = convertView.findViewById(R.id.padding);

			padding.setVisibility(View.GONE);
		}
	}

}
