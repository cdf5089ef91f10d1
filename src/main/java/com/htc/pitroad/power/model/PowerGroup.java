/*
 * Named group of AppPowerStat entries with a title, a hidden flag and an int priority; the app
 * list can be replaced through setApps.
 */
package com.htc.pitroad.power.model;

import java.util.ArrayList;
import java.util.List;

public class PowerGroup {
	private String name;
	private String title;
	private List<AppPowerStat> apps = new ArrayList<AppPowerStat>();
	private boolean hidden = false;
	private int priority;

	/**
	 * Leaves title null and priority 0; apps starts as an empty list under both constructors.
	 */
	public PowerGroup(String name) {
		super();
		this.name = name;
	}

	public PowerGroup(String name, String title, int priority) {
		this.name = name;
		this.title = title;
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}
	
	public void setApps(List<AppPowerStat> apps) {
		this.apps = apps;
	}

	public List<AppPowerStat> getApps() {
		return apps;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public int getPriority() {
		return priority;
	}
}
