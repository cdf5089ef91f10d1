/*
 * Holds one app's power figure: a package name and a total fixed at construction, plus a label, an
 * enabled flag and an optional list of TimedValue samples that can be set later.
 */
package com.htc.pitroad.power.model;

import java.util.List;

public class AppPowerStat {
    private String packageName;
    private String label;
    private double total;
    private boolean enabled = true;
    /**
     * Null until setSamples is called; setSamples stores the caller's list reference as it is.
     */
    private List<TimedValue> samples = null;

    public AppPowerStat(String packageName, double total) {
        this.packageName = packageName;
        this.total = total;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public double getTotal() {
        return total;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSamples(List<TimedValue> samples) {
        this.samples = samples;
    }

    public List<TimedValue> getSamples() {
        return samples;
    }


}
