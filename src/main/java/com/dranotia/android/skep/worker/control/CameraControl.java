/*
 * Turns the device camera off or on through two policy channels. The Knox restriction policy is
 * used when the manufacturer string contains "samsung". The platform DevicePolicyManager is used
 * when the DeviceAdminManager component is an active admin. setControl also registers a static
 * receiver instance for the DEVICE_ADMIN_STATE action. That receiver's onReceive applies or
 * releases control according to the intent's boolean extra.
 */
package com.dranotia.android.skep.worker.control;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class CameraControl extends BroadcastReceiver implements FunctionControl {
    /**
     * control and receiver are two separate instances, each with its own isControl flag, so
     * isValid on one does not reflect calls made on the other.
     */
    public static FunctionControl control = new CameraControl();
    private static BroadcastReceiver receiver = new CameraControl();
    
    private boolean isControl = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; a missing extra reads as false and releases control.
        if(!intent.getAction().matches(DeviceAdminManager.DEVICE_ADMIN_STATE)) return;

        boolean isActive = intent.getBooleanExtra(DeviceAdminManager.DEVICE_ADMIN_STATE, false);
        if(isActive) {
            setControl(context);
        } else {
            setNonControl(context);
        }
    }

    @Override
    public void setControl(Context c) {
        // Unregistering first keeps repeated setControl calls from registering the same receiver
        // twice; the exception thrown when it is not yet registered is only logged.
        try{
            c.unregisterReceiver(receiver);
        } catch(IllegalArgumentException ex) {
            Log.e("setControl", ex.getMessage());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DeviceAdminManager.DEVICE_ADMIN_STATE);
        // Registered as not exported, so other apps cannot deliver this action to it.
        ContextCompat.registerReceiver(c, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminName = new ComponentName(c, DeviceAdminManager.class);
        
        if (Build.MANUFACTURER.contains("samsung")) {
            try {
                EnterpriseDeviceManager admin = EnterpriseDeviceManager.getInstance(c);
                RestrictionPolicy policy = admin.getRestrictionPolicy();
                policy.setCameraState(false);
            } catch (SecurityException ex) {
                Log.e("setControl", ex.getMessage());
            }
        }

        // Set whether or not either policy call succeeded, so isValid reports the requested state.
        isControl = true;

        // setCameraDisabled needs an active admin and throws SecurityException otherwise, so the
        // call is skipped without one.
        if (dpm.isAdminActive(adminName)) {
            try { dpm.setCameraDisabled(adminName, true); }
            catch (Exception e) {
                Log.e("CameraControl", e.getMessage());
            }
        }
    }

    @Override
    public void setNonControl(Context c) {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminName = new ComponentName(c, DeviceAdminManager.class);
        
        if (Build.MANUFACTURER.contains("samsung")) {
            try {
                EnterpriseDeviceManager admin = EnterpriseDeviceManager.getInstance(c);
                RestrictionPolicy policy = admin.getRestrictionPolicy();
                policy.setCameraState(true);
                
            } catch (SecurityException ex) {
                Log.e("setNonControl", ex.getMessage());
            }
        }

        isControl = false;

        if (dpm.isAdminActive(adminName)) {
            try { dpm.setCameraDisabled(adminName, false); }
            catch (Exception e) {
                Log.e("CameraNonControl", e.getMessage());
            }
        }
    }

    @Override
    public boolean isValid() {
        return isControl;
    }
}
