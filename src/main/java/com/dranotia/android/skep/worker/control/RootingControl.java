package com.dranotia.android.skep.worker.control;

import android.os.Build;

import java.io.File;

/**
 * Looks for signs of root: a build signed with test keys, or an su binary or superuser app where
 * rooted devices put them.
 */
public class RootingControl {
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su",
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk"
    };

    /**
     * @return true when the device shows no sign of root
     */
    public boolean isValid() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return false;
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) return false;
        }
        return true;
    }
}
