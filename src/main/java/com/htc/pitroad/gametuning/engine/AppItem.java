/*
 * A mutable holder for one app entry: its icon and names are fixed at construction, while its
 * flags, priority and state can be changed through setters.
 */
package com.htc.pitroad.gametuning.engine;

import android.graphics.drawable.Drawable;

/**
 * An app entry with its icon, names, flags, priority and state.
 */
public class AppItem {
    private Drawable icon = null;
    private String packageName = null;
    private String label = null;
    private boolean enabled = false;
    private boolean visible = false;
    private boolean selected = false;
    /**
     * The -1 defaults never survive construction, because the constructor always assigns priority
     * and sets state to 0.
     */
    private int priority = -1;
    private int state = -1;

    /**
     * Constructor
     * 
     * @param icon app icon (type Drawable)
     * @param packageName Package name of app
     */
    public AppItem(Drawable icon, String packageName, String label, boolean selected,
            boolean visible, boolean enabled, int priority) {
        this.icon = icon;
        this.packageName = packageName;
        this.label = label;
        this.visible = visible;
        this.priority = priority;
        this.selected = selected;
        this.enabled = enabled;
        // Every new item starts in state 0.
        state = 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public Drawable getIcon() {
        // Like getLabel and getPackageName, this conditional returns the field unchanged, so the
        // result can be null.
        return icon != null ? icon : null;
    }

    public String getLabel() {
        return label != null ? label : null;
    }

    public String getPackageName() {
        return packageName != null ? packageName : null;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
