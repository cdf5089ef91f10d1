// Replacement for the Sharp SVG library (com.pixplicity.sharp.Sharp), which no registry serves. It
// reads an SVG the plain way: the root's size and viewBox, and its rect, circle and ellipse
// shapes with their fill colour (set on the shape or on an enclosing element; "none" leaves a
// shape out). Anything else in the file is skipped. The result draws as a SharpDrawable.
package com.pixplicity.sharp;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

public class Sharp {

    private static final String TAG = "Sharp";

    private final Resources resources;
    private final int resId;

    private Sharp(Resources resources, int resId) {
        this.resources = resources;
        this.resId = resId;
    }

    /**
     * @param resId a raw resource holding an SVG file
     */
    public static Sharp loadResource(Resources resources, int resId) {
        return new Sharp(resources, resId);
    }

    /**
     * Reads the SVG. The view, which may be null, is not needed to draw it.
     */
    public SharpDrawable getDrawable(View view) {
        SharpDrawable.Builder builder = new SharpDrawable.Builder();
        InputStream in = null;
        try {
            in = resources.openRawResource(resId);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            read(parser, builder);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            Log.w(TAG, "Can't read SVG resource " + resId, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "Can't close SVG resource " + resId, e);
                }
            }
        }
        return builder.build();
    }

    private static void read(XmlPullParser parser, SharpDrawable.Builder builder)
            throws XmlPullParserException, IOException {
        // The fill in force at each open element, inherited from the enclosing one.
        Deque<Integer> fills = new ArrayDeque<Integer>();
        fills.push(Color.BLACK);
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.END_TAG) {
                fills.pop();
            } else if (type == XmlPullParser.START_TAG) {
                int fill = readFill(parser, fills.peek());
                fills.push(fill);
                String name = parser.getName();
                if ("svg".equals(name)) {
                    readRoot(parser, builder);
                } else if (fill != Color.TRANSPARENT) {
                    readShape(parser, name, fill, builder);
                }
            }
        }
    }

    private static void readRoot(XmlPullParser parser, SharpDrawable.Builder builder) {
        builder.width = number(parser, "width", -1f);
        builder.height = number(parser, "height", -1f);
        String viewBox = parser.getAttributeValue(null, "viewBox");
        if (viewBox != null) {
            String[] parts = viewBox.trim().split("[\\s,]+");
            if (parts.length == 4) {
                float left = Float.parseFloat(parts[0]);
                float top = Float.parseFloat(parts[1]);
                builder.viewBox = new RectF(left, top, left + Float.parseFloat(parts[2]),
                        top + Float.parseFloat(parts[3]));
            }
        }
    }

    private static void readShape(XmlPullParser parser, String name, int fill,
                                  SharpDrawable.Builder builder) {
        if ("rect".equals(name)) {
            float x = number(parser, "x", 0f);
            float y = number(parser, "y", 0f);
            float rx = number(parser, "rx", number(parser, "ry", 0f));
            builder.shapes.add(SharpDrawable.Shape.rect(new RectF(x, y,
                    x + number(parser, "width", 0f), y + number(parser, "height", 0f)), rx, fill));
        } else if ("circle".equals(name) || "ellipse".equals(name)) {
            float cx = number(parser, "cx", 0f);
            float cy = number(parser, "cy", 0f);
            float rx = number(parser, "circle".equals(name) ? "r" : "rx", 0f);
            float ry = "circle".equals(name) ? rx : number(parser, "ry", 0f);
            builder.shapes.add(SharpDrawable.Shape.oval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry),
                    fill));
        }
    }

    /**
     * The element's fill: its fill attribute (a colour, or "none" for none), with its opacity
     * or fill-opacity, or else the inherited one.
     */
    private static int readFill(XmlPullParser parser, int inherited) {
        String value = parser.getAttributeValue(null, "fill");
        int fill = inherited;
        if ("none".equals(value)) {
            fill = Color.TRANSPARENT;
        } else if (value != null) {
            try {
                fill = Color.parseColor(expandShortHex(value.trim()));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown fill " + value);
            }
        }
        float opacity = number(parser, "fill-opacity", number(parser, "opacity", 1f));
        if (opacity < 1f && fill != Color.TRANSPARENT) {
            fill = Color.argb(Math.round(Color.alpha(fill) * opacity), Color.red(fill),
                    Color.green(fill), Color.blue(fill));
        }
        return fill;
    }

    private static String expandShortHex(String color) {
        if (color.length() == 4 && color.charAt(0) == '#') {
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i < 4; i++) {
                sb.append(color.charAt(i)).append(color.charAt(i));
            }
            return sb.toString();
        }
        return color;
    }

    /**
     * The attribute's leading number ("24px" reads as 24), or the default when absent.
     */
    private static float number(XmlPullParser parser, String attribute, float defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null) {
            return defaultValue;
        }
        String digits = value.trim().replaceAll("[^0-9.+\\-eE].*$", "");
        try {
            return Float.parseFloat(digits);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
