/*
 * Shared base for screens that pick apps from a searchable list and act on them with one button.
 * Subclasses supply the layout, button id, button text and handlers. This class inflates the
 * layout, wires the button, and hooks the host activity's search box so each keystroke runs the
 * adapter's filter. While attached, it hides the activity's main list and restores it on detach.
 * Item clicks toggle the row checkbox and keep a running selection count on the button, then hand
 * off to the subclass.
 */
package com.htc.pitroad.gametuning.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.engine.EngineBase;
import com.htc.pitroad.gametuning.ui.BaseGameActivity;
import com.htc.pitroad.gametuning.ui.adapter.AppInfoSelectAdapter;

public abstract class BaseGameListFragment extends Fragment implements AdapterView.OnItemClickListener {
    protected String tag = "GT BaseFmg";
    /**
     * Goes up or down on each click as a checkbox turns on or off. It starts at zero for every new
     * fragment instance.
     */
    protected int selectedCount = 0;

    protected ArrayAdapter<AppItem> adapter = null;
    protected Context context = null;
    protected EngineBase gameData = null;

    protected View rootView = null;
    protected EditText searchBox = null;
    protected TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.d(tag, "[onTextChanged]");
            // The adapter stays null until a subclass assigns it, so keystrokes before then are
            // skipped.
            if (adapter !=null) {
                adapter.getFilter().filter(charSequence);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    protected HtcRimButton actionButton = null;
    protected View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClick();
        }
    };

    @Override
    public void onAttach(Context context) {
        Log.d(tag, "[onAttach]");
        this.context = context;
        ((BaseGameActivity)this.context).showMainList(false);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.d(tag, "[onDetach]");
        ((BaseGameActivity)this.context).showMainList(true);

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Log.d(tag, "[onDestroyView]");

        super.onDestroyView();

        // The search box belongs to the activity and outlives this view. The watcher has to be
        // removed, or it would keep filtering this fragment's adapter.
        if (searchBox != null) {
            searchBox.removeTextChangedListener(searchWatcher);
        }

        ((BaseGameActivity)getActivity()).resetDefActionBar();

        //hide soft-input
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = ((BaseGameActivity) context).getCurrentFocus();
        // With nothing focused, a throwaway View is used so getWindowToken can still be called on
        // a non-null receiver.
        if(currentView==null){
            currentView = new View(context);
        }
        if(imm!=null){
            imm.hideSoftInputFromWindow(currentView.getWindowToken(),0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "[onCreateView]");

        rootView = inflater.inflate(getLayoutId(), container, false);

        actionButton = (HtcRimButton) rootView.findViewById(getButtonId());
        actionButton.setOnClickListener(actionClickListener);

        ((BaseGameActivity)getActivity()).refreshActionBar();
        searchBox = ((BaseGameActivity)getActivity()).getSearchEditText();

        searchBox.setHint(getResources().getString(R.string.game_list_search_hint));
        if (searchBox != null) {
            searchBox.addTextChangedListener(searchWatcher);
        }

        // The engine is fetched from the activity only once and kept across view re-creation.
        if(gameData == null) {
            gameData = ((BaseGameActivity)getActivity()).getEngine();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(tag, "[onActivityCreated]");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(tag, "[onResume]");
        super.onResume();
        // The options menu is requested here and emptied in onCreateOptionsMenu, so no menu items
        // show while this screen is up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        Log.d(tag, "[onPause]");
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(tag, "[onItemClick]");

        // The tag cast assumes rows were built by AppInfoSelectAdapter, so subclasses must use
        // that adapter for any list this listener is set on.
        final AppInfoSelectAdapter.ViewHolder holder = (AppInfoSelectAdapter.ViewHolder)view.getTag();
        holder.checkbox.setChecked(!holder.checkbox.isChecked());

        if (holder.checkbox.isChecked()) {
            selectedCount++;
        } else {
            selectedCount--;
        }

        // getButtonText is used as a format string with the count as its one argument. For
        // example, two checked rows give selectedCount 2 as that argument.
        actionButton.setText(String.format(getButtonText(), selectedCount));

        onListItemClick(holder, position);
    }

    protected abstract void onListItemClick(AppInfoSelectAdapter.ViewHolder holder, int position);

    protected abstract String getButtonText();

    protected abstract int getLayoutId();

    protected abstract int getButtonId();

    protected abstract void onButtonClick();
}
