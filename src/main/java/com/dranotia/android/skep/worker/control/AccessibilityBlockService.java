/*
 * Runs as the app's accessibility service but never acts on an event. When connected, it listens
 * for a private broadcast that makes it switch itself off. If the saved flag asks for it, it also
 * reopens the check screen. The receiver is registered in onServiceConnected and unregistered in
 * onDestroy, so the two stay paired.
 */
package com.dranotia.android.skep.worker.control;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

import com.dranotia.android.skep.worker.activity.intro.CheckActivity;

/**
 * The app's accessibility service. When it is switched on after CheckActivity sent the user to the
 * settings (preference "return_skep"), it brings the user back to the app; the release broadcast
 * ACTION_DISABLE_ACCESSIBILITY switches it off.
 */
public class AccessibilityBlockService extends AccessibilityService {
    public static final String ACTION_DISABLE_ACCESSIBILITY = "com.dranotia.android.skep.worker.ACTION_DISABLE_ACCESSIBILITY";

    private final BroadcastReceiver disableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // disableSelf asks the system to turn this service off from inside the service.
            disableSelf();
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app can switch
        // the service off this way.
        registerReceiver(disableReceiver, new IntentFilter(ACTION_DISABLE_ACCESSIBILITY), Context.RECEIVER_NOT_EXPORTED);

        SharedPreferences prefs = getSharedPreferences("accessibility", MODE_PRIVATE);
        // The flag defaults to false, so turning the service on without going through the check
        // screen opens nothing.
        if (prefs.getBoolean("return_skep", false)) {
            Intent intent = new Intent(this, CheckActivity.class);
            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // reuses a running CheckActivity instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(disableReceiver);
        super.onDestroy();
    }
}
