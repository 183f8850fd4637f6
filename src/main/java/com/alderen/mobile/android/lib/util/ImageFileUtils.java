/*
 * Provides small image-file helpers: creating a folder, and reading the EXIF rotation of a file.
 */
package com.alderen.mobile.android.lib.util;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * 图片文件工具
 */
public class ImageFileUtils {

    /**
     * Creates the directory if it is missing.
     */
    public static boolean createDirectory(String dirPath) {
        File dir = new File(dirPath);
        // An existing path returns true at once, even when that path is a file and not a folder.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * 图片的旋转角度 from its EXIF orientation: 0, 90, 180 or 270. 0 when there is none or the file
     * cannot be read.
     */
    public static int getRotationDegree(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // A missing orientation tag reads as ORIENTATION_NORMAL, which the switch maps to 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flip and transpose orientations fall into this case too, so they report 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file that can't be read, or isn't an image, is logged and treated as unrotated.
            e.printStackTrace();
            return 0;
        }
    }
}
