/*
 * A titled group row with a selection flag, unselected by default.
 */
package com.htc.pitroad.clean.junkfiles.data;

public class JunkGroup implements Selectable
{
    public String title = "";
    public boolean selected = false;

    @Override
    public boolean isSelected()
    {
        return selected;
    }
}
