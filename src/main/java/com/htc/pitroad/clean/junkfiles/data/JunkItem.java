/*
 * A scanned app row with its icon, label and size, plus a selection flag that starts as selected.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.graphics.drawable.Drawable;

public class JunkItem implements Selectable
{
    public Drawable icon = null;
    public String label = "";
    public long size = 0;
    public boolean selected = true;

    // package name of the item
    public String packageName;

    @Override
    public boolean isSelected()
    {
        return selected;
    }
}
