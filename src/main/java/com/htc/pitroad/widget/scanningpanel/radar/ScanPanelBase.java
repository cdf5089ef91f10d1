/*
 * A RelativeLayout base for the scanning panels. It centres a chart background image and stores
 * that bitmap's pixel size in chartWidth and chartHeight, which subclasses use to size their
 * overlays. Subclasses then call inflateTextArea, which lays a text block over every view added
 * before it. The setters write into that block and silently skip when it has not been inflated,
 * but setDisplayMode and slideTextOut need it in place. DisplayMode switches between showing the
 * text views and showing the single icon view.
 */
package com.htc.pitroad.widget.scanningpanel.radar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.pitroad.R;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;

public class ScanPanelBase extends RelativeLayout {
    private static final String TAG = ScanPanelBase.class.getSimpleName();

    public enum DisplayMode {String, Image};

    /**
     * The mode starts as String, so a call to setDisplayMode(String) before any other mode change
     * does nothing.
     */
    private DisplayMode displayMode = DisplayMode.String;
    protected int chartWidth;
    protected int chartHeight;

    private TextView mainTextView;
    private TextView suffixTextView;
    private TextView bottomTextView;
    private TextView bottomTextView2;
    private ImageView iconImageView;

    public ScanPanelBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast expects the chart resource to be a bitmap drawable. The chart size comes from
        // its bitmap, not from the view's measured size.
        BitmapDrawable baseChartDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.pitroad_chart_base);
        ImageView chartBaseImage = new ImageView(context);
        chartBaseImage.setBackground(baseChartDrawable);
        chartWidth = baseChartDrawable.getBitmap().getWidth();
        chartHeight = baseChartDrawable.getBitmap().getHeight();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(chartBaseImage, params);
    }

    protected void inflateTextArea(Context context) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Inflated without a parent, then added below with centred params, so it sits above the
        // views added earlier.
        RelativeLayout textArea = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.junkfiles_text_area, null);
        mainTextView = (TextView) textArea.findViewById(R.id.main_text);
        suffixTextView = (TextView) textArea.findViewById(R.id.suffix_text);
        bottomTextView = (TextView) textArea.findViewById(R.id.bottom_text);
        bottomTextView2 = (TextView) textArea.findViewById(R.id.bottom_text2);
        iconImageView = (ImageView) textArea.findViewById(R.id.icon_image);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Only on a display 1440 pixels wide whose density is not exactly 4.0 are both bottom
        // texts resized to 300 by 160 through CleanUtils.
        if (metrics.widthPixels == 1440 && Float.compare(metrics.density, 4.0f) != 0) {
            CleanUtils.setViewSize(bottomTextView, 300, 160);
            CleanUtils.setViewSize(bottomTextView2, 300, 160);
        }
        addView(textArea, params);
    }

    public String getMainText() {
        // Returns null until inflateTextArea has run.
        return mainTextView != null ? mainTextView.getText().toString() : null;
    }

    public void setMainText(String str) {
        if (mainTextView != null) {
            mainTextView.setText(str);
        }
    }

    public void setSuffixText(String str) {
        if (suffixTextView != null) {
            suffixTextView.setText(str);
        }
    }

    public void setBottomText(String str) {
        if (bottomTextView != null) {
            bottomTextView.setText(str);
        }
    }

    public void setIconImage(Drawable drawable) {
        if (iconImageView != null) {
            iconImageView.setImageDrawable(drawable);
        }
    }

    public void setBottomText2(String str) {
        if (bottomTextView2 != null) {
            bottomTextView2.setText(str);
        }
    }

    public void setDisplayMode(DisplayMode mode) {
        // Returns early when the mode is unchanged, so visibility changes only on a real switch.
        if (displayMode != mode) {
            displayMode = mode;
        } else return;

        // The four text views and the icon are shown one side at a time, never together.
        switch (displayMode) {
            case String:
                mainTextView.setVisibility(View.VISIBLE);
                suffixTextView.setVisibility(View.VISIBLE);
                bottomTextView.setVisibility(View.VISIBLE);
                bottomTextView2.setVisibility(View.VISIBLE);
                iconImageView.setVisibility(View.GONE);
                break;
            case Image:
                mainTextView.setVisibility(View.GONE);
                suffixTextView.setVisibility(View.GONE);
                bottomTextView.setVisibility(View.GONE);
                bottomTextView2.setVisibility(View.GONE);
                iconImageView.setVisibility(View.VISIBLE);
                break;
        };
    }

    public void slideTextOut() {
        // Animates from the main text's line height down to 0 over 650 ms, after a 200 ms delay.
        // With a 60 px line, the main and suffix text start 60 px low and the bottom text starts
        // with a top padding of -60, and all ease back to their normal place.
        ValueAnimator slideTextOutAnimator = ValueAnimator.ofInt(mainTextView.getLineHeight(),0);
        slideTextOutAnimator.setDuration(650);
        slideTextOutAnimator.setInterpolator(new ExpoOutInterpolator());
        slideTextOutAnimator.setStartDelay(200);
        slideTextOutAnimator.start();
        slideTextOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                mainTextView.setTranslationY(val);
                suffixTextView.setTranslationY(val);
                bottomTextView.setPadding(0, -val, 0, 0);
            }});
    }
}
