package com.htc.pitroad.gametuning.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.engine.EngineBase;
import com.htc.pitroad.gametuning.engine.GameTuningEngine;

/**
 * Base of the game screens. It runs the shared GameTuningEngine, which hands the loaded list to
 * setAppInfos and the search status to setListState of the screen it is attached to. The action
 * bar shows the title, or a search box while a list fragment or the add screen is shown.
 */
public abstract class BaseGameActivity extends Activity {
    protected String tag = "GT BaseGameActivity";

    protected GameTuningEngine engine = null;
    protected AppItem[] appInfos = null;

    protected ListView listView = null;
    protected TextView emptyView = null;
    protected View progressView = null;

    private EditText searchEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        listView = (ListView) findViewById(R.id.game_list);
        emptyView = (TextView) findViewById(R.id.game_list_empty);
        progressView = findViewById(R.id.game_list_progress);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The engine is shared by the game screens. Starting it sets the search type from this
        // activity's class and loads its list.
        engine = GameTuningEngine.getInstance(this);
        engine.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen in front receives the lists and status the engine posts.
        engine.attach(this);
    }

    @Override
    protected void onDestroy() {
        // Only the screen the engine is attached to stops it; a screen closing behind another
        // leaves it running.
        engine.release(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract int getLayoutId();

    /**
     * Receives the list the engine loaded for this screen.
     */
    public abstract void setAppInfos(AppItem[] items);

    public AppItem[] getAppInfos() {
        return appInfos;
    }

    /**
     * Receives the app search status: 0 to 2 while the search runs, 3 (error) or 4 (finished)
     * when it has ended and the list follows.
     */
    public void setListState(int state) {
        Log.d(tag, "[setListState] state = " + state);
        if (appInfos == null) {
            progressView.setVisibility(state < 3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the loaded list, or the empty text when it has no entry.
     */
    protected void showLoadedList(int count) {
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    public void showMainList(boolean show) {
        listView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public EngineBase getEngine() {
        return engine;
    }

    /**
     * Puts a new, empty search box in place of the title.
     */
    public void refreshActionBar() {
        searchEditText = new EditText(getActionBar() != null ? getActionBar().getThemedContext() : this);
        searchEditText.setSingleLine(true);
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(searchEditText, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Puts the title back in place of the search box.
     */
    public void resetDefActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setCustomView(null);
        }
        searchEditText = null;
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }
}
