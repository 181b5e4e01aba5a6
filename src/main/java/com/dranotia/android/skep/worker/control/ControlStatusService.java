/*
 * Runs as a foreground service that turns camera control on or off and watches whether device
 * location is enabled. A start intent carrying APP_STATUS applies that boolean and broadcasts it
 * back under the same action. A start without it, such as the null intent of a sticky restart,
 * rebuilds the state from the saved UserInfo.app_status. A user who has not joined, missing
 * UserInfo or the release status stops the service instead. From onCreate until onDestroy, a
 * receiver on location changes shows an ongoing notification while location is off and reports
 * each switch to GeofenceReceiver.
 */
package com.dranotia.android.skep.worker.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;

public class ControlStatusService extends Service{
    private static final String TAG = "devlog";
    private static final String TAG_LOCATION = "devlog_location";
    /**
     * Foreground notification ID, distinct from LOCATION_NOTIFICATION_ID so both notifications can
     * be shown at once.
     */
    private static final int CONTROL_NOTIFICATION_ID = 1;

    /**
     * Serves as the start-intent extra key and as both the action and the extra of the reply
     * broadcast.
     */
    public static String APP_STATUS = "app_status";

    // 위치 서비스 상태 관리
    private BroadcastReceiver location_receiver;
    /**
     * Null until initializeLocationState records the first reading; afterwards it holds the last
     * state acted on, so repeated broadcasts are filtered out.
     */
    private Boolean last_location_enabled = null;
    private static final String LOCATION_CHANNEL_ID = "location_alert";
    private static final String LOCATION_CHANNEL_NAME = "위치 서비스 알림";
    private static final int LOCATION_NOTIFICATION_ID = 1002;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // 위치 서비스 알림 채널 및 상태 감시 초기화
        createLocationNotificationChannel();
        // The channel is created first because initializeLocationState may post the location
        // notification at once, and from Android O a notification on a missing channel is not
        // shown.
        registerLocationReceiver();
        initializeLocationState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The system passes a null intent when it recreates a START_STICKY service it had killed.
        if(intent == null) {
            Log.d(TAG, "SERVICE intent null - 저장 상태 복구");
            restoreControlState();
            return START_STICKY;
        }

        if(!intent.hasExtra(APP_STATUS)) {
            Log.d(TAG, "SERVICE APP_STATUS 없음 - 저장 상태 복구");
            restoreControlState();
            return START_STICKY;
        }

        // RELEASE 상태시 즉시 종료
        UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();
        // Checked before the extra is read, so in release status a start request never reapplies
        // control.
        if(userInfo != null && UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {
            Log.d(TAG, "SERVICE MDM RELEASE - 종료");
            // 위치 OFF 알림 제거
            cancelLocationOffNotification();
            stopForeground(true);
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the stopped service.
            return START_NOT_STICKY;
        }

        boolean isControl = intent.getBooleanExtra(APP_STATUS, false);
        applyControlState(isControl);

        // The reply is an implicit broadcast: any receiver registered for the APP_STATUS action
        // gets the state just applied.
        Intent responseIntent = new Intent(APP_STATUS);
        responseIntent.putExtra(APP_STATUS, isControl);
        sendBroadcast(responseIntent);

        return START_STICKY;
    }

    private void restoreControlState() {
        // Each exit path below cancels the location notification and leaves the foreground state
        // before stopSelf, so nothing stays posted after the service stops.
        SharedPreferenceManager pref = SharedPreferenceManager.getInstance(this);

        if(!pref.getBool(SharedPreferenceManager.BOOL_JOIN)) {
            Log.d(TAG, "SERVICE 복구 - 미가입 상태, 서비스 종료");
            // 위치 OFF 알림 제거
            cancelLocationOffNotification();
            stopForeground(true);
            stopSelf();
            return;
        }

        UserInfo userInfo = pref.getUserInfo();
        if(userInfo == null) {
            Log.d(TAG, "SERVICE 복구 - userInfo 없음, 서비스 종료");
            // 위치 OFF 알림 제거
            cancelLocationOffNotification();
            stopForeground(true);
            stopSelf();
            return;
        }

        if(UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {
            Log.d(TAG, "SERVICE 복구 - MDM RELEASE");
            // 위치 OFF 알림 제거
            cancelLocationOffNotification();
            stopForeground(true);
            stopSelf();
            return;
        }

        // app_status "0" = 통제ON, 그 외 = 통제OFF
        boolean isControl = UserInfo.STATE_MDM_ON.equals(userInfo.app_status);
        Log.d(TAG, "SERVICE 복구 app_status : " + userInfo.app_status);
        // Goes through the same path as an explicit start, so the saved preference and the
        // notification text are refreshed as well.
        applyControlState(isControl);
    }

    private void applyControlState(boolean isControl) {
        // ControlManager applies and saves the camera state first; the foreground notification is
        // then posted with matching text.
        if (isControl) {
            ControlManager.getInstance().setControl(this);
            startControlForeground(true);
            Log.d(TAG, "SERVICE ON");
        } else {
            ControlManager.getInstance().setNonControl(this);
            startControlForeground(false);
            Log.d(TAG, "SERVICE OFF");
        }
    }

    private void startControlForeground(boolean isControl) {
        // 앱 실행 Intent 생성
        PendingIntent pendingIntent = null;
        // No launch intent for this package means the notification has no tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity forward
            // instead of stacking a new one.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // FLAG_UPDATE_CURRENT refreshes the intent stored under request code 0; FLAG_IMMUTABLE
            // is added where it exists, and Android 12 and later require a mutability flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);
        }

        String notificationText = isControl
                ? "MDM 제어중..."
                : "출입 상태 확인 중...";

        Notification notification = UtilManager.getInstance(this)
                .startCustomForeground(notificationText, pendingIntent);

        // Same ID on every call, so switching between on and off replaces the text of one
        // notification in place.
        startForeground(CONTROL_NOTIFICATION_ID, notification);
    }

    // ========================================
    // 위치 서비스 상태 감시
    // ========================================

    private void registerLocationReceiver() {
        // 이미 등록되었으면 중복 등록 방지
        if(location_receiver != null) return;

        // Mode and provider changes are both watched; one toggle may send both, and
        // handleLocationStateChanged collapses them into one action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        location_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent == null || intent.getAction() == null) return;

                String action = intent.getAction();

                if(LocationManager.MODE_CHANGED_ACTION.equals(action)
                        || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    handleLocationStateChanged();
                }
            }
        };

        // Registered on the service context and released in onDestroy.
        registerReceiver(location_receiver, intentFilter);
    }

    private void initializeLocationState() {
        boolean enabled = isLocationEnabled();
        last_location_enabled = enabled;
        Log.d(TAG_LOCATION, "초기 위치 서비스 상태 : " + enabled);

        // Unlike later changes, the first reading always acts, showing or clearing the
        // notification to match the current state.
        if(!enabled) {
            showLocationOffNotification();
            // 위치 OFF 시 지오펜스 체크
            GeofenceReceiver.handleLocationDisabled(this);
        } else {
            cancelLocationOffNotification();
        }
    }

    private void handleLocationStateChanged() {
        // RELEASE 상태면 위치 알림 처리하지 않음
        UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();
        // In release status the notification is cleared and last_location_enabled is left
        // unchanged.
        if(userInfo != null && UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {
            cancelLocationOffNotification();
            return;
        }

        boolean enabled = isLocationEnabled();

        // 변경이 없으면 불필요한 처리 스킵
        if(last_location_enabled != null && last_location_enabled == enabled) return;

        // Example: turning location on may deliver MODE_CHANGED and PROVIDERS_CHANGED. The first
        // moves this from false to true and runs the geofence hook; the second finds true equal to
        // true and returns early.
        last_location_enabled = enabled;
        Log.d(TAG_LOCATION, "위치 서비스 상태 변경 : " + enabled);

        if(enabled) {
            cancelLocationOffNotification();

            // 위치 ON 시 지오펜스 체크
            GeofenceReceiver.handleLocationEnabled(this);
        } else {
            showLocationOffNotification();

            // 위치 OFF 시 지오펜스 체크
            GeofenceReceiver.handleLocationDisabled(this);
        }
    }

    /**
     * From Android P the single location switch is read; earlier, location counts as on when
     * either the GPS or the network provider is on. A missing manager reads as off, which shows
     * the notification.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) return false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    private void createLocationNotificationChannel() {
        // Channels exist only from Android O; older builders set a high priority instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                LOCATION_CHANNEL_ID,
                LOCATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("위치 서비스 비활성화 알림");

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void showLocationOffNotification() {
        // 위치 서비스 설정 화면으로 이동
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code LOCATION_NOTIFICATION_ID keeps this PendingIntent apart from the launch
        // one, which uses 0.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, LOCATION_NOTIFICATION_ID, settingsIntent, pendingFlags);

        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, LOCATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Ongoing so the user cannot swipe it away; setOnlyAlertOnce keeps a re-post under the
        // same ID from alerting again.
        builder.setSmallIcon(R.drawable.icon_protect_enable)
                .setContentTitle("위치 서비스를 활성화해주세요.")
                .setContentText("출입 상태 확인을 위해 위치 서비스가 필요합니다.")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            manager.notify(LOCATION_NOTIFICATION_ID, builder.build());
            Log.d(TAG_LOCATION, "위치 OFF 알림 표시");
        }
    }

    /**
     * Cancelling an ID with nothing posted has no effect, so callers invoke this without checking
     * state first.
     */
    private void cancelLocationOffNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            manager.cancel(LOCATION_NOTIFICATION_ID);
        }
        Log.d(TAG_LOCATION, "위치 OFF 알림 제거");
    }

    @Override
    public void onDestroy() {
        // 위치 감시 해제
        if(location_receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the failure is logged and the field is still cleared.
                unregisterReceiver(location_receiver);
            } catch(Exception e) {
                Log.e(TAG_LOCATION, "위치 Receiver 해제 실패", e);
            }
            location_receiver = null;
        }

        // 알림 제거
        cancelLocationOffNotification();
        // Both the foreground and the location notification are removed so neither outlives the
        // service.
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null) {
            manager.cancel(CONTROL_NOTIFICATION_ID);
        }

        Log.d(TAG, "SERVICE 종료 - Foreground 알림 제거");
        super.onDestroy();
    }
}
