// Stand-in for HTC common controls' HtcListItemSingleText: the single text component of a list
// row.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.htc.lib1.cc.R;

public class HtcListItemSingleText extends FrameLayout {

    private final TextView text;

    public HtcListItemSingleText(Context context) {
        this(context, null);
    }

    public HtcListItemSingleText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItemSingleText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        text = new TextView(context);
        text.setTextAppearance(context, R.style.list_primary_m);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START));
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }
}
