package com.htc.pitroad;

/**
 * The styleable arrays that the app's own views read, over the attributes declared in
 * res/values, each in the index order that its view reads.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        // landing page, gift, result and shared widgets (res/values/attrs_landing.xml)
        public static final int[] AwesomeIndicator = R.styleable.AwesomeIndicator;
        public static final int[] AwesomePagerLayout = R.styleable.AwesomePagerLayout;
        public static final int[] AmazingBackground = R.styleable.AmazingBackground;
        public static final int[] CircleButton = R.styleable.CircleButton;
        public static final int[] CircleImageView = R.styleable.CircleImageView;
        public static final int[] ParallaxListView = R.styleable.ParallaxListView;
        public static final int[] CardImageView = R.styleable.CardImageView;
        public static final int[] CardShadowLayout = R.styleable.CardShadowLayout;
        public static final int[] CircleResult = R.styleable.CircleResult;
        /**
         * The framework's text appearance attributes in ascending id order: 0 textSize, 1
         * typeface, 2 textStyle, 3 textColor, 4 textColorHighlight, 5 textColorHint, 6
         * textColorLink, 7 shadowColor, 8 shadowDx, 9 shadowDy, 10 shadowRadius, 11 textAllCaps,
         * 12 fontFamily.
         */
        public static final int[] TextAppearance = {
                android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
                android.R.attr.textColor, android.R.attr.textColorHighlight,
                android.R.attr.textColorHint, android.R.attr.textColorLink,
                android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy,
                android.R.attr.shadowRadius, android.R.attr.textAllCaps,
                android.R.attr.fontFamily
        };

        // boost and clean: the common controls' theme colours (res/values/attrs_cc.xml), read by
        // AppMgrThemeColors at the index the controls pass (R.styleable.ThemeColor_*)
        public static final int[] ThemeColor = R.styleable.ThemeColor;

        // power (res/values/attrs_power.xml)
        public static final int[] PowerCircle = R.styleable.PowerCircle;
        public static final int[] DateStripView = R.styleable.DateStripView;
        public static final int[] LegendView = R.styleable.LegendView;
        public static final int[] PowerChartLien = R.styleable.PowerChartLien;

        // app lock (res/values/attrs_applock.xml): PinCircleView 0 color, 1 stroke width, 2 size;
        // PinKeyboard 0 default color, 1 text color on press, 2 background color on press
        public static final int[] PinCircleView = R.styleable.PinCircleView;
        public static final int[] PinKeyboard = R.styleable.PinKeyboard;
    }
}
