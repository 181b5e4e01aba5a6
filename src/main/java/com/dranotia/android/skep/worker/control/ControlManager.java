/*
 * Process-wide lazy singleton that forwards control requests to CameraControl.control and saves
 * the resulting state under BOOL_CONTROL_STATE.
 */
package com.dranotia.android.skep.worker.control;

import android.content.Context;

import com.dranotia.android.skep.worker.data.SharedPreferenceManager;

public class ControlManager {
    private static ControlManager mInstance;

    public static ControlManager getInstance() {
        if (mInstance == null) {
            synchronized (ControlManager.class) {
                if (mInstance == null) {
                    mInstance = new ControlManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Held in memory only; it starts false in every new process whatever the saved preference
     * holds, and isControl() returns this value.
     */
    private boolean isControl = false;

    public void setControl(Context context) {
        CameraControl.control.setControl(context);
        // Set and saved only after the camera call returns, so an exception escaping it leaves
        // both flag and preference unchanged.
        isControl = true;

        SharedPreferenceManager.getInstance(context).saveData(SharedPreferenceManager.BOOL_CONTROL_STATE, isControl);
    }

    public void setNonControl(Context context) {
        CameraControl.control.setNonControl(context);

        isControl = false;

        SharedPreferenceManager.getInstance(context).saveData(SharedPreferenceManager.BOOL_CONTROL_STATE, isControl);
    }

    public boolean isControl() {
        return isControl;
    }
}
