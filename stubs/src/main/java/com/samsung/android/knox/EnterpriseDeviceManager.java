/*
 * Stand-in for Samsung Knox's EnterpriseDeviceManager (the Knox SDK is not served): the members the
 * app calls, keeping their state in this process.
 */
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager instance;

    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private boolean adminRemovable = true;

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) instance = new EnterpriseDeviceManager();
        return instance;
    }

    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }
}
