package com.htc.pitroad.gametuning.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.ui.adapter.AppInfoSelectAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The installed apps not yet in the game list, with a check box each and a search box. Apps that
 * can't be boosted are greyed out. The add button puts the checked apps into the game list.
 */
public class AddGameActivity extends BaseGameActivity implements AdapterView.OnItemClickListener {
    private final String logTag = "GT AddGameActivity";

    private AppInfoSelectAdapter adapter = null;
    private HtcRimButton addButton = null;
    private int selectedCount = 0;

    public AddGameActivity() {
        tag = logTag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_game;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView.setOnItemClickListener(this);

        addButton = (HtcRimButton) findViewById(R.id.add_game_button);
        addButton.setText(String.format(getString(R.string.game_list_btn_add), selectedCount));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddClick();
            }
        });

        refreshActionBar();
        EditText searchBox = getSearchEditText();
        searchBox.setHint(R.string.game_list_search_hint);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (adapter != null) {
                    adapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    @Override
    public void setAppInfos(AppItem[] items) {
        Log.d(logTag, "[setAppInfos] size = " + (items == null ? 0 : items.length));
        appInfos = items != null ? items : new AppItem[0];
        adapter = new AppInfoSelectAdapter(this, new ArrayList<AppItem>(Arrays.asList(appInfos)));
        listView.setAdapter(adapter);
        showLoadedList(adapter.getCount());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The array may be filtered, so position is resolved against what is shown.
        AppItem item = adapter.getItems()[position];
        // Here isEnabled marks an app that can't be boosted; its row is greyed out.
        if (item.isEnabled()) {
            return;
        }
        AppInfoSelectAdapter.ViewHolder holder = (AppInfoSelectAdapter.ViewHolder) view.getTag();
        holder.checkbox.setChecked(!holder.checkbox.isChecked());
        // The check box follows isVisible when the rows are redrawn.
        item.setVisible(holder.checkbox.isChecked());
        selectedCount += holder.checkbox.isChecked() ? 1 : -1;
        addButton.setText(String.format(getString(R.string.game_list_btn_add), selectedCount));

        // Each click toggles the item in the engine's selection.
        engine.selectItem(item, holder.checkbox.isChecked());
    }

    private void onAddClick() {
        Log.d(logTag, "[onAddClick] selected = " + selectedCount);
        if (selectedCount > 0) {
            // 3 is the installed list the items come from, 1000 adds them to the user list.
            engine.applySelectResult(3, 1000);
            setResult(RESULT_OK);
        }
        finish();
    }
}
