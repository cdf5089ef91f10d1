// Stand-in for MPAndroidChart's chart component base (com.github.mikephil.charting.components.ComponentBase);
// MPAndroidChart is not served by Maven Central. It keeps whether the component is drawn.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
