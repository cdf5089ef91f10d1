/*
 * Base screen for boost activities: its menu's white-list item opens WhiteListManageActivity with
 * request code 0, and any result for that code raises whiteListReturned for subclasses to act on.
 * The menu is kept once created, so setMenuVisible can show or hide its main group later.
 */
package com.htc.pitroad.boost.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.pitroad.R;
import com.htc.pitroad.bi.TrackerProvider;

import java.text.DecimalFormat;

public abstract class BoostBaseActivity extends Activity implements TrackerProvider {

    /**
     * Set by onActivityResult and never cleared here, so subclasses must reset it after handling
     * it.
     */
    protected boolean whiteListReturned = false;
    protected DecimalFormat decimalFormat = null;
    private Menu mOptionsMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One optional decimal place: 2.56 formats as "2.6" and 3.0 as "3".
        decimalFormat = new DecimalFormat("#.#");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_boost, menu);
        mOptionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.action_white_list:
                startActivityForResult(new Intent().setClass(this, WhiteListManageActivity.class), 0);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, counts as a return from the white list.
        if (requestCode == 0) {
            whiteListReturned = true;
        }
    }

    protected void setMenuVisible(boolean visible) {
        if (mOptionsMenu != null) {
            mOptionsMenu.setGroupVisible(R.id.main_menu_group, visible);
        }
    }

}
