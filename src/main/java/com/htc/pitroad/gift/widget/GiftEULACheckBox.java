/*
 * Combines a check box with an agreement label whose text holds two tappable links, one for the
 * terms and one for the privacy policy, and forwards check changes and link taps to listeners the
 * caller sets. The label is built from a string resource by appending a second anchor after the
 * first closing anchor. Each URL span is then swapped for a styled clickable span that routes by
 * whether its URL contains "tos" or "ppolicy". A custom movement method fires the span under a
 * touch, and the check box's touch area is enlarged through a touch delegate each time it is laid
 * out. Listeners may be set any time after construction, because the callbacks read the fields
 * only when an event happens.
 */
package com.htc.pitroad.gift.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.pitroad.R;

public class GiftEULACheckBox extends RelativeLayout implements View.OnLayoutChangeListener{

    private CheckBox checkBox = null;
    private TextView label = null;

    /**
     * Each of these listeners may stay null; the matching events still arrive and are then
     * ignored.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
    private View.OnClickListener tosClickListener = null;
    private View.OnClickListener privacyPolicyClickListener = null;

    public GiftEULACheckBox(Context context) {
        super(context);
        initViews(context);
    }

    public GiftEULACheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GiftEULACheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.gift_eula_checkbox_layout, this, true);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        label = (TextView) findViewById(R.id.checkbox_label);
        // Registered so the enlarged touch area is recomputed whenever the check box moves or
        // resizes.
        checkBox.addOnLayoutChangeListener(this);
        setupStatementText(context);
    }

    private void setupStatementText(Context context) {
        final Resources res = context.getResources();
        // Every closing anchor tag in the resource string gets a privacy policy anchor appended
        // after it, and one fixed phrase is swapped for another, before the HTML is parsed into
        // spans; a string with no anchor gains no link.
        Spanned statement = Html.fromHtml(
                context.getResources().getString(R.string.eula_agree_statement)
                        .replace("</a>",
                                "</a> & <a href='http://ppolicy'>" +
                                        res.getString(R.string.consent_htcprivacy_txt) + "</a>")
                        .replace("服務條款", "活動辦法"),
                null,
                null);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(statement);
        URLSpan[] spans = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
        // Each URL span is replaced over the same character range by a clickable span, so a tap
        // runs a listener instead of opening the URL.
        for (final URLSpan span : spans) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    // Routing is by substring and the terms check comes first, so a URL containing
                    // both keys goes to the terms listener; a URL containing neither does nothing.
                    if (span.getURL().toString().contains("tos")) {
                        if (tosClickListener != null) {
                            tosClickListener.onClick(view);
                        }
                    } else if (span.getURL().toString().contains("ppolicy")) {
                        if (privacyPolicyClickListener != null) {
                            privacyPolicyClickListener.onClick(view);
                        }
                    }
                }
                @Override
                public void updateDrawState(TextPaint ds) // override updateDrawState
                {
                    // Fixed link colour, RGB 0, 102, 204, used in place of the theme's link
                    // colour.
                    ds.setColor(Color.rgb(0, 102, 204));
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            };
            strBuilder.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // URLSpan is itself a ClickableSpan, so leaving it in place would let the movement
            // method pick it and open the raw URL.
            strBuilder.removeSpan(span);
        }
        label.setText(strBuilder);
        // Zero before and after widen nothing: only spans covering the touched character offset
        // count.
        label.setMovementMethod(new ClickableSpanMovementMethod(0, 0));

        // The inner check box reports through this wrapper so the outer listener can be set or
        // replaced after construction.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(compoundButton, b);
                }
            }
        });
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public void setOnTOSClickListener(final View.OnClickListener listener) {
        this.tosClickListener = listener;
    }

    public void setOnPrivacyPolicyClickListener(final View.OnClickListener listener) {
        this.privacyPolicyClickListener = listener;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (view == checkBox) {
            // Extend the touch area 50 px beyond the checkbox bounds on each side. The bounds are
            // in this layout's coordinates, so the delegate is installed here.
            setTouchDelegate(new TouchDelegate(new Rect(left - 50, top - 50, right + 50, bottom + 50),
                    checkBox));
        }
    }

    /**
     * Turns touches on a TextView into clicks on the clickable span under the finger; before and
     * after widen the searched character range on each side of the touched offset.
     */
    private static class ClickableSpanMovementMethod extends ScrollingMovementMethod {

        private final int before;
        private final int after;

        ClickableSpanMovementMethod(int before, int after) {
            this.before = before;
            this.after = after;
        }

        @Override public boolean onTouchEvent(TextView widget, Spannable buffer,
            MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts the touch point to text layout coordinates by removing padding and
                // adding scroll: a tap at x 40 with 16 px padding and no scroll lands at x 24.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                // When several spans overlap the range, the first one returned wins.
                ClickableSpan[] link = buffer.getSpans(offset-before, offset+after,
                    ClickableSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // On down the link text is only selected, highlighting it; the click fires
                        // on the matching up event.
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                    }
                    // Consuming the event keeps the scrolling movement method from also handling a
                    // link tap.
                    return true;
                } else {
                    // A touch off every link clears the selection and falls through to normal
                    // scrolling.
                    Selection.removeSelection(buffer);
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
