/*
 * Mutable holder for a path's size and its file, directory and error counts.
 */
package com.htc.pitroad.clean;

public class JunkInfo {
    public String path = "";
    public long size = 0;
    public int fileCount = 0;
    public int dirCount = 0;
    public int errorCount = 0;
}
