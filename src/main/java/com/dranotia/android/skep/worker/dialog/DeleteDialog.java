/*
 * Activity shown once MDM deletion is allowed, offering either uninstall or release of
 * authentication. Release runs a fixed sequence: clear the join flag and ask the accessibility
 * service to disable itself, make the admin removable on Samsung and remove it, lift controls via
 * ControlManager, and stop ControlStatusService. It then wipes preferences, unsubscribes from the
 * "notice" topic and restarts at SplashActivity in a fresh task. Leaving the screen without
 * choosing, by back press or by the activity being stopped, runs the same release.
 */
package com.dranotia.android.skep.worker.dialog;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.intro.SplashActivity;
import com.dranotia.android.skep.worker.control.AccessibilityBlockService;
import com.dranotia.android.skep.worker.control.ControlManager;
import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.control.DeviceAdminManager;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.samsung.android.knox.EnterpriseDeviceManager;

public class DeleteDialog extends Activity {

    private TextView button_delete;
    private TextView button_release;
    private TextView text_delete_message;

    /**
     * action_selected records that the user picked an option; is_releasing keeps the release from
     * running twice, for example on back press followed by onStop.
     */
    private boolean action_selected = false;
    private boolean is_releasing = false;

    private static final String TAG = "skep_delete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete);

        button_delete = findViewById(R.id.button_delete);
        button_release = findViewById(R.id.button_release);
        text_delete_message = findViewById(R.id.text_delete_message);
        text_delete_message.setText("MDM 삭제가 허용되었습니다.\n인증 해제를 선택할 경우 저장된 인증\n정보가 초기화됩니다.");

        button_release.setOnClickListener(v -> {
            action_selected = true;
            releaseAuthentication();
        });

        button_delete.setOnClickListener(v -> {
            action_selected = true;
            // Marking the choice first means the onStop that follows when the uninstaller comes to
            // the front does not also release authentication.
            UtilManager.getInstance(this).uninstall();
        });
    }

    private void releaseAuthentication() {
        // A second call, such as the onStop after finish, returns here without repeating any step.
        if (is_releasing) return;
        is_releasing = true;
        action_selected = true;
        Log.d(TAG, "인증 해제 시작");
        // Each step catches its own exceptions, so a failure in one still lets the rest of the
        // release run.
        releaseAccessibility();
        releaseDeviceAdmin();

        try {
            ControlManager.getInstance().setNonControl(this);
            Log.d(TAG, "MDM 제어 해제 완료");
        } catch (Exception e) {
            Log.e(TAG, "MDM 제어 해제 실패", e);
        }

        Intent control_status_intent = new Intent(this, ControlStatusService.class);
        stopService(control_status_intent);
        Log.d(TAG, "ControlStatusService 종료 완료");

        // Runs after the earlier steps have read or written preferences, and also discards the
        // BOOL_JOIN value saved in releaseAccessibility.
        SharedPreferenceManager.getInstance(this).clear();
        FirebaseMessaging.getInstance().unsubscribeFromTopic("notice");
        Log.d(TAG, "저장 데이터 전체 초기화 완료");

        Toast.makeText(this, "인증 해제가 완료되었습니다.", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK empties the existing back stack, so back from the splash screen
        // cannot reach screens of the released session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void releaseAccessibility() {
        try {
            SharedPreferenceManager.getInstance(this).saveData(SharedPreferenceManager.BOOL_JOIN, false);
            // This separate "accessibility" file is not covered by SharedPreferenceManager.clear,
            // so its flag is reset here explicitly.
            SharedPreferences prefs = getSharedPreferences("accessibility", MODE_PRIVATE);
            prefs.edit().putBoolean("return_skep", false).apply();
            Intent accessibility_intent = new Intent(AccessibilityBlockService.ACTION_DISABLE_ACCESSIBILITY);
            accessibility_intent.setPackage(getPackageName());
            sendBroadcast(accessibility_intent);
            Log.d(TAG, "BOOL_JOIN false / 접근성 서비스 해제 요청 완료");
        } catch (Exception e) {
            Log.e(TAG, "접근성 서비스 해제 요청 실패", e);
        }
    }

    private void releaseDeviceAdmin() {
        // Undoes the setAdminRemovable(false) made in DeviceAdminManager.onEnabled, before the
        // admin is removed below.
        if (Build.MANUFACTURER.contains("samsung")) {
            try {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
                if (edm != null) {
                    boolean ok = edm.setAdminRemovable(true);
                    Log.d(TAG, "setAdminRemovable(true) : " + ok);
                }
            } catch (Exception e) {
                Log.e(TAG, "setAdminRemovable(true) 실패", e);
            }
        }

        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(this, DeviceAdminManager.class);
            // The admin is removed only when it is currently active.
            if (dpm != null && dpm.isAdminActive(admin)) {
                dpm.removeActiveAdmin(admin);
                Log.d(TAG, "Device Admin 해제 완료");
            }
        } catch (Exception e) {
            Log.e(TAG, "Device Admin 해제 실패", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back without a choice counts as choosing release; after a choice, back behaves normally.
        if (!action_selected) {
            releaseAuthentication();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isChangingConfigurations skips restarts such as rotation; any other stop without a
        // choice releases authentication.
        if (!action_selected && !isChangingConfigurations()) {
            Log.d(TAG, "선택 없이 DeleteDialog 종료 - 자동 인증 해제");
            releaseAuthentication();
        }
    }
}
