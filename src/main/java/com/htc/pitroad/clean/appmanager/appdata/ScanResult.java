/*
 * Collects entries into two lists and keeps each list's running sum of totalSize as entries are
 * added; the getters hand out the live lists.
 */
package com.htc.pitroad.clean.appmanager.appdata;

import java.util.ArrayList;

public class ScanResult {

	private ArrayList<AppSummary> cleanable = null;
	private ArrayList<AppSummary> retained = null;
	private long cleanableSize = 0;
	private long retainedSize = 0;

	public ScanResult() {
		cleanable = new ArrayList<AppSummary>();
		retained = new ArrayList<AppSummary>();
		cleanableSize = 0;
		retainedSize = 0;
	}

	/**
	 * Totals only grow, since nothing removes entries from this object.
	 */
	public void addCleanable(AppSummary entry) {
		cleanable.add(entry);
		cleanableSize += entry.totalSize;
	}

	public void addRetained(AppSummary entry) {
		retained.add(entry);
		retainedSize += entry.totalSize;
	}

	public long getCleanableSize() {
		return cleanableSize;
	}

	public long getRetainedSize() {
		return retainedSize;
	}

	public ArrayList<AppSummary> getCleanable() {
		return cleanable;
	}

	public ArrayList<AppSummary> getRetained() {
		return retained;
	}
}
