/*
 * Public-field holder for a folder entry with its path, name and two counters.
 */
package com.android.subaili.gifmaketool.model;

public class FolderListModel {
	public String dir = null;
    public String path = null;
    public String name = null;
    public int count = 0;
    public int checkcount = 0;
}
