/*
 * Backs an expandable list with four fixed group positions: 0 holds app caches, 1 holds APK files,
 * 2 holds temp/log/ad file categories built on demand by loadGroups, and 3 holds other junk items.
 * Group titles and group-level selected flags live in the static JunkGroups list, while item
 * selection lives in the data managers. A checkbox click in a group row or a child row updates
 * both sides. refreshCheckBoxes then re-syncs the visible checkboxes from each row's tags, and
 * ChangeListener.onSelectionChanged fires. refreshData(true) marks the category list stale, so the
 * next loadGroups call rebuilds it.
 */
package com.htc.pitroad.clean.junkfiles.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.clean.JunkCategory;
import com.htc.pitroad.clean.junkfiles.data.CacheDataManager;
import com.htc.pitroad.clean.junkfiles.data.CacheItem;
import com.htc.pitroad.clean.junkfiles.data.FileDataManager;
import com.htc.pitroad.clean.junkfiles.data.FileWrapper;
import com.htc.pitroad.clean.junkfiles.data.JunkGroup;
import com.htc.pitroad.clean.junkfiles.data.JunkGroups;
import com.htc.pitroad.clean.junkfiles.data.JunkItem;
import com.htc.pitroad.clean.junkfiles.data.MemoryDataManager;
import com.htc.pitroad.clean.junkfiles.data.Selectable;
import com.htc.pitroad.util.AppIconLoader;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.parallaxlistview.ParallaxExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class JunkFileExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * refreshCheckBoxes walks the rows currently attached to this list after every click.
	 */
	final private ParallaxExpandableListView listView;

	private Context context = null;
	private LayoutInflater inflater = null;

	/**
	 * When false, checkboxes are drawn disabled. The flag is only read while rows are built, so
	 * the list must be redrawn to show a change.
	 */
	private boolean selectable = false;

	private CacheDataManager cacheCollection = null;
	private FileDataManager fileCollection = null;
	private MemoryDataManager otherJunkCollection = null;

	private ChangeListener changeListener = null;

	/**
	 * Child data of group 2. loadGroups clears and refills this same list object, so every caller
	 * holding it sees a rebuild.
	 */
	private List<FileCategory> groups = new ArrayList<FileCategory>();
	/**
	 * Set to true by refreshData(true) and cleared by loadGroups after it rebuilds. Writes happen
	 * under lock.
	 */
	private volatile boolean groupsStale = true;
	final private Object lock = new Object();

	public interface ChangeListener {
		public void onSelectionChanged();
	}

	public JunkFileExpandableAdapter(Context context,
			ParallaxExpandableListView listView,
			ChangeListener changeListener,
			CacheDataManager cacheCollection,
			FileDataManager fileDataCollection,
			MemoryDataManager otherJunkCollection) {
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		this.changeListener = changeListener;

		this.cacheCollection = cacheCollection;
		this.fileCollection = fileDataCollection;
		this.otherJunkCollection = otherJunkCollection;
		
		this.listView = listView;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * The count comes from JunkGroups, but the child methods only handle positions 0 to 3; any
	 * further group reports no children.
	 */
	@Override
	public int getGroupCount() {
		return JunkGroups.getGroups().size();
	}

	/**
	 * For position 2 this goes through loadGroups, so asking for the count can rebuild a stale
	 * category list.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 0) {
			return cacheCollection.getCacheItems().size();
		}

		if (groupPosition == 1) {
			return fileCollection.getFiles(JunkCategory.GroupType.APK).size();
		}

		if (groupPosition == 2) {
			return loadGroups().size();
		}

		if (groupPosition == 3) {			
			return otherJunkCollection.getItems().size();
		}
		
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return JunkGroups.getGroups().get(groupPosition);
	}

	/**
	 * Each branch indexes a live manager list, so childPosition must be valid for that list at
	 * call time. Positions beyond 3 give null.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {		
		if (groupPosition == 0) {
			return cacheCollection.getCacheItems().get(childPosition);
		}

		if (groupPosition == 1) {

			return fileCollection.getFiles(JunkCategory.GroupType.APK).get(
					childPosition);
		}

		if (groupPosition == 2) {
			return loadGroups().get(childPosition);
		}

		if (groupPosition == 3) {		
			return otherJunkCollection.getItems().get(childPosition);
		}

		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * A new row is inflated on every call instead of reusing convertView, so each row's click
	 * listener is bound to its own groupPosition.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		HtcListItem root = null;

		root = (HtcListItem) inflater.inflate(
				R.layout.junkfiles_htc_listitem_group, null);

		root.setVerticalDividerEnabled(true);

		if (root != null) {
			final JunkGroup junkGroup = JunkGroups.getGroups()
					.get(groupPosition);
			// refreshCheckBoxes reads back the row tag as a Selectable and the checkbox stored
			// under R.id.check_box.
			root.setTag(junkGroup);
			root.setTag(R.id.check_box, root.findViewById(R.id.check_box));

			ImageView expendIcon = (ImageView) root
					.findViewById(R.id.group_indicator);

			if (isExpanded) {
				expendIcon.setImageResource(R.drawable.common_collapse);
			} else {
				expendIcon.setImageResource(R.drawable.common_expand);
			}

			HtcListItem2LineText text = (HtcListItem2LineText) root
					.findViewById(R.id.one_line_text);
			text.setSecondaryTextVisibility(View.GONE);

			text.setPrimaryText(junkGroup.title);

			final CheckBox checkBox = (CheckBox) root
					.findViewById(R.id.check_box);
			checkBox.setEnabled(selectable);

			checkBox.setChecked(junkGroup.selected);
			
			// Passes 40 directly, whereas getChildView converts 40 with dpToPx first.
			CleanUtils.expandTouchArea(root, checkBox, 40);
			
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The new state inverts the group's stored flag, not the checkbox's drawn
					// state. The group flag is set first, then pushed down to every item in that
					// group's data.
					boolean newState = !JunkGroups.getGroups().get(groupPosition).selected;
					JunkGroups.setGroupSelected(groupPosition, newState);
										
					if (groupPosition == 0) {
						cacheCollection.setAllSelected(newState);
					} else if (groupPosition == 1) {
						fileCollection.setAllSelected(JunkCategory.GroupType.APK, newState);
					} else if (groupPosition == 2) {
						// Each category in turn calls setChecked on every file it holds.
						for (FileCategory category: loadGroups()) {
							category.setChecked(newState);
						}
					} else if (groupPosition == 3) {
						otherJunkCollection.setAllSelected(newState);
					}
					
					// Rows are not rebuilt here. Visible checkboxes, including those of expanded
					// children, are re-synced from their tags so they show the change that was
					// pushed down.
					refreshCheckBoxes();
					if (changeListener != null) {
						changeListener.onSelectionChanged();
					}
				}
			});
		}

		return root;
	}

	/**
	 * The child type depends on the group: CacheItem for group 0, a FileWrapper for group 1, a
	 * FileCategory for group 2 and a JunkItem for group 3. The row is inflated fresh every time.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		String labelText = null;
		Drawable iconDrawable = null;
		long size = 0;

		Object childObject = getChild(groupPosition, childPosition);

		View root = null;
		String apkPkgName = null;
		boolean itemChecked = false;

		switch (groupPosition) {
		case 0:
			
			// Cache rows get the checkbox layout only when getCanDelete is true. Otherwise there
			// is no checkbox, and the checkbox block below skips group 0.
			int resId = cacheCollection.getCanDelete() ? R.layout.junkfiles_htc_listitem_checkbox : R.layout.junkfiles_htc_listitem;							
			root = (HtcListItem) inflater
					.inflate(resId, null);
			if (cacheCollection.getCanDelete()) {
				((HtcListItem) root).setVerticalDividerEnabled(true);
			}

			CacheItem item0 = (CacheItem) childObject;

			iconDrawable = item0.icon;
			labelText = item0.label;
			size = item0.size;
			apkPkgName = item0.packageName;
			itemChecked = item0.selected;
			break;
		case 1:
		case 2:
			root = (HtcListItem) inflater.inflate(
					R.layout.junkfiles_htc_listitem_checkbox, null);

			((HtcListItem) root).setVerticalDividerEnabled(true);

			FileWrapper item1 = (FileWrapper) childObject;

			iconDrawable = item1.getIcon();
			// Category rows put "checked/total" into the title. For example, 2 of 5 files checked
			// gives "2/5", which fills the "(%1$s)" that getName swapped in. The size shown is
			// checkedSize, not the total size.
			if (item1 instanceof FileCategory) {
				FileCategory category = ((FileCategory) item1);
				int checkedCount = category.getCheckedCount();
				int totalCount = category.getChildren().size();
				labelText = String.format(category.getName(), checkedCount + "/" + totalCount);
				size = category.checkedSize;
			} else {
				labelText = item1.getName();
				size = item1.getSize();
			}

			itemChecked = item1.isSelected();
			break;
		case 3:
			root = (HtcListItem) inflater.inflate(
					R.layout.junkfiles_htc_listitem_checkbox, null);

			((HtcListItem) root).setVerticalDividerEnabled(true);

			JunkItem item3 = (JunkItem) childObject;

			iconDrawable = item3.icon;
			labelText = item3.label;
			size = item3.size;
			apkPkgName = item3.packageName;
			itemChecked = item3.selected;
			break;
		}

		// These are the same two tags as in getGroupView, so refreshCheckBoxes treats group rows
		// and child rows alike.
		root.setTag(childObject);
		root.setTag(R.id.check_box, root.findViewById(R.id.check_box));

		// icon
		HtcListItemColorIcon colorIcon = (HtcListItemColorIcon) root
				.findViewById(R.id.color_icon);
		// A drawable on the item wins. Otherwise the icon is loaded by package name, which only
		// groups 0 and 3 set.
		if (iconDrawable != null) {
			colorIcon.setColorIconImageDrawable(iconDrawable);			
		} else {
			if (apkPkgName != null) {
				AppIconLoader.loadIntoColorIcon(context, apkPkgName, colorIcon);
			}
		}
		colorIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		HtcListItem2LineText text = (HtcListItem2LineText) root
				.findViewById(R.id.two_line_text);
		text.setPrimaryText((CharSequence) labelText);
		// Other-junk items of size 0 show an empty second line instead of a formatted zero.
		if (3 == groupPosition && 0 == size) {
			text.setSecondaryText("");
		}
		else {
			text.setSecondaryText(CleanUtils.formatFileSize(context, size));
		}

		// Covers every row whose layout has a checkbox; group 0 rows have one only when deletion
		// is allowed.
		if (root != null
				&& ((groupPosition == 0 && cacheCollection.getCanDelete())
						|| groupPosition == 1 || (groupPosition == 2) || (groupPosition == 3))) {
			CheckBox checkBox = (CheckBox) root.findViewById(R.id.check_box);
			checkBox.setEnabled(selectable);
			checkBox.setChecked(itemChecked);

			// Here the 40 is converted with dpToPx before it is used as the touch-area margin.
			CleanUtils.expandTouchArea(root, checkBox, CleanUtils.dpToPx(context.getResources(), 40.0f));

			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each branch toggles one item and then updates the group flag. Unchecking
					// always clears the flag; checking sets it only when the whole group is now
					// selected. For example, checking the last unchecked cache item marks group 0
					// selected.
					if (groupPosition == 0) {
						CacheItem item = cacheCollection.getCacheItems()
								.get(childPosition);
						boolean newState = !item.selected;
						cacheCollection.setItemSelected(childPosition,
								newState);

						if (newState) {
							if (cacheCollection.isAllSelected()) {
								JunkGroups.setGroupSelected(groupPosition,
										newState);
							}
						} else {
							JunkGroups.setGroupSelected(groupPosition,
									newState);
						}
					} else if (groupPosition == 1) {
						FileWrapper item = fileCollection.getFiles(JunkCategory.GroupType.APK).get(
								childPosition);
						boolean newState = !item.isSelected();
						item.setChecked(newState);

						if (newState) {
							if (fileCollection.isAllSelected(JunkCategory.GroupType.APK)) {
								JunkGroups.setGroupSelected(groupPosition,
										newState);
							}
						} else {
							JunkGroups.setGroupSelected(groupPosition,
									newState);
						}
					} else if (groupPosition == 2) {
						// Group 2 has no manager-level all-selected check, so it scans the
						// categories itself. A category counts as selected only when every one of
						// its files is checked.
						List<FileCategory> categories = loadGroups();
						
						FileCategory category = categories.get(childPosition);
						boolean newState = !category.isSelected();
						category.setChecked(newState);

						if (newState) {
							boolean selectAll = true;

							for (FileWrapper fw : categories) {
								if (!fw.isSelected()) {
									selectAll = false;
									break;
								}
							}

							if (selectAll) {
								JunkGroups.setGroupSelected(groupPosition,
										newState);
							}
						} else {
							JunkGroups.setGroupSelected(groupPosition,
									newState);
						}
					} else if (groupPosition  == 3) {
						JunkItem item = otherJunkCollection.getItems().get(childPosition);
						boolean newState = !item.selected;
						otherJunkCollection.setItemSelected(childPosition, newState);
						
						if (newState) {
							if (otherJunkCollection.isAllSelected()) {
								JunkGroups.setGroupSelected(groupPosition,
										newState);
							}
						} else {
							JunkGroups.setGroupSelected(groupPosition,
									newState);
						}
					}
					
					refreshCheckBoxes();

					if (changeListener != null) {
						changeListener.onSelectionChanged();
					}					
				}
			});
		}
		
		return root;
	}
	
	/**
	 * Only attached rows are touched; other rows get their state when getView builds them again.
	 * The tag of every list item row must be a Selectable, because the cast is not checked.
	 */
	private void refreshCheckBoxes() {
		for (int i = 0, n = listView.getChildCount(); i < n; i++) {
			View view = listView.getChildAt(i);
			
			if (!(view instanceof HtcListItem)) continue;
			
			Selectable item = (Selectable) listView.getChildAt(i).getTag();
			
			CheckBox box = (CheckBox) view.getTag(R.id.check_box);
			
			if (item == null || box == null) {
				continue;
			}
			
			box.setChecked(item.isSelected());
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Builds one FileCategory for each of temp, log and ad, in that order, skipping any type with
	 * no files. This means group 2 child positions shift when a type is empty. The returned list
	 * is the shared field.
	 */
	private List<FileCategory> loadGroups() {
		synchronized (lock) {
			if (groupsStale) {
				groups.clear();
				// One listener is shared by all categories. When any category's all-selected state
				// flips, it recomputes group 2's flag and writes it directly to JunkGroups entry
				// 2, without setGroupSelected, so nothing is pushed down to the other categories.
				// The inner loadGroups call cannot deadlock on the same thread, because
				// synchronized is reentrant.
				FileWrapper.StateListener listener = new FileWrapper.StateListener() {
					@Override  
					public void onCheckedChanged(FileWrapper child, boolean newState) {
						LogUtil.logDebug("FileDataCollection", "onCheckedStateChange:" + child.getName()
								+ ",newState:" + newState);
						
						List<FileCategory> categories = loadGroups();
		
						boolean allSelected = true;
		
						LogUtil.logDebug("FileDataCollection", "iterate fdc checked state");
						for (FileCategory category: categories) {
							LogUtil.logDebug("FileDataCollection", category.getName() + " --> isChecked():"
									+ category.isSelected());
		
							if (!category.isSelected()) {
								allSelected = false;
								break;
							}
						}
		
						JunkGroups.getGroups().get(2).selected = allSelected;
					}
				};
				JunkCategory.GroupType[] types = {
						JunkCategory.GroupType.TEMP,
						JunkCategory.GroupType.LOG,
						JunkCategory.GroupType.AD
				};
				
				for (JunkCategory.GroupType type : types) {
					List<FileWrapper> files = fileCollection.getFiles(type);
					if (files.size() != 0) {
						FileCategory category = new FileCategory(context, type.getTitleRes(), type.getIconRes()); 
						category.setChildren(files);
						groups.add(category);
						category.setListener(listener);
					}
				}
				
				// Cleared only after every category is built and wired, so a rebuild is not
				// repeated on later calls.
				groupsStale = false;
			}
		}

		return groups;
	}

	/**
	 * true forces the category list to be rebuilt on next access; false only redraws with the
	 * current data.
	 */
	public void refreshData(boolean dataChanged) {
		if (dataChanged) {
			synchronized (lock) {
				groupsStale = true;
			}
		}
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * A virtual directory that groups the files of one junk type. It registers itself as each
	 * file's listener and keeps checkedCount and checkedSize up to date as files change. It
	 * forwards a change only when its own all-selected state flips.
	 */
	private final static class FileCategory implements FileWrapper, FileWrapper.StateListener {
		final private Context context;
		final private int titleResId;
		final private int iconResId;
		private long totalSize = 0;
		long checkedSize = 0;
		private int checkedCount = 0;
		final private Drawable icon;
		private StateListener listener = null;
		
		final private List<FileWrapper> children = new ArrayList<FileWrapper>();
		
		FileCategory(Context context, int titleResId, int iconResId) {
			this.context = context;
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.icon = context.getResources().getDrawable(iconResId);
		}
		
		/**
		 * Counts files that are already selected, so the starting counters match the data.
		 */
		public void setChildren(List<FileWrapper> files) {
			children.clear();
			children.addAll(files);
			checkedCount = 0;
			checkedSize = 0;
			for(FileWrapper file: children) {			
				file.setListener(this);	
				totalSize += file.getSize();
				
				if (file.isSelected()) {
					checkedCount++;
					checkedSize += file.getSize();
				}
			}
		}
		
		@Override
		public void onCheckedChanged(FileWrapper child, boolean newState) {
			// Example: with 3 files of which 2 are checked, checking the third raises the count to
			// 3, isSelected flips from false to true, and the listener fires with true. Changes
			// that do not cross the all-checked boundary are not forwarded. Each child must report
			// only real state changes, or the counters drift.
			boolean sameState = isSelected();
			
			checkedCount += (newState ? 1 : -1);
			
			checkedSize = checkedSize + (newState? child.getSize() : -child.getSize());
			
			boolean isChecked = isSelected();
			
			if (listener != null && sameState != isChecked) {
				listener.onCheckedChanged(this, isChecked);
			}
		}

		@Override
		public long getSize() {
			return totalSize;
		}

		@Override
		public List<FileWrapper> getChildren() {
			return children;
		}

		/**
		 * A category has no path, cannot be deleted and always reports that it exists.
		 */
		@Override
		public String getPath() {
			return null;
		}

		@Override
		public boolean isSelected() {
			// An empty category would count as selected (0 == 0), but loadGroups never builds an
			// empty one.
			return checkedCount == children.size();
		}

		@Override
		public void setChecked(boolean newState) {
			for (FileWrapper child: children) {
				child.setChecked(newState);
			}
		}

		@Override
		public String getName() {
			// Swaps the integer placeholder for a string one, so getChildView can pass the
			// "checked/total" text.
			return context.getResources().getString(titleResId).replace("(%1$d)", "(%1$s)");
		}

		@Override
		public void setIcon(Drawable icon) {
			return;
		}

		@Override
		public Drawable getIcon() {
			return icon;
		}

		@Override
		public boolean isDirectory() {
			return true;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		@Override
		public boolean delete() {
			return false;
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public DeleteMode getMode() {
			return null;
		}

		@Override
		public void setListener(StateListener listener) {
			this.listener = listener;
		}

		public int getCheckedCount() {
			return checkedCount;
		}

	}
}
