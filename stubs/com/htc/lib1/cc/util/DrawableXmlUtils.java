// Stand-in for HTC common controls' DrawableXmlUtils: inflates a drawable object from the first
// element of the given name in an XML drawable resource.
package com.htc.lib1.cc.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class DrawableXmlUtils {

    private static final String TAG = "DrawableXmlUtils";

    private DrawableXmlUtils() {
    }

    /**
     * Finds the first element named tagName in the XML resource resId and lets target read it.
     * Returns false when the resource is 0, holds no such element or cannot be read.
     */
    public static boolean inflateDrawableFromXml(Resources res, String tagName, int resId, Drawable target) {
        if (res == null || target == null || resId == 0) {
            return false;
        }
        XmlResourceParser parser = null;
        try {
            parser = res.getXml(resId);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && tagName.equals(parser.getName())) {
                    AttributeSet attrs = Xml.asAttributeSet(parser);
                    target.inflate(res, parser, attrs);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot inflate " + tagName + " from resource " + resId, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return false;
    }
}
