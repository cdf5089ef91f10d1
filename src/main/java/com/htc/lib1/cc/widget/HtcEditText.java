/*
 * An EditText whose background is a tinted state drawable chosen by a bright (0) or dark (1) mode,
 * and whose height never drops below that of the rest input-field drawable. initAttributes reads
 * the style, builds the colour triplets and the minimum height, and calls setMode only when the
 * layout gave no background of its own. setMode builds its drawable through createModeDrawable,
 * which wraps resources with createBackgroundDrawable and combines them in createStateDrawable.
 * onMeasure and setEnabled then apply the minimum height and the disabled alpha, both taken from
 * fields set during initialization.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewDebug;
import android.widget.EditText;

import com.htc.lib1.cc.R;
import com.htc.lib1.cc.bubble.TintDrawable;
import com.htc.lib1.cc.util.ThemeUtil;

public class HtcEditText extends EditText {

    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private int restBackgroundRes;
    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private int pressedBackgroundRes;
    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private int textAppearance = 0;
    private Drawable background;
    private Drawable modeDrawable;

    @ViewDebug.ExportedProperty(category = "CommonControl", mapping = {
            @ViewDebug.IntToString(from = 0, to = "MODE_BRIGHT_BACKGROUND"),
            @ViewDebug.IntToString(from = 1, to = "MODE_DARK_BACKGROUND")
    })
    private int mode = 0;
    @ViewDebug.ExportedProperty(category = "CommonControl")
    private int categoryColor;
    private TintDrawable.Triplet brightColors;
    private TintDrawable.Triplet darkColors;
    @ViewDebug.ExportedProperty(category = "CommonControl")
    private int minHeight;
    @ViewDebug.ExportedProperty(category = "CommonControl", resolveId = true)
    private float disabledAlpha = 0.0f;

    public HtcEditText(Context context) {
        this(context, null);
    }

    public HtcEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.htcEditTextStyle);
    }

    public HtcEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HtcEditText, defStyle,
                R.style.htcEditTextStyleDefault);
        // The styleable reuses android attribute slots: panelBackground holds the rest drawable,
        // panelFullBackground the pressed one, and textAppearanceLarge the bright-mode text
        // appearance.
        restBackgroundRes = attributes.getResourceId(
                R.styleable.HtcEditText_android_panelBackground, R.drawable.common_inputfield_rest);
        pressedBackgroundRes = attributes.getResourceId(
                R.styleable.HtcEditText_android_panelFullBackground, R.drawable.common_inputfield_pressed);
        textAppearance = attributes.getResourceId(
                R.styleable.HtcEditText_android_textAppearanceLarge, R.style.input_default_m);

        disabledAlpha = attributes.getFloat(
                R.styleable.HtcEditText_android_disabledAlpha, 0.5F
        );

        int defaultColor = context.getResources().getColor(R.color.HtcEditText_color_empty);
        int textColor = attributes.getColor(R.styleable.HtcEditText_android_textColorPrimary,
                defaultColor);
        categoryColor = ThemeUtil.getThemeColor(getContext(),
                R.styleable.ThemeColor_light_category_color);
        // Both triplets are identical. The category colour tints the pressed and focused states,
        // and the text colour tints every other state, following the order in which
        // createColorStateList assigns the three values.
        brightColors = new TintDrawable.Triplet(categoryColor, categoryColor, textColor);
        darkColors = new TintDrawable.Triplet(categoryColor, categoryColor, textColor);
        background = attributes.getDrawable(R.styleable.HtcEditText_android_background);

        // mode is resolved even when an explicit background means setMode is skipped, so
        // setEnabled still picks its alpha from it.
        mode = BackgroundModeUtil.resolveMode(attributes.getInt(R.styleable.HtcEditText_backgroundMode, 0));
        attributes.recycle();

        // The minimum height is the rest drawable's intrinsic height, so the view is never shorter
        // than that drawable.
        minHeight = context.getResources().getDrawable(restBackgroundRes).getIntrinsicHeight();

        if (background == null) {
            setMode(mode);
        }
        setMinHeight(minHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        // Only the height is raised. For example, a measured height of 40 with minHeight 48 is
        // reported as 48 even if the parent's spec asked for less, and the width stays as
        // measured.
        if (measuredHeight < minHeight) {
            setMeasuredDimension(getMeasuredWidth(), minHeight);
        }
    }

    @Deprecated
    public static ColorStateList createColorStateList(int[] colors) {
        // ColorStateList uses the first spec that matches, so the empty state, which matches
        // everything, must come last. colors must hold one entry per state in this order.
        int[][] states = {View.PRESSED_STATE_SET, View.FOCUSED_STATE_SET, View.EMPTY_STATE_SET};
        return new ColorStateList(states, colors);
    }

    @Deprecated
    public static Drawable createBackgroundDrawable(TintDrawable.Triplet colors, Drawable background) {
        return TintDrawable.wrapWithTint(background,
                createColorStateList(new int[]{colors.getFirst(), colors.getSecond(), colors.getThird()}));
    }

    private static Drawable createStateDrawable(Drawable pressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        // Pressed and focused both map to the pressed drawable, but only when enabled. The empty
        // spec comes last as a catch-all, so a disabled field always shows the normal drawable.
        drawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        drawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    private Drawable createModeDrawable(int _mode) {
        Drawable normalDrawable = null;
        Drawable pressedDrawable;
        Resources res = getResources();
        switch (_mode) {
            case 1:
                // Dark mode always uses the fixed dark resources and ignores the configured rest
                // and pressed ids.
                normalDrawable = res.getDrawable(R.drawable.common_b_inputfield_rest);
                normalDrawable = createBackgroundDrawable(darkColors, normalDrawable);
                pressedDrawable = res.getDrawable(R.drawable.common_b_inputfield_pressed);
                pressedDrawable = createBackgroundDrawable(darkColors, pressedDrawable);
                break;
            case 0:
                // A resource id of 0 falls back to the default bright drawables.
                pressedDrawable = res.getDrawable(
                        pressedBackgroundRes == 0 ? R.drawable.common_inputfield_pressed : pressedBackgroundRes);
                pressedDrawable = createBackgroundDrawable(brightColors, pressedDrawable);
                normalDrawable = res.getDrawable(
                        restBackgroundRes == 0 ? R.drawable.common_inputfield_rest : restBackgroundRes);
                normalDrawable = createBackgroundDrawable(brightColors, normalDrawable);
                break;
            default:
                // setMode only ever passes 0 or 1, so it never reaches this branch. Here both
                // drawables stay null.
                pressedDrawable = null;
                break;
        }
        return createStateDrawable(pressedDrawable, normalDrawable);
    }

    public void setMode(int _mode) {
        // unknown modes fall back to the bright background
        switch (_mode) {
            case 0:
            case 1:
                mode = _mode;
                break;
            default:
                mode = 0;
                break;
        }
        modeDrawable = createModeDrawable(mode);
        // This replaces any background, including one set from the layout.
        this.setBackground(modeDrawable);
        // Bright mode uses the styled text appearance, while dark mode takes its appearance from
        // BackgroundModeUtil.
        int targetTextAppearance = mode == 0 ? textAppearance :
                BackgroundModeUtil.getTextAppearance(mode);
        setTextAppearance(this.getContext(), targetTextAppearance);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            // Dark mode always dims to 0.4. Otherwise disabledAlpha is used, with 0 treated as the
            // 0.5 default. The alpha applies to the whole view, text included.
            if (mode == 1) {
                setAlpha(0.4F);
            } else {
                setAlpha(disabledAlpha == 0.0F ? 0.5F : disabledAlpha);
            }
        } else {
            setAlpha(1.0f);
        }
        super.setEnabled(enabled);
    }
}
