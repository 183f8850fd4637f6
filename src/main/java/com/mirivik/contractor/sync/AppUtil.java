/*
 * Reads the installed app's versionName through PackageManager for its own package, turning both a
 * missing package and a null versionName into an empty string so callers always get a usable
 * header value.
 */
package com.mirivik.contractor.sync;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

    /**
     * The installed versionName, sent as the "version" request header. Gives "" if it cannot be
     * read, never null.
     */
    public static String getVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
