/*
 * Plain holder for one video row: path, name, resolution, byte size, duration and formatted
 * modified time.
 */
package com.android.subaili.gifmaketool.model;

public class AllVideoModel {
	public String name = null;
    public String path = null;
    public String resolution = null;
    public long size = 0;
    public long duration = 0;
    public String modified = null;
}
