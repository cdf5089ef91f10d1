package com.htc.pitroad.gametuning.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.ui.adapter.AppInfoMainAdapter;
import com.htc.pitroad.gametuning.ui.fragment.RemoveGameFragment;
import com.htc.pitroad.gametuning.util.GameTuningUtils;

/**
 * The game list, with a switch per game that turns game boost on or off. The menu opens the add
 * screen and the remove list.
 */
public class GameTuningActivity extends BaseGameActivity implements AdapterView.OnItemClickListener {
    private final String logTag = "GT GameTuningActivity";

    private static final int MENU_ADD = 1;
    private static final int MENU_REMOVE = 2;
    private static final int REQUEST_ADD_GAMES = 1;

    private AppInfoMainAdapter adapter = null;

    public GameTuningActivity() {
        tag = logTag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game_tuning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void setAppInfos(AppItem[] items) {
        Log.d(logTag, "[setAppInfos] size = " + (items == null ? 0 : items.length));
        // The first list is built from the service and the stored user list. A later one follows
        // games added or removed here, so the stored user list is rewritten from it.
        if (appInfos != null) {
            engine.savePreferences(items);
        }
        appInfos = items;

        if (adapter == null) {
            adapter = new AppInfoMainAdapter(this, items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
        showLoadedList(adapter.getCount());
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The switch is hidden where game boost is not supported.
        if (!GameTuningUtils.isGameTuningSupported(this)) {
            return;
        }
        AppInfoMainAdapter.ViewHolder holder = (AppInfoMainAdapter.ViewHolder) view.getTag();
        AppItem item = adapter.getAppInfo(position);

        boolean enable = !holder.toggle.isChecked();
        holder.toggle.setChecked(enable);
        // The switch mirrors isVisible, so the item keeps the new state when rows are redrawn.
        item.setVisible(enable);
        Log.d(logTag, "[onItemClick] " + item.getPackageName() + " enable = " + enable);
        engine.setGameTuningEnabled(item.getPackageName(), enable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Offered once the list is loaded: the add screen needs the service bound by that load.
        if (appInfos != null) {
            menu.add(0, MENU_ADD, 0, R.string.game_list_menu_add);
            if (appInfos.length > 0) {
                menu.add(0, MENU_REMOVE, 0, R.string.game_list_menu_remove);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                engine.clearAddingItems();
                startActivityForResult(new Intent(this, AddGameActivity.class), REQUEST_ADD_GAMES);
                return true;
            case MENU_REMOVE:
                engine.clearAddingItems();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.game_fragment_container, new RemoveGameFragment());
                ft.addToBackStack(null);
                ft.commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_GAMES && resultCode == RESULT_OK) {
            // The added games are in the engine's lists; the rebuilt main list comes back here.
            engine.attach(this);
            engine.updateListItems(4);
        }
    }
}
