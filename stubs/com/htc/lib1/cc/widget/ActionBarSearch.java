// Stand-in for HTC common controls' ActionBarSearch: the search field of the action bar, an
// AutoCompleteTextView with a clear icon at its end.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ActionBarSearch extends LinearLayout {

    private final AutoCompleteTextView textView;
    private final ImageView clearIcon;

    public ActionBarSearch(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        textView = new AutoCompleteTextView(context);
        textView.setSingleLine();
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        clearIcon = new ImageView(context);
        clearIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearIcon.setVisibility(View.GONE);
        addView(clearIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setClearIconVisibility(int visibility) {
        clearIcon.setVisibility(visibility);
    }

    public void setClearIconOnClickListener(View.OnClickListener listener) {
        clearIcon.setOnClickListener(listener);
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return textView;
    }
}
