/*
 * Data holder for one image folder shown as a row in the folder popup, with its path, display
 * name, cover image path and image count.
 */
package com.alderen.mobile.android.lib.album;

/**
 * 相册弹窗用的路径对象
 */
public class AlbumDirectory {
    private int count;
    private String path;
    private String coverPath;
    private String name;

    public String getPath() {
        return path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(String path) {
        this.path = path;
        // The name keeps its leading slash: "/sdcard/DCIM" gives "/DCIM". Any later call to
        // setPath re-derives it.
        int index = this.path.lastIndexOf("/");
        this.name = this.path.substring(index);
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
