/*
 * Receives Firebase push data messages and applies server commands to the locally stored user
 * info: switching the control mode on or off, recording an entry or exit, or moving to the release
 * state and opening DeleteDialog. A message is dropped unless it carries an action, the user has
 * joined, stored user info with an app_status exists, and that status is not the release state.
 * State changes are saved through SharedPreferenceManager, passed to ControlStatusService and
 * broadcast. Mode changes are then reported with an UPDATE_STATUS call whose result comes back in
 * sendResult. Each message that reaches the command switch is acknowledged with a PUSH_CONFIRM
 * call when it has a push_id.
 */
package com.dranotia.android.skep.worker.service;

import android.content.Intent;
import android.util.Log;

import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.network.ApiListener;
import com.dranotia.android.skep.worker.util.network.ApiManager;
import com.dranotia.android.skep.worker.util.network.LogDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

//FCM 아답터 관제
public class FCMService extends FirebaseMessagingService implements ApiListener {
    /**
     * Broadcast action for entry and exit changes; the same string is also the extra key that
     * holds the raw inout value.
     */
    public static String WORK_STATUS = "work_status";
    /**
     * Extra key for the inout_time string, copied from the push unchanged.
     */
    public static String WORK_INOUT_TIME = "inout_time";
    /**
     * Values of the push "action" field; any other value matches no case and only leads to the
     * push confirmation.
     */
    private static final String ACTION_TURN_ON = "turn_on";
    private static final String ACTION_TURN_OFF = "turn_off";
    private static final String ACTION_INOUT = "inout";
    private static final String ACTION_MESSAGE = "message";
    private static final String ACTION_DELETE_APP = "uninstall";

    /**
     * inout_method value that, on entry, makes this service start the auth geofence with this
     * name.
     */
    private static final String METHOD_DQR = "dqr";


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("Firebase", "FirebaseInstanceIDService : " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message with no data payload has an empty data map and is ignored.
        if (remoteMessage == null || remoteMessage.getData().isEmpty()) {
            return;
        }

        Log.d("devlog_fcm_push", remoteMessage.getData().toString());

        String action = remoteMessage.getData().get("action");
        // push_id may be null; confirmPush then skips the acknowledgement.
        String push_id = remoteMessage.getData().get("push_id");

        if (action == null) {
            Log.d("devlog_fcm_push", "action 없음");
            return;
        }


        SharedPreferenceManager pref = SharedPreferenceManager.getInstance(FCMService.this);
        UserInfo userInfo = pref.getUserInfo();

        if (!pref.getBool(SharedPreferenceManager.BOOL_JOIN) || userInfo == null) {
            Log.d("devlog_fcm_push", "미가입 또는 사용자 정보 없음");
            return;
        }

        if (userInfo.app_status == null) {
            Log.d("devlog_fcm_push", "app_status 없음");
            return;
        }

        // Once released, no push is applied, and none is confirmed, because this return comes
        // before confirmPush.
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {
            Log.d("devlog_fcm_push", "MDM RELEASE 상태 - FCM 제어 무시");
            return;
        }

        // 절단모드 제어

        Intent intent = new Intent(FCMService.this, ControlStatusService.class);

        // action is known to be non-null here, so switching on the string cannot throw.
        switch (action) {
            case ACTION_TURN_ON:

                // A repeated ON command breaks out early: the service is not restarted and no
                // status update is sent, but the push is still confirmed.
                if (UserInfo.STATE_MDM_ON.equals(userInfo.app_status)) {
                    Log.d("devlog", "ACTION_TURN_ON - 이미 MDM ON");
                    break;
                }

                Log.d("devlog", "ACTION_TURN_ON");

                // The new status is saved before the service starts and the broadcast goes out, so
                // anything reading the stored user info afterwards sees ON.
                userInfo.app_status = UserInfo.STATE_MDM_ON;
                pref.saveUserInfo(userInfo);

                // The boolean extra selects the mode for ControlStatusService; the same key also
                // serves as the broadcast action below.
                intent.putExtra(ControlStatusService.APP_STATUS, true);
                startService(intent);

                Intent intent_turn_on = new Intent(ControlStatusService.APP_STATUS);
                intent_turn_on.putExtra(ControlStatusService.APP_STATUS, true);
                sendBroadcast(intent_turn_on);

                // Reports the new status to the server; its result arrives in sendResult under
                // "UPDATE_STATUS".
                updateStatus(userInfo);

                break;


            case ACTION_TURN_OFF:

                if (UserInfo.STATE_MDM_OFF.equals(userInfo.app_status)) {
                    Log.d("devlog", "ACTION_TURN_OFF - 이미 MDM OFF");
                    break;
                }

                Log.d("devlog", "ACTION_TURN_OFF");

                // Mirrors the ON branch with the OFF status and a false extra.
                userInfo.app_status = UserInfo.STATE_MDM_OFF;
                pref.saveUserInfo(userInfo);

                intent.putExtra(ControlStatusService.APP_STATUS, false);
                startService(intent);

                Intent intent_turn_off = new Intent(ControlStatusService.APP_STATUS);
                intent_turn_off.putExtra(ControlStatusService.APP_STATUS, false);
                sendBroadcast(intent_turn_off);

                updateStatus(userInfo);

                break;


            case ACTION_INOUT:
                Log.d("devlog", "ACTION_TURN_INOUT");


                // Each field may be missing; none of them is checked apart from inout.
                String inout = remoteMessage.getData().get("inout");
                String inout_time = remoteMessage.getData().get("inout_time");
                String inout_method = remoteMessage.getData().get("inout_method");


                // With no inout, nothing is changed, but execution still falls through to save the
                // user info and broadcast a null WORK_STATUS extra.
                if (inout == null) {
                    Log.d("devlog", "ACTION_INOUT - inout 없음");

                } else if ("I".equals(inout)) {

                    userInfo.work_status = "I";

                    Log.d("devlog", "ACTION_INOUT - 입문");

                    Log.d("devlog", "work_status : " + userInfo.work_status);
                    Log.d("devlog", "app_status : " + userInfo.app_status);
                    Log.d("devlog", "method : " + inout_method);

                    // Only the "dqr" method starts the geofence; any other or null method changes
                    // work_status alone.
                    if (METHOD_DQR.equals(inout_method)) {
                        GeofenceReceiver.startAuthGeofence(this, METHOD_DQR);
                    }

                } else if ("O".equals(inout)) {

                    // Exit clears work_pos and removes the auth geofence whatever the method was.
                    userInfo.work_status = "O";
                    userInfo.work_pos = null;

                    // 인증 해제
                    GeofenceReceiver.removeAuthGeofence(FCMService.this);


                    Log.d("devlog", "ACTION_INOUT - 출문");

                    Log.d("devlog", "work_status : " + userInfo.work_status);
                    Log.d("devlog", "app_status : " + userInfo.app_status);
                    Log.d("devlog", "method : " + inout_method);

                } else {
                    Log.d("devlog", "ACTION_INOUT - 알 수 없는 inout : " + inout);

                    // An unrecognised inout value is confirmed and the method returns, skipping
                    // the save and the broadcast below.
                    confirmPush(push_id, userInfo);
                    return;
                }


                // Reached for null, "I" and "O"; the broadcast carries the raw inout string and
                // time as received.
                pref.saveUserInfo(userInfo);

                Intent intent_inout = new Intent(WORK_STATUS);
                intent_inout.putExtra(WORK_STATUS, inout);
                intent_inout.putExtra(WORK_INOUT_TIME, inout_time);
                sendBroadcast(intent_inout);

                break;

            case ACTION_DELETE_APP:

                Log.d("devlog_fcm_push", "ACTION_DELETE_APP");

                // Release is saved first, so the check near the top drops every later push; no
                // status update is sent for this change.
                userInfo.app_status = UserInfo.STATE_MDM_RELEASE;
                pref.saveUserInfo(userInfo);

                Log.d("devlog_fcm_push", "app_status 변경 : 2");


                Intent deleteIntent = new Intent(this, DeleteDialog.class);
                // NEW_TASK is required because the activity is started from a service context.
                deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(deleteIntent);

                Log.d("devlog_fcm_push", "DeleteDialog 실행");

                break;


            // A message action has no handling beyond the confirmation.
            case ACTION_MESSAGE:
                break;
        }

        // Also reached by an action that matches no case.
        confirmPush(push_id, userInfo);

    }

    /**
     * Saves the user info again and sends device_no and app_status to the UPDATE_STATUS endpoint,
     * with this service as the listener.
     */
    private void updateStatus(UserInfo userInfo) {

        if (userInfo == null) {
            return;
        }

        //RELEASE 상태면 갱신하지 않음
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {
            return;
        }

        SharedPreferenceManager pref = SharedPreferenceManager.getInstance(this);

        // Saving before the call keeps the stored state equal to the reported one even when the
        // request fails.
        pref.saveUserInfo(userInfo);

        HashMap<String, String> map = new HashMap<>();
        // Request keys come from JniManager.getData, not from literals.
        map.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);
        map.put(JniManager.getInstance().getData("APP_STATUS"), userInfo.app_status);

        Log.d("devlog_update_status", "FCM UPDATE_STATUS : " + userInfo.app_status);

        // URL is the server site plus a path from JniManager; the "UPDATE_STATUS" name is the key
        // that sendResult matches.
        ApiManager.getInstance().callApiNoResult(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("UPDATE_STATUS"), "UPDATE_STATUS", this, map);

    }

    /**
     * Acknowledges a push; this call passes no listener, so its outcome never reaches sendResult.
     */
    private void confirmPush(String push_id, UserInfo userInfo) {

        if (push_id == null || push_id.isEmpty()) {
            Log.d("devlog_fcm_push", "push_id 없음 - PUSH_CONFIRM 생략");
            return;
        }

        // Without a device number no request is sent.
        if (userInfo == null || userInfo.device_no == null)
            return;

        HashMap<String, String> map = new HashMap<>();
        map.put(JniManager.getInstance().getData("PUSH_ID"), push_id);
        map.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);
        map.put(JniManager.getInstance().getData("APP_STATUS"), userInfo.app_status);

        ApiManager.getInstance().callApiNoResult(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("PUSH_CONFIRM"), "PUSH_CONFIRM", map);
    }

    @Override
    public void sendResult(String funcName, int result, Object... objects) {

        switch (funcName) {
            case "UPDATE_STATUS": {
                if (result == SUCCESS) {

                    //성공시
                    Log.d("devlog_update_status", "FCM UPDATE_STATUS 성공");

                } else {

                    //실패시
                    SharedPreferenceManager pref = SharedPreferenceManager.getInstance(this);
                    // On failure the stored user info is read again rather than taken from the
                    // request, and a local log entry is written.
                    UserInfo userInfo = pref.getUserInfo();

                    if (userInfo != null && userInfo.app_status != null) {
                        Log.d(getClass().getName(), "[DATA 단절모드] 상태 갱신 " + userInfo.app_status);

                        // ON status gives "ON", OFF gives "OFF", any other status gives an empty
                        // label.
                        String statusStr = UserInfo.STATE_MDM_ON.equals(userInfo.app_status) ? "ON" :
                                UserInfo.STATE_MDM_OFF.equals(userInfo.app_status) ? "OFF" : "";

                        LogDatabase.getInstance().insertQuery(this, 2, "[DATA 단절모드] 상태 갱신 " + statusStr);
                    }
                }
                break;
            }
        }

    }
}
