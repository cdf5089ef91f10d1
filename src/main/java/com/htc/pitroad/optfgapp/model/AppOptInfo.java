/*
 * Holds one package's optimization candidate: its package name, an optional display name (stored
 * as appName and read through getKind), a target resolution where 0 means none was set, and
 * enabled and selected flags. Each constructor fills a different subset of these fields and leaves
 * the rest at their defaults. Equality depends only on the package name, so removeAll and contains
 * over lists of these objects match entries by package.
 */
package com.htc.pitroad.optfgapp.model;

public class AppOptInfo {
	private String pkgName = null;
	private String appName = null;
	private int resolution = 0;
	private boolean enabled = false;
	private boolean selected = false;
	
	public AppOptInfo(String inpkg) {
		pkgName = inpkg;
	}
	
	public AppOptInfo(String inpkg, int res) {
		pkgName = inpkg;
		resolution = res;
	}
	
	public AppOptInfo(String inpkg, String inkind) {
		pkgName = inpkg;
		appName = inkind;
	}

    public AppOptInfo(String inpkg, String inkind, boolean inSelected) {
        pkgName = inpkg;
        appName = inkind;
        selected = inSelected;
    }

    public AppOptInfo(String inpkg, boolean inSelected) {
        pkgName = inpkg;
        selected = inSelected;
    }
	
	public void setAppName(String name) {
		appName = name;
	}
	
	public String getKind() {
		// Both branches of the conditional return appName unchanged, so null comes back when no
		// name was given.
		return (appName != null) ? appName : null;
	}
	
	public String getPkgName() {
		return (pkgName != null) ? pkgName : null;
	}
	
	public int getResolution() {
		return resolution;
	}
	
	public void setResolution(int res) {
		resolution = res;
	}
	
	public boolean getEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean inEnabled) {
		enabled = inEnabled;
	}

    public boolean getSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean sameSame = false;

        if (object != null && object instanceof AppOptInfo)
        {
            if (object == this) {
                sameSame = true;
            } else {
                AppOptInfo androidUpdate = (AppOptInfo) object;
                // Resolution, name and flags are ignored here, so two entries for the same package
                // with different resolutions are equal. A null package name on this object throws
                // NullPointerException.
                sameSame = this.getPkgName().equals(androidUpdate.getPkgName());
            }
        }

        return sameSame;
    }
}
