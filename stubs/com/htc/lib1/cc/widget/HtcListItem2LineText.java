// Stand-in for HTC common controls' HtcListItem2LineText: the text component of a list row, a
// primary text over a secondary text.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.R;

public class HtcListItem2LineText extends LinearLayout {

    private final TextView primary;
    private final TextView secondary;

    public HtcListItem2LineText(Context context) {
        this(context, null);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        primary = new TextView(context);
        primary.setTextAppearance(context, R.style.list_primary_m);
        primary.setSingleLine();
        primary.setEllipsize(TextUtils.TruncateAt.END);
        addView(primary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        secondary = new TextView(context);
        secondary.setTextAppearance(context, R.style.notification_info_m);
        addView(secondary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPrimaryText(CharSequence text) {
        primary.setText(text);
    }

    public void setSecondaryText(CharSequence text) {
        secondary.setText(text);
    }

    public void setSecondaryText(int resId) {
        secondary.setText(resId);
    }

    public void setSecondaryTextVisibility(int visibility) {
        secondary.setVisibility(visibility);
    }

    /** One line, ellipsized at the end, or as many lines as the text needs. */
    public void setSecondaryTextSingleLine(boolean singleLine) {
        secondary.setSingleLine(singleLine);
        secondary.setEllipsize(singleLine ? TextUtils.TruncateAt.END : null);
    }

    /** Disabled texts are dimmed. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        primary.setEnabled(enabled);
        secondary.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
