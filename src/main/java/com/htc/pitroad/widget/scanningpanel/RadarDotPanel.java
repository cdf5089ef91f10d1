/*
 * A scanning panel with a scanner icon and a RadarView dot ring, both centred on the chart base
 * and both beneath the text area. One looping ValueAnimator sweeps 0 to 360 degrees every 3100 ms
 * at a linear rate. Its listener turns the icon and passes the same angle to the ring.
 * startScanning regenerates the dots, shows the icon and text, and starts the sweep. stopScanning
 * clears the dots, hides the icon, switches to image mode and fades out before stopping the sweep.
 * The constructor ends in that stopped state.
 */
package com.htc.pitroad.widget.scanningpanel;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.pitroad.R;
import com.htc.pitroad.widget.scanningpanel.radar.RadarView;
import com.htc.pitroad.widget.scanningpanel.radar.ScanPanelBase;

public class RadarDotPanel extends ScanPanelBase {
    ImageView scannerIcon;
    ValueAnimator rotationAnimator;
    private RadarView dotRing;

    public RadarDotPanel(Context context, AttributeSet attrs){
        super(context, attrs);
        scannerIcon = new ImageView(context);
        scannerIcon.setImageResource(R.drawable.pitroad_boost_scanner);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(scannerIcon, params);
        dotRing = new RadarView(context, chartWidth, chartHeight,4);
        LayoutParams params2 = new LayoutParams(chartWidth, chartHeight);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(dotRing, params2);
        inflateTextArea(context);
        setDisplayMode(DisplayMode.Image);
        rotationAnimator = ValueAnimator.ofFloat(0, 360);
        rotationAnimator.setDuration(3100);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.addUpdateListener(rotationListener);
        // Leaves a new panel idle: no dots, icon hidden, and image mode instead of text.
        stopScanning();
    }

    public void startScanning() {
        dotRing.regenerate();
        scannerIcon.setVisibility(View.VISIBLE);
        setDisplayMode(DisplayMode.String);
        startRotation();
    }

    public void stopScanning() {
        dotRing.clearDots();
        scannerIcon.setVisibility(View.GONE);
        setDisplayMode(DisplayMode.Image);
        fadeOutRotation();
    }

    private void startRotation() {
        // Does nothing if a sweep is already running. Otherwise it cancels any fade still in
        // flight and restores full opacity before the sweep restarts.
        if (!rotationAnimator.isRunning()) {
            scannerIcon.animate().cancel();
            scannerIcon.setAlpha(1.0f);
            rotationAnimator.addUpdateListener(rotationListener);
            rotationAnimator.start();
        }
    }

    private void fadeOutRotation(){
        scannerIcon.animate().alpha(0)
                .setDuration(160)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The sweep stops only after the 160 ms fade completes, and its listener
                        // is detached at that point.
                        if (rotationAnimator.isRunning()) {
                            rotationAnimator.cancel();
                            rotationAnimator.removeUpdateListener(rotationListener);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * As a field initializer this runs before the constructor body, so it is non-null when the
     * constructor registers it. Each frame gives the same angle to both the icon rotation and the
     * ring.
     */
    ValueAnimator.AnimatorUpdateListener rotationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float current = (float)animation.getAnimatedValue();
            scannerIcon.setRotation(current);
            dotRing.onSweep(current);
        }
    };
}
