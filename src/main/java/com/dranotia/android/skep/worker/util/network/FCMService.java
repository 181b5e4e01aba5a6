/*
 * Receives Firebase data messages and applies them to the device's stored user state: it shows
 * notifications, switches the managed mode on or off, records entry and exit, or enters the
 * release state and opens the deletion dialog. onMessageReceived reads the action key from the
 * payload, passes guards on join status and stored user info, then dispatches on the action. Each
 * state change is saved through SharedPreferenceManager before services, broadcasts or server
 * calls announce it. After a handled message the push is acknowledged to the server by push_id,
 * and the class is the ApiListener that logs a local record when the status update call fails.
 */
package com.dranotia.android.skep.worker.util.network;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dranotia.android.skep.worker.activity.intro.SplashActivity;
import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;

public class FCMService extends FirebaseMessagingService implements ApiListener {

    /**
     * Public so receivers can use WORK_STATUS both as the broadcast action and as the extra key
     * carrying "I" or "O"; WORK_INOUT_TIME is the extra for the time string copied unchanged from
     * the payload.
     */
    public static String WORK_STATUS = "work_status";
    public static String WORK_INOUT_TIME = "inout_time";

    /**
     * Values of the payload's action key matched by the switch in onMessageReceived; any other
     * value matches no case but still reaches confirmPush.
     */
    private static final String ACTION_MESSAGE = "message";
    private static final String ACTION_TURN_OFF = "turn_off";
    private static final String ACTION_TURN_ON = "turn_on";
    private static final String ACTION_INOUT = "inout";
    private static final String ACTION_DELETE_APP = "uninstall";

    /**
     * Compared against the trimmed, lower-cased inout_method, so "DQR" or " dqr " also match.
     */
    private static final String METHOD_DQR = "dqr";

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Log.e("Firebase", "FirebaseInstanceIDService : new token received");
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map are ignored, since every action and argument is read
        // from getData().
        if (remoteMessage != null && !remoteMessage.getData().isEmpty()) {

            Log.d("junho_fcm_push", remoteMessage.getData().toString());

            String action = remoteMessage.getData().get("action");
            String push_id = remoteMessage.getData().get("push_id");

            // Returning here skips confirmPush, so a message without an action is never
            // acknowledged even if it carries a push_id.
            if (action == null) {
                Log.d("junho_fcm_push", "action 없음");
                return;
            }

            // Each guard below returns before confirmPush: an unjoined device, missing user info,
            // a missing app_status or the release state leave the push unacknowledged. Once
            // released, every later push does nothing.
            SharedPreferenceManager preferenceManager = SharedPreferenceManager.getInstance(this);
            UserInfo userInfo = preferenceManager.getUserInfo();

            // 미가입 또는 사용자 정보 없음
            if (!preferenceManager.getBool(SharedPreferenceManager.BOOL_JOIN) || userInfo == null) {
                Log.d("junho_fcm_push", "미가입 또는 사용자 정보 없음");
                return;
            }

            // 사용자 상태 없음
            if (userInfo.app_status == null) {
                Log.d("junho_fcm_push", "app_status 없음");
                return;
            }

            // 앱삭제 상태인 경우 무시
            if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {
                Log.d("junho_fcm_push", "MDM RELEASE 상태 - FCM 제어 무시");
                return;
            }

            String title = null;
            String body = null;
            String no = null;
            // Shared by both mode switches; the boolean APP_STATUS extra set in each branch tells
            // ControlStatusService which way to switch.
            Intent intent = new Intent(this, ControlStatusService.class);
            switch (action) {
                case ACTION_MESSAGE:
                    title = remoteMessage.getData().get("title");
                    body = remoteMessage.getData().get("body");
                    no = remoteMessage.getData().get("no");

                    Bundle args = new Bundle();
                    Intent splashIntent = new Intent(this, SplashActivity.class);

                    // Only titles containing the notice marker put the flag and notice number into
                    // the extras for the splash intent; other messages open the splash screen with
                    // an empty bundle. A missing no is stored as null.
                    if (title != null && title.contains("공지사항")) {
                        args.putBoolean("NOTIFICATION_NOTICE", true);
                        args.putString("NOTICE_NO", no);
                    }
                    UtilManager.getInstance(this).sendNotification(title, body, splashIntent, args);
                    break;
                case ACTION_TURN_OFF:
                    // When the stored status is already off, nothing is saved, started, broadcast
                    // or reported, but the push is still confirmed. The status is saved first, so
                    // the stored state already matches what the service start, the broadcast and
                    // the status report announce.
                    if (!UserInfo.STATE_MDM_OFF.equals(userInfo.app_status)) {
                        Log.d("junho", "ACTION_TURN_OFF");

                        userInfo.app_status = UserInfo.STATE_MDM_OFF;
                        preferenceManager.saveUserInfo(userInfo);
                        intent.putExtra(ControlStatusService.APP_STATUS, false);
                        startService(intent);

                        // The broadcast action and the extra key are both
                        // ControlStatusService.APP_STATUS, with false meaning off, so registered
                        // receivers learn the change as well as the started service.
                        Intent controlIntent = new Intent(ControlStatusService.APP_STATUS);
                        controlIntent.putExtra(ControlStatusService.APP_STATUS, false);
                        sendBroadcast(controlIntent);

                        updateStatus(userInfo);
                    } else {
                        Log.d("junho", "ACTION_TURN_OFF - 이미 MDM OFF");
                    }
                    break;
                case ACTION_TURN_ON:
                    // Same steps as the off case, using STATE_MDM_ON and true.
                    if (!UserInfo.STATE_MDM_ON.equals(userInfo.app_status)) {
                        Log.d("junho", "ACTION_TURN_ON");

                        userInfo.app_status = UserInfo.STATE_MDM_ON;
                        preferenceManager.saveUserInfo(userInfo);
                        intent.putExtra(ControlStatusService.APP_STATUS, true);
                        startService(intent);

                        Intent controlIntent = new Intent(ControlStatusService.APP_STATUS);
                        controlIntent.putExtra(ControlStatusService.APP_STATUS, true);
                        sendBroadcast(controlIntent);

                        updateStatus(userInfo);
                    } else {
                        Log.d("junho", "ACTION_TURN_ON - 이미 MDM ON");
                    }
                    break;
                case ACTION_INOUT:
                    Log.d("junho", "ACTION_TURN_INOUT");
                    String inout = remoteMessage.getData().get("inout");
                    String inout_time = remoteMessage.getData().get("inout_time");
                    String method = remoteMessage.getData().get("inout_method");

                    // 비교용으로 정규화한 인증 방식
                    String methodKey;
                    // A missing method becomes an empty key, which never equals METHOD_DQR, so an
                    // entry without a method skips the geofence.
                    if (method == null) {
                        methodKey = "";
                    } else {
                        methodKey = method.trim().toLowerCase(Locale.ROOT);
                    }

                    // A null or unknown inout breaks out of the switch before the broadcast, so no
                    // status is saved or announced, yet the push is still confirmed below.
                    if (inout == null) {
                        Log.d("junho", "ACTION_INOUT - inout 없음");
                        break;
                    } else if ("I".equals(inout)) {
                        // 입문 처리
                        userInfo.work_status = "I";
                        preferenceManager.saveUserInfo(userInfo);

                        Log.d("junho", "ACTION_INOUT - 입문");
                        Log.d("junho","work_status : " + userInfo.work_status);
                        Log.d("junho","app_status : " + userInfo.app_status);
                        Log.d("junho","method : " + method);

                        // Only dqr entries start an auth geofence; for example, method "DQR "
                        // normalises to "dqr" and matches.
                        if (METHOD_DQR.equals(methodKey)) {
                            // dqr 입문인 경우 인증 Geofence 생성
                            Log.d("junho","DQR 입문 - 인증 Geofence 생성 시작");
                            GeofenceReceiver.startAuthGeofence(this, METHOD_DQR);
                        }

                    } else if ("O".equals(inout)) {
                        // 퇴문 처리
                        userInfo.work_status = "O";
                        // Exit clears work_pos and removes the auth geofence whatever the method,
                        // so a geofence started by an earlier dqr entry does not remain.
                        userInfo.work_pos = null;
                        preferenceManager.saveUserInfo(userInfo);
                        GeofenceReceiver.removeAuthGeofence(this);

                        Log.d("junho", "ACTION_INOUT - 퇴문");
                        Log.d("junho","work_status : " + userInfo.work_status);
                        Log.d("junho","app_status : " + userInfo.app_status);
                        Log.d("junho","method : " + method);
                    } else {
                        Log.d("junho", "ACTION_INOUT - 알 수 없는 inout : " + inout);
                        break;
                    }

                    // inout 결과 브로드캐스트
                    Intent resultIntent = new Intent(WORK_STATUS);
                    // Receivers get the raw inout letter and inout_time, which is null if the
                    // payload lacked it.
                    resultIntent.putExtra(WORK_STATUS, inout);
                    resultIntent.putExtra(WORK_INOUT_TIME, inout_time);
                    sendBroadcast(resultIntent);

                    break;
                case ACTION_DELETE_APP:
                    Log.d("junho_fcm_push", "ACTION_DELETE_APP");
                    // Saved before the dialog starts, so later pushes hit the release guard above
                    // and updateStatus refuses to report. The new status reaches the server only
                    // through confirmPush.
                    userInfo.app_status = UserInfo.STATE_MDM_RELEASE;
                    preferenceManager.saveUserInfo(userInfo);
                    Log.d("junho_fcm_push", "app_status 변경 : 2");

                    Intent deleteIntent = new Intent(this, DeleteDialog.class);
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(deleteIntent);
                    Log.d("junho_fcm_push", "DeleteDialog 실행");
                    break;
            }

            // Reached by every message that passed the guards, including unknown actions and inout
            // messages that broke early; it sends the app_status as it stands after the switch.
            confirmPush(push_id, userInfo);
        }
    }

    /**
     * Called only from the two mode switches, after the status is already saved. It reports
     * device_no and app_status, with parameter keys and endpoint path taken from JniManager, and
     * passes this as listener so the result arrives in sendResult.
     */
    private void updateStatus(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }

        // This method never reports the release state.
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {
            return;
        }

        // SharedPreference 저장
        SharedPreferenceManager.getInstance(this).saveUserInfo(userInfo);

        // UPDATE_STATUS 전송
        HashMap args = new HashMap<>();
        args.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);
        args.put(JniManager.getInstance().getData("APP_STATUS"), userInfo.app_status);

        Log.d("junho_update_status", "FCM UPDATE_STATUS : " + userInfo.app_status);
        ApiManager.getInstance().callApiNoResult(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("UPDATE_STATUS"), "UPDATE_STATUS", this, args);
    }

    /**
     * PUSH_CONFIRM
     * - Description : Push 수신 응답
     * - I/O Data : push_id, device_no, app_status
     */
    private void confirmPush(String pushId, UserInfo userInfo) {
        // A missing or empty push_id skips confirmation; missing user info or device_no also sends
        // nothing, without a log.
        if (pushId == null || pushId.isEmpty()) {
            Log.d("junho_fcm_push", "push_id 없음 - PUSH_CONFIRM 생략");
            return;
        }

        if (userInfo != null && userInfo.device_no != null) {
            HashMap args = new HashMap<>();
            args.put(JniManager.getInstance().getData("PUSH_ID"), pushId);
            args.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);
            args.put(JniManager.getInstance().getData("APP_STATUS"), userInfo.app_status);

            // This call passes no listener, and the PUSH_CONFIRM case in sendResult does nothing.
            ApiManager.getInstance().callApiNoResult(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("PUSH_CONFIRM"), "PUSH_CONFIRM", args);
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void sendResult(String apiName, int result, Object... args) {
        switch (apiName) {
            case "UPDATE_STATUS":
                // Any result other than SUCCESS counts as failure.
                if (result == SUCCESS) {
                    Log.d("junho_update_status", "FCM UPDATE_STATUS 성공");
                } else {
                    // 단절모드 - 상태값 갱신
                    UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();
                    if (userInfo != null && userInfo.app_status != null) {
                        Log.d(getClass().getName(), "[DATA 단절모드] 상태 갱신 " + userInfo.app_status);
                        String log = "";
                        if (UserInfo.STATE_MDM_ON.equals(userInfo.app_status)) {
                            log = "ON";
                        } else if (UserInfo.STATE_MDM_OFF.equals(userInfo.app_status)) {
                            log = "OFF";
                        }
                        LogDatabase.getInstance().insertQuery(this, 2, "[DATA 단절모드] 상태 갱신 " + log);
                    }
                }
                break;
            case "PUSH_CONFIRM":
                break;
            default:
                break;
        }

    }
}
