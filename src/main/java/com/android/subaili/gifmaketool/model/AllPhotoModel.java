/*
 * Plain holder for one image row: path, name, orientation, byte size and formatted modified time.
 */
package com.android.subaili.gifmaketool.model;

public class AllPhotoModel {
	public String name = null;
    public String path = null;
    public long size = 0;
    public int orientation = 0;
    public int number = 0;
    public String modified = null;

}
