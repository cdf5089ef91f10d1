/*
 * Hosts the white list screens in one fragment container. The list fragment is added on first
 * creation. The add action item or the remove menu item replaces it with a fragment tagged "add"
 * or "remove" and pushes it on the back stack. Back pops that stack while one of those tagged
 * fragments is visible and otherwise finishes the activity. Public methods swap the action bar's
 * centered view between a title drop-down and a search field and hold an ignoredPackages array for
 * callers to set and read.
 */
package com.htc.pitroad.boost.ui;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.d.d;
import com.htc.lib1.cc.widget.ActionBarHelper;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.b;
import com.htc.lib1.cc.widget.SimpleActionBarDropDown;
import com.htc.pitroad.R;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.boost.whitelist.WhiteListAddFragment;
import com.htc.pitroad.boost.whitelist.WhiteListManageFragment;
import com.htc.pitroad.boost.whitelist.WhiteListRemoveFragment;
import com.htc.pitroad.clean.appmanager.ui.AppMgrThemeColors;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class WhiteListManageActivity extends BoostBaseActivity {
    private MenuItem addMenuItem;
    /**
     * Public, and also reachable through the getter and setter; null until something sets it.
     */
    public String[] ignoredPackages = null;
    String TAG = "WhiteListManageActivity";
    private Fragment listFragment = null;
    /**
     * The most recent add or remove fragment, replaced on each menu choice.
     */
    private Fragment addOrRemoveFragment = null;
    private ActionBarHelper actionBarHelper = null;
    /**
     * titleBar and searchBar are each created once and moved between parents by detachFromParent.
     */
    private SimpleActionBarDropDown titleBar = null;
    private ActionBarSearch searchBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list_manage);
        d.a(AppMgrThemeColors.getInstance(getApplicationContext()));
        ActionBarUtil.createThemeContext(this);
        actionBarHelper = ActionBarUtil.createActionBar(this, true, true);
        titleBar = new SimpleActionBarDropDown(this);
        // Precondition: the activity title must be a String, because any other CharSequence fails
        // this cast.
        titleBar.setPrimaryText((String) getTitle());
        searchBar = new ActionBarSearch(this);
        searchBar.setClearIconVisibility(View.VISIBLE);
        // The clear icon only empties the text field; the search bar itself stays in place.
        searchBar.setClearIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                searchBar.getAutoCompleteTextView().setText("");
            }
        });
        // Runs only when the layout has the container. When there is saved state, the fragment
        // manager restores the fragments already in it, so adding the list fragment again would
        // create a second copy; listFragment stays null in that case.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }
            this.listFragment = new WhiteListManageFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, this.listFragment);
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_white_list_manage, menu);
        // Id 2 is added in code and always shown in the bar; onOptionsItemSelected matches the
        // same literal 2.
        menu.add(0, 2, 0, R.string.whilte_list_actionbar_add_btn).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        addMenuItem = menu.findItem(2);
        addMenuItem.setIcon(getResources().getDrawable(R.drawable.icon_btn_add_dark));
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // A transaction is begun for every item but committed only in the two fragment cases.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        switch (item.getItemId()) {
            case 2:
                LogUtil.logDebug(TAG, "Go to add ignore list");
                this.addOrRemoveFragment = new WhiteListAddFragment();
                ft.replace(R.id.fragment_container, this.addOrRemoveFragment, "add");
                // The back-stack entry lets popBackStack return to the list fragment.
                ft.addToBackStack(null);
                ft.commit();
                break;
            case R.id.remove_from_list:
                LogUtil.logDebug(TAG, "Go to remove ignore list");
                this.addOrRemoveFragment = new WhiteListRemoveFragment();
                ft.replace(R.id.fragment_container, this.addOrRemoveFragment, "remove");
                ft.addToBackStack(null);
                ft.commit();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * A tagged fragment counts only while isVisible is true. When neither is showing, back closes
     * the activity even if the back stack still has entries.
     */
    private void handleBack() {
        Fragment fragmentForAdd = getFragmentManager().findFragmentByTag("add");
        Fragment fragmentForRemove = getFragmentManager().findFragmentByTag("remove");
        boolean isAddingFragmentVisible = false;
        boolean isRemovingFragmentVisible = false;
        if (null != fragmentForAdd)
            isAddingFragmentVisible = fragmentForAdd.isVisible();
        if (null != fragmentForRemove)
            isRemovingFragmentVisible = fragmentForRemove.isVisible();
        if ((isAddingFragmentVisible || isRemovingFragmentVisible)) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public TrackerWrapper getWrapper() {
        return new TrackerWrapper(ActivityNames.WhiteListManage.name);
    }

    /**
     * Pops one back-stack entry without the visibility check that handleBack makes.
     */
    public void popFragment() {
        getFragmentManager().popBackStack();
    }

    public ActionBarSearch getSearchBar() {
        return searchBar;
    }

    public b getActionBarContainer() {
        return this.actionBarHelper.getContainer();
    }

    /**
     * Clears the text before showing it, so an earlier query does not reappear when the same
     * search bar instance is reused.
     */
    public void showSearchBar() {
        b ab = this.actionBarHelper.getContainer();
        removeCenteredChildren(ab);
        searchBar.getAutoCompleteTextView().setText("");
        ab.addCenterView(detachFromParent(searchBar));
    }

    public void showTitleBar() {
        b ab = this.actionBarHelper.getContainer();
        removeCenteredChildren(ab);
        ab.addCenterView(detachFromParent(titleBar));
    }

    /**
     * A view can have only one parent, and adding one that still has a parent throws
     * IllegalStateException, so this removes it from the old parent first. Null passes through
     * unchanged.
     */
    private View detachFromParent(View v) {
        if (v == null) {
            return v;
        }
        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent != null) {
            parent.removeView(v);
        }
        return v;
    }

    /**
     * Matching children are collected first and removed after the loop; removing while indexing
     * would shift later children down and skip some of them.
     */
    public void removeCenteredChildren(ViewGroup vg) {
        if (vg == null) {
            return;
        }

        List<View> toBeRemove = new ArrayList<View>();
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = vg.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Children without ActionBar.LayoutParams carry no gravity to test and are kept.
            if (params == null || !(params instanceof ActionBar.LayoutParams)) {
                continue;
            }
            // Only the horizontal bits are compared, so gravity CENTER, which also holds
            // CENTER_VERTICAL, still counts as centered, while START or END does not.
            if ((((ActionBar.LayoutParams) params).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                toBeRemove.add(child);
            }
        }
        for (View view : toBeRemove) {
            vg.removeView(view);
        }
        toBeRemove.clear();
    }

    public String[] getIgnoredPackages() {
        return ignoredPackages;
    }

    public void setIgnoredPackages(String[] ignoredPackages) {
        this.ignoredPackages = ignoredPackages;
    }
}
