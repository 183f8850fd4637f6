/*
 * Holds shared constant tables: the runtime permission list and the server environment names. Both
 * are read by index, so reordering or inserting entries changes what existing indexes mean.
 */
package com.mirivik.contractor.config;

import android.Manifest;

/**
 * Holds only constants; its public arrays can still be changed by any caller.
 */
public class ConfigValues {

    /**
     * Runtime permissions, picked by index: 0-1 storage, 2 camera, 3 fine and 4 coarse location,
     * 5-6 calendar read/write.
     */
    public static final String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    /**
     * Server environments of the login screen's config dialog; the index is the stored "config"
     * pref (0 development, 1 staging, 2 production).
     */
    public static final String[] CONFIG_ITEMS = {"Development", "Staging", "Production"};
}
