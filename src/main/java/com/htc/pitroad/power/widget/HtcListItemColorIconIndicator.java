/*
 * Inflates a layout holding a colour icon and an indicator image with a background, and places the
 * indicator over the icon's badge corner each time the icon drawable is set. The badge corner read
 * from the icon is kept in static fields, so every instance shares the last valid values and can
 * still place its indicator while its own icon reports no size yet. The remaining setters change
 * the indicator's image, background colour and visibility. Each setter checks for null the views
 * it reads from the inflated layout.
 */
package com.htc.pitroad.power.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.htc.pitroad.R;
import com.htc.pitroad.clean.HtcListItemColorIcon;
import com.htc.pitroad.util.LogUtil;

/**
 * The Class HtcListItemColorIconIndicator.
 */
public class HtcListItemColorIconIndicator extends LinearLayout {

    // context
    private Context context;

    // Color Icon
    private HtcListItemColorIcon colorIcon;
    /**
     * -1 means no badge position has been seen yet; the indicator is placed only once both values
     * are positive.
     */
    private static int badgeRight = -1;
    private static int badgeBottom = -1;

    // indicator image
    private ImageView indicatorImage;
    private ImageView indicatorBg;
    private FrameLayout indicatorLayout;

    /**
     * Sets the icon and then moves the indicator so its bottom lines up with the badge bottom and
     * it is centred on the badge's right edge. Example: a badge at right 80, bottom 80 and a 24x24
     * background give a top margin of 56 and a start margin of 68.
     */
    public void setColorIconImageDrawable(Drawable drawable){
        if(colorIcon != null){
            colorIcon.setColorIconImageDrawable(drawable);
            int r = colorIcon.getmBadgeRight();
            int b = colorIcon.getmBadgeBottom();
            //NOTE -- if still can't get icon image size (width or height is 0), use the size which got before
            if(r > 0 && b > 0){
                badgeRight = r;
                badgeBottom = b;
                LogUtil.logDebug("HtcListItemColorIconIndicator", "mBadgeRight:" + r);
                LogUtil.logDebug("HtcListItemColorIconIndicator", "mBadgeBottom:" + b);
            }
        }

        // Any exception while placing the indicator is logged, and the indicator keeps its
        // previous margins.
        try{
            if(badgeRight > 0 && badgeBottom > 0 && indicatorBg != null) {
                Drawable d = indicatorBg.getBackground();
                if(d != null) {
                    final int w = d.getIntrinsicWidth();
                    final int h = d.getIntrinsicHeight();
                    LogUtil.logDebug("HtcListItemColorIconIndicator", "mIndicator_bg w:" + w);
                    LogUtil.logDebug("HtcListItemColorIconIndicator", "mIndicator_bg h:" + h);
                    // The background's intrinsic size is the indicator size; a drawable without
                    // one, reporting 0 or -1, leaves the layout unchanged.
                    if(w > 0 && h > 0){
                        // The cast requires indicatorLayout's parent to be a FrameLayout.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) indicatorLayout.getLayoutParams();
                        //Top margin = Bottom margin - indicator h
                        layoutParams.setMargins(0, badgeBottom - h, 0, 0);
                        layoutParams.setMarginStart(badgeRight - (w/2));
                        indicatorLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        }catch (Exception e){
            LogUtil.logException("HtcListItemColorIconIndicator", "update the indicator layout failed.", e);
        }
    }

    public void setIndicatorImageResource(int resId){
        if(indicatorImage != null) {
            indicatorImage.setImageResource(resId);
        }
    }

    public void setIndicatorBGColor(int color){
        if(indicatorBg !=null){
            // The background must be a GradientDrawable, because of this cast.
            GradientDrawable gd = (GradientDrawable) indicatorBg.getBackground();
            if(gd != null) {
                // mutate gives this view its own drawable state, so the colour change does not
                // reach other views that share the same background resource.
                gd = (GradientDrawable) gd.mutate();
                gd.setColor(color);
            }
        }
    }

    public void setIndicatorVisible(int visibility){
        if(indicatorImage != null && indicatorBg != null) {
            // Image and background are always shown or hidden together; nothing changes unless
            // both views exist.
            indicatorImage.setVisibility(visibility);
            indicatorBg.setVisibility(visibility);
        }
    }

    /**
     * Instantiates a new htc list item color icon indicator.
     *
     * @param context
     *            the context
     */
    public HtcListItemColorIconIndicator(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new htc list item color icon indicator.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public HtcListItemColorIconIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcListItemColorIconIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this LinearLayout
     * before the lookups below.
     */
    private void initViews(){

        LogUtil.logDebug("HtcListItemColorIconIndicator", "init()++");

        LayoutInflater.from(context).inflate(R.layout.power_optimizer_customize_list_icon, this, true);

        colorIcon = (HtcListItemColorIcon)findViewById(R.id.power_list_icon);
        indicatorImage = (ImageView)findViewById(R.id.power_list_indicator);
        indicatorBg = (ImageView)findViewById(R.id.power_list_indicator_bg);
        indicatorLayout = (FrameLayout)findViewById(R.id.power_list_indicator_layout);
    }

}
