/*
 * Lets groups and items report whether the user has chosen them.
 */
package com.htc.pitroad.clean.junkfiles.data;

public interface Selectable
{
    public boolean isSelected();
}
