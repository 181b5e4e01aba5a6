/*
 * Reacts to this app's device administrator being turned on or off. On enable it broadcasts a
 * state intent limited to this package with the state extra set to true. On devices whose
 * manufacturer string contains "samsung", it also asks the Knox EnterpriseDeviceManager to make
 * the admin non-removable. On disable it shows a toast, registers a one-shot receiver for the same
 * action, then broadcasts false plus a disabled flag; that receiver calls the logging API when
 * stored user info exists. The action and extra names come from JniManager.getData when the class
 * loads.
 */
package com.dranotia.android.skep.worker.control;

import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.samsung.android.knox.EnterpriseDeviceManager;

public class DeviceAdminManager extends DeviceAdminReceiver {

    public static final String DEVICE_ADMIN_STATE = JniManager.getInstance().getData("DEVICE_ADMIN_STATE");
    public static final String DEVICE_ADMIN_DISABLED = JniManager.getInstance().getData("DEVICE_ADMIN_DISABLED");

    /**
     * 디바이스 관리자 실행될 때
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        // Restricting the intent to this package means only this app's receivers get the admin
        // state.
        Intent admin_intent = new Intent(DEVICE_ADMIN_STATE);
        admin_intent.setPackage(context.getPackageName());
        admin_intent.putExtra(DEVICE_ADMIN_STATE, true);
        context.sendBroadcast(admin_intent);

        if (Build.MANUFACTURER.contains("samsung")) {
            try {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
                edm.setAdminRemovable(false);
            } catch (SecurityException e) {
                e.getMessage();
            }
        }
    }

    /**
     * 디바이스 관리자 실행 해제 될 때
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        Intent admin_intent = new Intent(DEVICE_ADMIN_STATE);
        admin_intent.setPackage(context.getPackageName());
        admin_intent.putExtra(DEVICE_ADMIN_STATE, false);
        admin_intent.putExtra(DEVICE_ADMIN_DISABLED, true);
        Toast.makeText(context, "디바이스 관리자 해제", Toast.LENGTH_SHORT).show();
        // This receiver is removed by the first broadcast with this action that it sees. It calls
        // the logging API only when that broadcast carries the disabled flag and a user is stored.
        BroadcastReceiver logging_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                if (SharedPreferenceManager.getInstance(context).getUserInfo() != null && intent.getBooleanExtra(DEVICE_ADMIN_DISABLED, false)) {
                    UtilManager.getInstance(context).callLoggingApi(SharedPreferenceManager.getInstance(context).getUserInfo(), "3", "디바이스 관리자 임의 해제");

                }
            }
        };
        // Registered on the application context and before the send below, so it is in place to
        // catch this very broadcast after onDisabled returns.
        ContextCompat.registerReceiver(context.getApplicationContext(), logging_receiver, new IntentFilter(DEVICE_ADMIN_STATE), ContextCompat.RECEIVER_NOT_EXPORTED);
        context.sendBroadcast(admin_intent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text as the warning when the user asks to deactivate the admin.
        return context.getString(R.string.warning_message_for_delete);
    }
}
