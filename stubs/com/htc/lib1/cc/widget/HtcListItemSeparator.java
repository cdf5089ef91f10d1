// Stand-in for HTC common controls' HtcListItemSeparator: the section header row of a list, a
// text at its start and an optional one at its end, on a separator band.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.htc.lib1.cc.R;

public class HtcListItemSeparator extends FrameLayout {

    private final TextView startText;
    private final TextView endText;

    public HtcListItemSeparator(Context context) {
        this(context, 0, 0);
    }

    /**
     * type 0 puts the first text at the start, any other type centres it; mode 0 is the band for
     * a bright list, 1 the one for a dark list.
     */
    public HtcListItemSeparator(Context context, int type, int mode) {
        super(context);
        startText = new TextView(context);
        endText = new TextView(context);
        init(mode);
        if (type != 0) {
            ((LayoutParams) startText.getLayoutParams()).gravity = Gravity.CENTER;
        }
    }

    private void init(int mode) {
        Context context = getContext();
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_l);
        int band = getResources().getDimensionPixelSize(R.dimen.margin_m);
        setPadding(margin, band, margin, band);
        int textColor;
        if (mode == 1) {
            setBackgroundColor(getResources().getColor(R.color.cc_dark_category_color));
            textColor = Color.WHITE;
        } else {
            setBackgroundColor(getResources().getColor(R.color.cc_separator_color));
            textColor = getResources().getColor(R.color.dark_primaryfont_color);
        }
        for (TextView text : new TextView[] { startText, endText }) {
            text.setTextAppearance(context, android.R.style.TextAppearance_Material_Body2);
            text.setTextColor(textColor);
            text.setSingleLine();
            text.setEllipsize(TextUtils.TruncateAt.END);
        }
        addView(startText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
        endText.setVisibility(View.GONE);
        addView(endText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /** Sets text index 0 (the start text) or 1 (the end text). */
    public void a(int index, String text) {
        if (index == 0) {
            startText.setText(text);
        } else {
            endText.setText(text);
            endText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
