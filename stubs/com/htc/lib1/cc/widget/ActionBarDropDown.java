// Stand-in for HTC common controls' ActionBarDropDown: the title block of the action bar, a
// primary text (id primary) over an optional secondary text.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.R;

public class ActionBarDropDown extends LinearLayout {

    private final TextView primary;
    private final TextView secondary;

    public ActionBarDropDown(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        primary = new TextView(context);
        primary.setId(R.id.primary);
        primary.setTextAppearance(context, android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        primary.setSingleLine();
        primary.setEllipsize(TextUtils.TruncateAt.END);
        addView(primary, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        secondary = new TextView(context);
        secondary.setTextAppearance(context, android.R.style.TextAppearance_Material_Widget_ActionBar_Subtitle);
        secondary.setSingleLine();
        secondary.setEllipsize(TextUtils.TruncateAt.END);
        secondary.setVisibility(View.GONE);
        addView(secondary, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPrimaryText(String text) {
        primary.setText(text);
    }

    /** Shows the secondary text below the primary one; an empty text hides it. */
    public void setSecondaryText(String text) {
        secondary.setText(text);
        secondary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
