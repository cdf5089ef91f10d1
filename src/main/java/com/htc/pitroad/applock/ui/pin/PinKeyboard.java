/*
 * A ten-key numeric pad that inflates its key layout into itself, styles each NumberKey from
 * attributes, and forwards key presses as digits. Every constructor runs applyAttributes. That
 * method inflates the layout, resolves three colors, then wires keys 0 to 9 with their values,
 * labels and colors, registering the keyboard as each key's listener. A pressed key calls
 * onKeyPressed, which passes the key's value to the single OnDigitListener if one is set.
 */
package com.htc.pitroad.applock.ui.pin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.htc.pitroad.AppResources.Styleable;
import com.htc.pitroad.R;

public class PinKeyboard extends RelativeLayout implements
        NumberKey.OnKeyPressListener {

    /**
     * These color fields hold defaults that attributes may override. They are used only during
     * applyAttributes, so changing them later does not restyle the keys.
     */
    private int textOnPressColor = Color.parseColor("#049f88");

    private int backgroundOnPressColor = Color.TRANSPARENT;

    private int defaultColor = Color.parseColor("#049f88");

    public PinKeyboard(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        applyAttributes(context, attrs);
    }

    public interface OnDigitListener {
        void onDigit(int digit);
    }

    private OnDigitListener listener = null;

    public PinKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public PinKeyboard(Context context) {
        super(context);

        applyAttributes(context, null);
    }

    /**
     *    设置键盘的默认颜色和按下时的颜色
     */
    private void applyAttributes(Context context, AttributeSet attributeSet) {

        // Inflation must come before setupKey, since the keys are looked up by id among the
        // inflated children.
        inflate(getContext(), R.layout.applock_pin_keyboard, this);

        // Without attributes or a theme, the hard-coded defaults are used unchanged.
        if (attributeSet != null && context != null &&
                context.getTheme() != null) {
            TypedArray tArray = context.getTheme().obtainStyledAttributes(attributeSet,
                    Styleable.PinKeyboard,
                    0, 0);

            try {
                textOnPressColor = tArray
                        .getColor(1, textOnPressColor);

                // An absent background attribute falls back to the press text color just resolved,
                // not to transparent.
                backgroundOnPressColor = tArray
                        .getColor(
                                2,
                                textOnPressColor);

                defaultColor = tArray.getColor(0,
                        defaultColor);
            } finally {
                tArray.recycle();
            }
        }

        // Each call binds a layout id to the digit sent on press and to the label shown on the
        // key.
        setupKey(R.id.mun_1, 1, "1", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_2, 2, "2", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_3, 3, "3", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_4, 4, "4", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_5, 5, "5", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_6, 6, "6", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_7, 7, "7", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_8, 8, "8", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_9, 9, "9", defaultColor, textOnPressColor,
                backgroundOnPressColor);
        setupKey(R.id.mun_0, 0, "0", defaultColor, textOnPressColor,
                backgroundOnPressColor);
    }

    private void setupKey(int id, int keyValue, String text, int defaultColor,
            int textOnPressColor, int backgroundOnPressColor) {
        // The cast expects the inflated layout to hold a NumberKey under each id.
        final NumberKey key = (NumberKey) findViewById(id);
        key.setKeyListener(this);
        key.setValue(keyValue);
        key.setText(text);
        key.setDefaultColor(defaultColor);
        key.setTextOnPressColor(textOnPressColor);
        key.setBackgroundOnPressColor(backgroundOnPressColor);
    }
    public void setOnDigitListener(OnDigitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onKeyPressed(NumberKey source) {

        // With no listener set, presses still recolor the keys but the digits are dropped.
        if (source != null && listener != null) {
            listener.onDigit(source.getValue());
        }
    }

}
