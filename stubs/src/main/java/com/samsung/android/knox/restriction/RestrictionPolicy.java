/*
 * Stand-in for Samsung Knox's RestrictionPolicy (the Knox SDK is not served): it keeps the camera
 * state it is given.
 */
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    private boolean cameraEnabled = true;

    public boolean setCameraState(boolean enable) {
        cameraEnabled = enable;
        return true;
    }
}
