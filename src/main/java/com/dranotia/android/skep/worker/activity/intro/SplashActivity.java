/*
 * Runs the app's startup gate. It first turns away emulators, rooted devices, devices from other
 * manufacturers and devices with developer options on. When online, it sends queued offline logs
 * and attendance reports. It then runs the version request, the runtime permission chain and the
 * geofence and pads requests side by side. Each of these reports back through sendResult or the
 * permission callbacks and sets its own completion flags. Geofences are registered with the
 * platform geofencing client only once permissions and geofence data are both ready. Every path
 * ends in tryMoveNext, which opens the next screen once, when every flag is set, the splash delay
 * has passed and the privacy dialog is closed.
 */
package com.dranotia.android.skep.worker.activity.intro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.main.WebViewActivity;
import com.dranotia.android.skep.worker.control.RootingControl;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.dialog.PrivacyDialog;
import com.dranotia.android.skep.worker.util.ActivityStackManager;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.EncryptionData;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.certificate.GeofenceAreaManager;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;
import com.dranotia.android.skep.worker.util.network.ApiManager;
import com.dranotia.android.skep.worker.util.network.LogDatabase;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult matches them to
     * decide which permission step to re-check before the chain in showAllowPermission goes on.
     */
    private static final int REQUEST_LOCATION = 1001;
    private static final int REQUEST_BACKGROUND_LOCATION = 1002;
    private static final int REQUEST_BLUETOOTH = 1003;

    /**
     * Upper bound on the total number of circles registered across all sites.
     * createAndRegisterGeofences stops adding at this count and passes the room still left to
     * createCircleRegions. For example, if the first site yields 12 circles, the second may add at
     * most 8.
     */
    private static final int MAX_GEOFENCE_COUNT = 20;
    /**
     * Minimum time in milliseconds the splash stays up after the version is accepted.
     * versionSuccess posts splashRunnable with this delay, and closing the privacy dialog after
     * that point cuts the wait short.
     */
    private static final long SPLASH_DELAY = 3000;

    /**
     * Log tag used for every geofence building and registration message.
     */
    private static final String TAG_GEOFENCE = "dev_geofence_register";
    /**
     * Category handed to ApiManager for attendance retries. The same constant is the case label in
     * sendResult that routes the answer to pendingInoutResult, which keeps retry responses apart
     * from the startup checks.
     */
    private static final String REPORT_INOUT_RETRY = "REPORT_INOUT_RETRY";

    /**
     * Set just before a dialog opens the app's system settings page. onResume checks it so the
     * permission chain runs again once, on return from settings, and then clears it.
     */
    private boolean isOpenSetting = false;

    /**
     * Set only by permissionComplete, after every permission this device's API level needs is
     * confirmed. Both tryRegisterServerGeofences and tryMoveNext wait for it.
     */
    private boolean isPermissionComplete = false;

    /**
     * isVersionSuccess marks an accepted version. isVersionDelayComplete turns true when
     * splashRunnable fires, or when the privacy dialog closes after acceptance.
     * isVersionResultHandled lets versionSuccess or versionFailure run at most once between them.
     */
    private boolean isVersionSuccess = false;
    private boolean isVersionDelayComplete = false;
    private boolean isVersionResultHandled = false;

    /**
     * isGeofenceSuccess means usable geofence data is stored, either fresh or cached.
     * ResultHandled guards the three geofence result handlers. RegisterStarted stops registration
     * from starting twice. RegisterComplete is set when registration ends, whether it worked,
     * failed or had nothing to add.
     */
    private boolean isGeofenceSuccess = false;
    private boolean isGeofenceResultHandled = false;
    private boolean isGeofenceRegisterStarted = false;
    private boolean isGeofenceRegisterComplete = false;

    /**
     * isPadsSuccess means the pads step may be treated as done; isPadsResultHandled lets
     * padsSuccess or padsFailure act only once.
     */
    private boolean isPadsSuccess = false;
    private boolean isPadsResultHandled = false;

    /**
     * Set once tryMoveNext launches the next screen. The checks and result handlers return early
     * on it, so late network answers change nothing.
     */
    private boolean isMoved = false;

    /**
     * Retry state: the flag keeps a second retry run from starting while one is in flight, and the
     * index points into pending_inout_list at the record to send next.
     */
    private boolean is_pending_inout_sending = false;
    private int pending_inout_index = 0;

    private MessageDialog messageDialog;
    private PrivacyDialog privacyDialog;

    private TextView text_privacy, text_version;

    /**
     * The same PendingIntent is given to removeGeofences and addGeofences, so the old set is
     * cleared and the new set is added under one registration target.
     */
    private PendingIntent geofence_pending_intent;
    private GeofencingClient geofencing_client;

    /**
     * Snapshot of queued attendance records for one retry run. current_pending_inout is the record
     * whose answer is awaited; pendingInoutResult treats null as "no run in progress".
     */
    private ArrayList<LogDatabase.PendingInout> pending_inout_list;
    private LogDatabase.PendingInout current_pending_inout;
    /**
     * Main-looper handler, so splashRunnable runs on the UI thread, where the dialogs and the
     * other flag checks run too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Marks the post-version splash delay as over, then tries to leave; if other steps are still
     * pending, tryMoveNext returns and a later step calls it again.
     */
    private final Runnable splashRunnable = () -> {
        isVersionDelayComplete = true;
        tryMoveNext();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        createNotificationChannel();
        ActivityStackManager.getInstance().makeStack();
        ActivityStackManager.getInstance().addStack(this.getClass().getName());

        text_privacy = findViewById(R.id.text_privacy);
        text_privacy.setOnClickListener(v -> showPrivacyDialog());

        text_version = findViewById(R.id.text_version);
        text_version.setText(UtilManager.getInstance(this).getAppVersion());

        // checkVirtual, checkRooting and the manufacturer check call finishAffinity without
        // returning. The isFinishing checks after them are what stop the rest of onCreate.
        checkVirtual();

        if (isFinishing())
            return;

        checkRooting();

        if (isFinishing())
            return;

        // Runs before the device gates below. The sends inside it are asynchronous, so startup
        // does not wait for them.
        checkOfflineData();

        // Only devices whose Build.MANUFACTURER equals this one literal, ignoring case, continue.
        // Any other device gets a toast and finishAffinity, and the isFinishing check just below
        // ends onCreate.
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            Toast.makeText(getApplicationContext(), "미지원 단말 입니다.", Toast.LENGTH_SHORT).show();
            ActivityCompat.finishAffinity(this);
        }

        if (isFinishing())
            return;

        // Reads the development-settings flag through Settings.Secure, using the Settings.Global
        // key name. A missing value defaults to 0, which counts as disabled. When the flag is on,
        // the app closes here, before any request is sent.
        if (Settings.Secure.getInt(this.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1) {
            Toast.makeText(this, "GPS 위변조 방지를 위해 개발자 옵션을 비활성화 시켜주세요.", Toast.LENGTH_SHORT).show();
            ActivityCompat.finishAffinity(this);
            return;
        }

        // The version request and the permission chain start together and do not wait for each
        // other; tryMoveNext joins their results later.
        checkVersion();
        checkPermission();
    }

    /**
     * Notification channels exist only from API 26 on, so older devices skip this. Creating a
     * channel whose id already exists does not make a duplicate, so running this on every launch
     * is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "worker_default_channel",
                    "기본 알림",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * A match on any single Build field marks the device as virtual, except the BRAND/DEVICE pair,
     * which must both start with "generic". On a match it shows a toast and finishes the affinity
     * but does not return; onCreate checks isFinishing afterwards.
     */
    private void checkVirtual() {
        boolean isVirtual = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MODEL.contains("sdk_gphone")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BOARD.equals("QC_Reference_Phone")
                || Build.HOST.startsWith("Build")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk");

        if (isVirtual) {
            Toast.makeText(getApplicationContext(), "가상머신에서는 실행할 수 없습니다.", Toast.LENGTH_SHORT).show();
            ActivityCompat.finishAffinity(this);
        }
    }

    /**
     * When RootingControl.isValid() is false, the app sends a logging call with the fixed
     * arguments shown, but only if user info is stored. It then toasts and finishes the affinity.
     * Without stored user info, nothing is reported and the app still closes.
     */
    private void checkRooting() {
        RootingControl rootingControl = new RootingControl();

        if (!rootingControl.isValid()) {

            if (SharedPreferenceManager.getInstance(this).getUserInfo() != null)
                UtilManager.getInstance(this).callLoggingApi(
                        SharedPreferenceManager.getInstance(this).getUserInfo(),
                        "3", "Android Rooting 감지");

            Toast.makeText(getApplicationContext(), "디바이스에서 루팅이 감지되어 EPMDM 을 실행 할 수 없습니다.", Toast.LENGTH_SHORT).show();
            ActivityCompat.finishAffinity(this);
        }
    }

    /**
     * Returns early when offline, when the join flag is false or when no user is stored. Otherwise
     * a true answer from emptyCheckDatabase triggers LogDatabase.sendAll, and a true answer from
     * emptyCheckPendingInout starts the sequential attendance retry.
     */
    private void checkOfflineData() {
        if (!isNetworkConnected()) {
            Log.d("dev_db", "네트워크 연결 안됨 - 단절 데이터 유지");
            return;
        }

        boolean is_join = SharedPreferenceManager.getInstance(this).getBool(SharedPreferenceManager.BOOL_JOIN, false);

        if (!is_join)
            return;

        UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();

        if (userInfo == null)
            return;

        Log.d("dev_db", "네트워크 연결 확인");

        boolean is_error_log = LogDatabase.getInstance().emptyCheckDatabase(this);

        if (is_error_log) {
            Log.d("dev_db", "기존 단절 로그 전송 시작");
            LogDatabase.getInstance().sendAll(this, userInfo);
        }

        boolean is_pending_inout = LogDatabase.getInstance().emptyCheckPendingInout(this);

        if (is_pending_inout) {
            Log.d("dev_db", "근태 INOUT 재전송 시작");
            sendPendingInout();
        }
    }

    /**
     * Counts as connected only when an active network exists and reports isConnected. A missing
     * ConnectivityManager, a null network or any exception gives false, so offline data is kept
     * for a later launch.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            if (cm == null)
                return false;

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Log.e("dev_db", "네트워크 확인 오류 : " + e.getMessage());
            return false;
        }
    }

    /**
     * Loads all queued attendance records and starts a run at index 0. A run already in progress,
     * a missing user, or a null or empty list leaves nothing started.
     */
    private void sendPendingInout() {
        if (is_pending_inout_sending)
            return;

        UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();

        if (userInfo == null)
            return;

        pending_inout_list = LogDatabase.getInstance().getPendingInoutList(this);

        if (pending_inout_list == null || pending_inout_list.size() == 0) {
            Log.d("dev_db", "재전송할 근태 INOUT 없음");
            return;
        }

        is_pending_inout_sending = true;
        pending_inout_index = 0;

        sendNextPendingInout();
    }

    /**
     * Sends one record per call and moves on only from pendingInoutResult after a success, so
     * records go out strictly one at a time in list order. The end of the list, lost network or a
     * missing user each reset the run state. Rows are deleted only on success, so unsent records
     * stay queued for the next launch.
     */
    private void sendNextPendingInout() {
        if (!is_pending_inout_sending)
            return;

        if (pending_inout_list == null || pending_inout_index >= pending_inout_list.size()) {
            Log.d("dev_db", "근태 INOUT 재전송 완료");
            is_pending_inout_sending = false;
            pending_inout_list = null;

            current_pending_inout = null;
            pending_inout_index = 0;
            return;
        }

        if (!isNetworkConnected()) {
            Log.d("dev_db", "근태 재전송 중 네트워크 끊김");
            is_pending_inout_sending = false;
            pending_inout_list = null;

            current_pending_inout = null;
            pending_inout_index = 0;
            return;
        }

        UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();

        if (userInfo == null) {
            is_pending_inout_sending = false;
            pending_inout_list = null;

            current_pending_inout = null;
            pending_inout_index = 0;
            return;
        }

        // The index picks the record: with three queued records and two already sent, index 2
        // sends the third.
        current_pending_inout = pending_inout_list.get(pending_inout_index);

        Log.d("dev_db", "================================");
        Log.d("dev_db", "근태 INOUT 재전송");
        Log.d("dev_db", "id : " + current_pending_inout.id);
        Log.d("dev_db", "pos : " + current_pending_inout.pos);
        Log.d("dev_db", "method : " + current_pending_inout.method);
        Log.d("dev_db", "status : " + current_pending_inout.status);
        Log.d("dev_db", "event_time : " + current_pending_inout.event_time);
        Log.d("dev_db", "================================");

        // The request keys come from JniManager.getData, and the values come from the queued
        // record plus the current user's user_no. Tagging the call with REPORT_INOUT_RETRY routes
        // the answer back to pendingInoutResult.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(JniManager.getInstance().getData("USER_NO"), userInfo.user_no);
        hashMap.put(JniManager.getInstance().getData("POS"), current_pending_inout.pos);
        hashMap.put(JniManager.getInstance().getData("METHOD"), current_pending_inout.method);
        hashMap.put(JniManager.getInstance().getData("STATUS"), current_pending_inout.status);
        hashMap.put(JniManager.getInstance().getData("DATE_TIME"), current_pending_inout.event_time);

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("REPORT_INOUT"),
                REPORT_INOUT_RETRY,
                (Context) this,
                hashMap);
    }

    /**
     * A record counts as sent only when the call result equals SUCCESS and the body's error_code
     * is 0. Any other outcome, including a parse error, stops the whole run. The current record
     * and all later ones stay in the database.
     */
    private void pendingInoutResult(int result, Object... obj) {
        if (current_pending_inout == null) {
            is_pending_inout_sending = false;
            return;
        }

        boolean is_success = false;

        if (result == SUCCESS) {
            try {
                JSONObject jsonObject = new JSONObject(String.valueOf(obj[0]));
                int error_code = jsonObject.getInt("error_code");

                if (error_code == 0) {
                    is_success = true;
                    Log.d("dev_db", "근태 INOUT 재전송 성공 id : " + current_pending_inout.id);

                    UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();

                    if (userInfo != null) {
                        // Status "I" stores the record's pos as the user's work_pos, and "O"
                        // clears it. Any other status leaves the stored work_pos as it was, though
                        // the row is still deleted.
                        boolean is_in = "I".equals(current_pending_inout.status);
                        boolean is_out = "O".equals(current_pending_inout.status);

                        if (is_in) {
                            userInfo.work_pos = current_pending_inout.pos;
                            SharedPreferenceManager.getInstance(this).saveUserInfo(userInfo);
                            Log.d("dev_db", "재전송 IN 성공 - work_pos : " + userInfo.work_pos);
                        } else if (is_out) {
                            userInfo.work_pos = null;
                            SharedPreferenceManager.getInstance(this).saveUserInfo(userInfo);
                            Log.d("dev_db", "재전송 OUT 성공 - work_pos 초기화");
                        }
                    }

                    // The row is deleted before the index moves forward and the next send starts.
                    // The next call to sendNextPendingInout either sends the next record or, past
                    // the end, resets the run.
                    LogDatabase.getInstance().deletePendingInout(this, current_pending_inout.id);
                    pending_inout_index++;

                    current_pending_inout = null;
                    sendNextPendingInout();
                    return;
                } else {
                    Log.d("dev_db", "근태 INOUT 재전송 서버 실패 error_code : " + error_code);
                }
            } catch (Exception e) {
                Log.e("dev_db", "근태 INOUT 재전송 응답 파싱 오류 : " + e.getMessage());
            }
        } else {
            if (obj != null && obj.length > 0)
                Log.d("dev_db", "근태 INOUT 재전송 통신 실패 : " + obj[0]);
            else
                Log.d("dev_db", "근태 INOUT 재전송 통신 실패");
        }

        if (!is_success) {
            Log.d("dev_db", "근태 INOUT 재전송 중단 - 현재 데이터 DB 유지 id : " + current_pending_inout.id);
        }

        // Shared reset for every failure path, so a later sendPendingInout can start a fresh run
        // from the database.
        is_pending_inout_sending = false;
        pending_inout_list = null;

        current_pending_inout = null;
        pending_inout_index = 0;
    }

    /**
     * Asks the server for the current version, with both type fields fixed to "0". The answer
     * comes back to sendResult under "GET_VERSION", which decides between versionSuccess, the
     * update dialog and versionFailure.
     */
    private void checkVersion() {

        if (isFinishing())
            return;

        if (isMoved)
            return;

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(JniManager.getInstance().getData("TYPE_OS"), "0");
        hashMap.put(JniManager.getInstance().getData("TYPE_APP"), "0");

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("GET_VERSION"),
                "GET_VERSION",
                (Context) this,
                hashMap);
    }

    /**
     * Sends the hash stored from the last successful geofence download. An empty or missing hash
     * simply goes as is. Only versionSuccess calls this, so geofences are fetched after the
     * version is accepted, and the answer returns under "GET_GEOFENCE".
     */
    private void checkGeofence() {

        if (isFinishing())
            return;

        if (isMoved)
            return;

        String hash = SharedPreferenceManager.getInstance(this).getString(SharedPreferenceManager.STRING_GEOFENCE_HASH);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(JniManager.getInstance().getData("HASH"), hash);

        Log.d("dev_api", "GET_GEOFENCE hash : " + hash);

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("GET_GEOFENCE"),
                "GET_GEOFENCE",
                (Context) this,
                hashMap);
    }

    /**
     * Sends a request with an empty parameter map. It is called only after geofence data is
     * usable, from geofenceSuccess, geofenceNotChanged or geofenceFailure's cache branch.
     */
    private void checkPads() {

        if (isFinishing())
            return;

        if (isMoved)
            return;

        HashMap<String, Object> hashMap = new HashMap<>();

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("GET_PADS"),
                "GET_PADS",
                (Context) this,
                hashMap);
    }

    /**
     * Once permissions are complete, re-entry only retries the move. Otherwise an explanation
     * dialog comes first if anything is missing, and its button starts showAllowPermission.
     * Location counts as granted below API 23, and Bluetooth below API 31, because those runtime
     * permissions do not exist there.
     */
    private void checkPermission() {

        if (isPermissionComplete) {
            tryMoveNext();
            return;
        }

        boolean isLocationGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isLocationGranted = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        boolean isBluetoothGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothScanGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;

            boolean bluetoothConnectGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;

            isBluetoothGranted = bluetoothScanGranted && bluetoothConnectGranted;
        }

        if (!isLocationGranted || !isBluetoothGranted) {

            // Keeps a second explanation dialog from stacking when onResume reruns this while the
            // first is still showing.
            if (messageDialog != null && messageDialog.isShowing())
                return;

            messageDialog = new MessageDialog(
                    this,
                    MessageDialog.BUTTON_ONE,
                    "권한 허용 안내",
                    "EPMDM 앱을 이용하시려면 위치, 근처기기(블루투스) 권한의 허용이 필요합니다." +
                            "\n\n* 위치 : 사업장 내외부 확인 및 자동 입출문 처리" +
                            "\n* 근처기기(블루투스) : BLE 인증을 통한 입출문 처리" +
                            "\n\n*** 위치 권한은 '항상 허용'을 선택해 주세요. ***",
                    "확인");

            messageDialog.setSingleListener(v -> {
                messageDialog.dismiss();
                messageDialog = null;

                showAllowPermission();
            });

            messageDialog.show();
        } else {
            showAllowPermission();
        }
    }

    /**
     * Requests one group at a time, in order: fine and coarse location, then background location,
     * then Bluetooth scan and connect. Each request returns at once. onRequestPermissionsResult
     * calls back here, so the chain moves one step per answer. With nothing missing, it hands off
     * to permissionComplete.
     */
    private void showAllowPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);

            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // On API 29 background location is requested with a runtime request. From API 30 on,
            // the code sends the user to the app settings page through
            // showBackgroundLocationDialog instead.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_BACKGROUND_LOCATION);
            } else {
                showBackgroundLocationDialog();
            }

            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothScanGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;

            boolean bluetoothConnectGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;

            if (!bluetoothScanGranted || !bluetoothConnectGranted) {
                requestPermissions(
                        new String[]{
                                android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT},
                        REQUEST_BLUETOOTH);

                return;
            }
        }

        permissionComplete();
    }

    /**
     * Opens the app's details page in system settings. It sets isOpenSetting so onResume reruns
     * checkPermission when the user returns. If a message dialog is already showing, this call is
     * dropped, message and all.
     */
    private void showPermissionSettingDialog(String message) {
        if (messageDialog != null && messageDialog.isShowing())
            return;

        messageDialog = new MessageDialog(
                this,
                MessageDialog.BUTTON_ONE,
                "권한 허용 필요",
                message,
                "확인");

        messageDialog.setSingleListener(v -> {
            messageDialog.dismiss();
            messageDialog = null;

            isOpenSetting = true;

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });

        messageDialog.show();
    }

    /**
     * Same settings round trip as showPermissionSettingDialog, but it names the background "allow
     * all the time" setting. The settings URI is built by parsing a "package:" string instead of
     * Uri.fromParts; both point at this app's package.
     */
    private void showBackgroundLocationDialog() {
        if (messageDialog != null && messageDialog.isShowing())
            return;

        messageDialog = new MessageDialog(
                this,
                MessageDialog.BUTTON_ONE,
                "위치 권한 설정",
                "위치 권한을 '항상 허용'으로 설정해 주세요.",
                "설정");

        messageDialog.setSingleListener(v -> {
            messageDialog.dismiss();
            messageDialog = null;

            isOpenSetting = true;

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        });

        messageDialog.show();
    }

    /**
     * Re-checks fine location, background location and Bluetooth in that order. The first one
     * missing opens the settings dialog with its own message and stops, until onResume brings the
     * user back. When all are granted, it sets the flag and tries registration, since geofence
     * data may have arrived first, and then tries the move.
     */
    private void permissionComplete() {

        boolean isLocationGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isLocationGranted = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        if (!isLocationGranted) {
            showPermissionSettingDialog("권한을 허용하지 않으면 EPMDM을 사용할 수 없습니다. '확인' 버튼을 누른 뒤 위치 권한을 허용해 주세요.");
            return;
        }

        boolean isBackgroundLocationGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isBackgroundLocationGranted = checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }

        if (!isBackgroundLocationGranted) {
            showPermissionSettingDialog("권한을 허용하지 않으면 EPMDM을 사용할 수 없습니다. '확인' 버튼을 누른 뒤 위치 권한을 '항상 허용'으로 변경해 주세요.");
            return;
        }

        boolean isBluetoothGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothScanGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;

            boolean bluetoothConnectGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;

            isBluetoothGranted = bluetoothScanGranted && bluetoothConnectGranted;
        }

        if (!isBluetoothGranted) {
            showPermissionSettingDialog("권한을 허용하지 않으면 EPMDM을 사용할 수 없습니다. '확인' 버튼을 누른 뒤 근처기기(블루투스) 권한을 허용해 주세요.");
            return;
        }

        isOpenSetting = false;
        isPermissionComplete = true;

        tryRegisterServerGeofences();
        tryMoveNext();
    }

    /**
     * When the dialog closes after the version was already accepted, the rest of the splash delay
     * is skipped. If the version is not yet accepted, the delay is left alone, so versionSuccess
     * still waits the full SPLASH_DELAY afterwards.
     */
    private void showPrivacyDialog() {
        if (privacyDialog != null && privacyDialog.isShowing())
            return;

        privacyDialog = new PrivacyDialog(this);

        privacyDialog.setOnDismissListener(dialog -> {
            if (isVersionSuccess) {
                handler.removeCallbacks(splashRunnable);
                isVersionDelayComplete = true;
            }

            tryMoveNext();
        });

        privacyDialog.show();
    }

    /**
     * Runs once. It starts a fresh SPLASH_DELAY timer, then fetches geofences. For example, if the
     * version is accepted at 0.5 s, the earliest move is at 3.5 s, unless the privacy dialog
     * closes in between.
     */
    private void versionSuccess() {

        if (isVersionResultHandled)
            return;

        if (isFinishing())
            return;

        if (isMoved)
            return;

        isVersionResultHandled = true;
        isVersionSuccess = true;
        isVersionDelayComplete = false;

        handler.removeCallbacks(splashRunnable);
        handler.postDelayed(splashRunnable, SPLASH_DELAY);

        checkGeofence();
    }

    /**
     * Any version error closes the whole task after a toast. Unlike versionSuccess, it has no
     * isMoved check.
     */
    private void versionFailure() {

        if (isVersionResultHandled)
            return;

        if (isFinishing())
            return;

        isVersionResultHandled = true;

        Toast.makeText(this, "서버 연결에 실패하였습니다", Toast.LENGTH_SHORT).show();
        closeApp();
    }

    /**
     * A non-empty list replaces the cached list. The MD5 of the raw response body is stored as the
     * hash sent with the next GET_GEOFENCE request. An empty list falls back to the cache, and an
     * empty cache closes the app. The hash covers the whole body, not just the list.
     */
    private void geofenceSuccess(ArrayList<String> array_list, String response_body) {

        if (isGeofenceResultHandled)
            return;

        if (isFinishing())
            return;

        if (isMoved)
            return;

        isGeofenceResultHandled = true;

        if (array_list != null && !array_list.isEmpty()) {
            SharedPreferenceManager.getInstance(this).saveArrayList(
                    SharedPreferenceManager.ARRAY_GEOFENCE,
                    array_list);

            String hash = EncryptionData.encode_MD5(response_body);

            if (hash != null && !hash.isEmpty()) {
                SharedPreferenceManager.getInstance(this).saveData(
                        SharedPreferenceManager.STRING_GEOFENCE_HASH,
                        hash);

                Log.d("dev_api", "GET_GEOFENCE hash 저장 : " + hash);
            }

            Log.d("dev_api", "GET_GEOFENCE 신규 데이터 저장 : " + array_list.size());

        } else {
            ArrayList<String> saved_array_list = SharedPreferenceManager.getInstance(this).getArray(
                    SharedPreferenceManager.ARRAY_GEOFENCE);

            if (saved_array_list == null || saved_array_list.isEmpty()) {
                Log.d("dev_api", "GET_GEOFENCE 빈 배열 / 기존 데이터 없음");

                Toast.makeText(this, "지오펜스 정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
                closeApp();
                return;
            }

            Log.d("dev_api", "GET_GEOFENCE 빈 배열 / 기존 데이터 사용 : " + saved_array_list.size());
        }

        // From here on, registration and the pads request start, and tryMoveNext is tried.
        // Registration still waits for permissions if they are not complete yet.
        isGeofenceSuccess = true;

        tryRegisterServerGeofences();
        checkPads();
        tryMoveNext();
    }

    /**
     * The server answered "unchanged" (error_code 2) to the hash sent with the request. If cached
     * geofences exist, they are registered again, as after a failure, because the system drops
     * geofences on a reboot or when location is switched off. Without a cache the app closes.
     */
    private void geofenceNotChanged() {
        if (isGeofenceResultHandled)
            return;

        if (isFinishing())
            return;

        if (isMoved)
            return;

        isGeofenceResultHandled = true;

        ArrayList<String> saved_array_list = SharedPreferenceManager.getInstance(this).getArray(
                SharedPreferenceManager.ARRAY_GEOFENCE);

        if (saved_array_list != null && !saved_array_list.isEmpty()) {
            Log.d("dev_api", "GET_GEOFENCE 변경 없음 / 기존 Geofence 유지 : " + saved_array_list.size());

            isGeofenceSuccess = true;

            tryRegisterServerGeofences();
            checkPads();
            tryMoveNext();
            return;
        }

        Log.d("dev_api", "GET_GEOFENCE 변경 없음 / 기존 데이터 없음");

        Toast.makeText(this, "지오펜스 정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
        closeApp();
    }

    /**
     * Network, server or parse errors fall back to the cached geofence list, so startup can go on
     * with stale data; without a cache the app closes. Unlike geofenceSuccess, it has no isMoved
     * check.
     */
    private void geofenceFailure() {

        if (isGeofenceResultHandled)
            return;

        if (isFinishing())
            return;

        isGeofenceResultHandled = true;

        ArrayList<String> saved_array_list = SharedPreferenceManager.getInstance(this).getArray(
                SharedPreferenceManager.ARRAY_GEOFENCE);

        if (saved_array_list != null && !saved_array_list.isEmpty()) {
            Log.d("dev_api", "GET_GEOFENCE 실패 / 기존 데이터 사용 : " + saved_array_list.size());

            isGeofenceSuccess = true;

            tryRegisterServerGeofences();
            checkPads();
            tryMoveNext();
            return;
        }

        Log.d("dev_api", "GET_GEOFENCE 실패 / 기존 데이터 없음");

        Toast.makeText(this, "지오펜스 정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
        closeApp();
    }

    /**
     * Needs both completed permissions and usable geofence data. Both sides call it, so whichever
     * finishes second starts registration, and the started and complete flags keep it to one run
     * per activity.
     */
    private void tryRegisterServerGeofences() {

        if (isGeofenceRegisterStarted || isGeofenceRegisterComplete)
            return;

        if (!isPermissionComplete)
            return;

        if (!isGeofenceSuccess)
            return;

        if (isFinishing())
            return;

        if (isMoved)
            return;

        isGeofenceRegisterStarted = true;

        registerServerGeofences();
    }

    /**
     * Resets the receiver's polygon state, then removes every geofence tied to the shared
     * PendingIntent. The new set is built in the completion listener, which runs whether removal
     * succeeded or failed. The list is read from the cache that the geofence handlers filled.
     */
    private void registerServerGeofences() {

        geofencing_client = LocationServices.getGeofencingClient(this);
        geofence_pending_intent = getGeofencePendingIntent();

        GeofenceReceiver.resetPolygonCheck(this);

        ArrayList<String> array_list = SharedPreferenceManager.getInstance(this).getArray(
                SharedPreferenceManager.ARRAY_GEOFENCE);

        geofencing_client.removeGeofences(geofence_pending_intent)
                .addOnCompleteListener(task -> {

                    if (array_list == null || array_list.isEmpty()) {
                        Log.d(TAG_GEOFENCE, "저장된 서버 Geofence 없음");

                        geofenceRegisterComplete();
                        return;
                    }

                    createAndRegisterGeofences(array_list);
                });
    }

    /**
     * Each cached entry is a JSON object string. Only status "1" entries with at least three
     * coordinates are used. createCircleRegions turns each polygon into circles, limited to the
     * room left under MAX_GEOFENCE_COUNT. An entry that fails to parse is logged and skipped
     * without stopping the rest. If nothing is built, registration is marked complete without
     * calling addGeofences.
     */
    private void createAndRegisterGeofences(ArrayList<String> array_list) {

        ArrayList<Geofence> geofence_list = new ArrayList<>();
        GeofenceAreaManager geofenceAreaManager = new GeofenceAreaManager();

        for (int i = 0; i < array_list.size(); i++) {

            if (geofence_list.size() >= MAX_GEOFENCE_COUNT) {
                Log.d(TAG_GEOFENCE, "Geofence 최대 개수 도달 : " + MAX_GEOFENCE_COUNT);
                break;
            }

            try {
                JSONObject jsonObject = new JSONObject(array_list.get(i));

                // A missing "no" falls back to the entry's list index, and a missing status counts
                // as "1", so such an entry is treated as active.
                String no = jsonObject.optString("no", String.valueOf(i));
                String name = jsonObject.optString("name", "");
                String status = jsonObject.optString("status", "1");
                JSONArray coords = jsonObject.optJSONArray("coords");

                Log.d(TAG_GEOFENCE, "사업장 : " + name + " / no : " + no + " / status : " + status);

                if (!"1".equals(status)) {
                    Log.d(TAG_GEOFENCE, "비활성 Geofence 제외 : " + name);
                    continue;
                }

                if (coords == null || coords.length() < 3) {
                    Log.d(TAG_GEOFENCE, "Polygon 좌표 부족 : " + name);
                    continue;
                }

                // Worked example: with 20 allowed and 12 circles already built, remain_count is 8
                // for this site.
                int remain_count = MAX_GEOFENCE_COUNT - geofence_list.size();

                ArrayList<GeofenceAreaManager.CircleRegion> circle_region_list =
                        geofenceAreaManager.createCircleRegions(
                                no,
                                coords,
                                remain_count);

                if (circle_region_list == null || circle_region_list.isEmpty()) {
                    Log.d(TAG_GEOFENCE, "Circle Geofence 생성 실패 : " + name);
                    continue;
                }

                for (int j = 0; j < circle_region_list.size(); j++) {

                    // Caps the count again even if createCircleRegions returns more circles than
                    // remain_count.
                    if (geofence_list.size() >= MAX_GEOFENCE_COUNT)
                        break;

                    GeofenceAreaManager.CircleRegion circle_region = circle_region_list.get(j);

                    Log.d(TAG_GEOFENCE,
                            "생성 : " + circle_region.request_id +
                                    " / " + circle_region.latitude + ", " + circle_region.longitude +
                                    " / " + circle_region.radius + "m");

                    // Each circle watches both enter and exit transitions and never expires, so it
                    // stays registered until the next removeGeofences call.
                    geofence_list.add(
                            new Geofence.Builder()
                                    .setRequestId(circle_region.request_id)
                                    .setCircularRegion(
                                            circle_region.latitude,
                                            circle_region.longitude,
                                            circle_region.radius)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(
                                            Geofence.GEOFENCE_TRANSITION_ENTER
                                                    | Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .build());
                }

            } catch (Exception e) {
                Log.e(TAG_GEOFENCE, "서버 Geofence 파싱 실패", e);
            }
        }

        Log.d(TAG_GEOFENCE, "최종 등록 Geofence 개수 : " + geofence_list.size());

        if (geofence_list.isEmpty()) {
            Log.d(TAG_GEOFENCE, "등록할 Geofence 없음");
            geofenceRegisterComplete();
            return;
        }

        addServerGeofences(geofence_list);
    }

    /**
     * addGeofences needs fine location, so the grant is checked again right here.
     * INITIAL_TRIGGER_ENTER makes the system report an enter event for fences the device is
     * already inside. Success and failure both call geofenceRegisterComplete, so a failed
     * registration does not block startup.
     */
    private void addServerGeofences(ArrayList<Geofence> geofence_list) {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG_GEOFENCE, "ACCESS_FINE_LOCATION 권한 없음");
            geofenceRegisterComplete();
            return;
        }

        GeofencingRequest geofencing_request =
                new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofence_list)
                        .build();

        geofencing_client.addGeofences(geofencing_request, geofence_pending_intent)
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG_GEOFENCE, "Geofence 등록 성공 : " + geofence_list.size() + "개");

                    // After a successful add, this explicit broadcast asks GeofenceReceiver to
                    // re-check the current in/out state.
                    Intent intent = new Intent(this, GeofenceReceiver.class);
                    intent.setAction("com.dranotia.android.skep.worker.action.REGISTER_STATUS_RECHECK");
                    sendBroadcast(intent);

                    geofenceRegisterComplete();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG_GEOFENCE, "Geofence 등록 실패", e);
                    geofenceRegisterComplete();
                });
    }

    /**
     * Built once and reused. Fixed request code 0 with FLAG_UPDATE_CURRENT gives the same
     * PendingIntent identity on every launch, so removeGeofences clears fences added by earlier
     * runs.
     */
    private PendingIntent getGeofencePendingIntent() {

        if (geofence_pending_intent != null)
            return geofence_pending_intent;

        Intent intent = new Intent(this, GeofenceReceiver.class);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;

        // Geofencing fills in transition extras, so the intent has to stay mutable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag |= PendingIntent.FLAG_MUTABLE;

        geofence_pending_intent = PendingIntent.getBroadcast(this, 0, intent, flag);

        return geofence_pending_intent;
    }

    /**
     * Idempotent. Several paths (nothing to register, missing permission, add success, add
     * failure) end here, and only the first sets the flag and retries the move.
     */
    private void geofenceRegisterComplete() {

        if (isGeofenceRegisterComplete)
            return;

        isGeofenceRegisterComplete = true;

        tryMoveNext();
    }

    /**
     * A non-empty list replaces the cached pads. With an empty server list and an empty cache, it
     * only shows a toast and still sets isPadsSuccess. padsFailure closes the app in that same
     * situation.
     */
    private void padsSuccess(ArrayList<String> array_list) {

        if (isPadsResultHandled)
            return;

        if (isFinishing())
            return;

        if (isMoved)
            return;

        isPadsResultHandled = true;

        if (array_list != null && !array_list.isEmpty()) {
            SharedPreferenceManager.getInstance(this).saveArrayList(
                    SharedPreferenceManager.ARRAY_PADS,
                    array_list);

            Log.d("dev_api", "GET_PADS 신규 데이터 저장 : " + array_list.size());

        } else {
            ArrayList<String> saved_array_list = SharedPreferenceManager.getInstance(this).getArray(
                    SharedPreferenceManager.ARRAY_PADS);

            if (saved_array_list == null || saved_array_list.isEmpty()) {
                Log.d("dev_api", "GET_PADS 빈 배열 / 기존 데이터 없음");

                Toast.makeText(this, "블루투스 기기 정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Log.d("dev_api", "GET_PADS 빈 배열 / 기존 데이터 사용 : " + saved_array_list.size());
            }
        }

        isPadsSuccess = true;

        tryMoveNext();
    }

    /**
     * A failed pads request goes on with the cached list if one exists. Otherwise it toasts and
     * closes the app.
     */
    private void padsFailure() {

        if (isPadsResultHandled)
            return;

        if (isFinishing())
            return;

        isPadsResultHandled = true;

        ArrayList<String> saved_array_list = SharedPreferenceManager.getInstance(this).getArray(
                SharedPreferenceManager.ARRAY_PADS);

        if (saved_array_list != null && !saved_array_list.isEmpty()) {
            Log.d("dev_api", "GET_PADS 실패 / 기존 데이터 사용 : " + saved_array_list.size());

            isPadsSuccess = true;

            tryMoveNext();
            return;
        }

        Log.d("dev_api", "GET_PADS 실패 / 기존 데이터 없음");

        Toast.makeText(this, "블루투스 기기 정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
        closeApp();
    }

    /**
     * Reached from every completion path. It moves on only when permissions, version, geofence
     * data, geofence registration, pads and the splash delay are all done, no privacy dialog is
     * showing and the activity is still alive. isMoved is set first, so later calls do nothing.
     */
    private void tryMoveNext() {

        if (isMoved)
            return;

        if (!isPermissionComplete)
            return;

        if (!isVersionSuccess)
            return;

        if (!isGeofenceSuccess)
            return;

        if (!isGeofenceRegisterComplete)
            return;

        if (!isPadsSuccess)
            return;

        if (!isVersionDelayComplete)
            return;

        if (privacyDialog != null && privacyDialog.isShowing())
            return;

        if (isFinishing())
            return;

        if (isDestroyed())
            return;

        isMoved = true;
        handler.removeCallbacks(splashRunnable);

        UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();

        // A stored user in the release state is sent to DeleteDialog, and this activity is not
        // finished here. All other users are routed by the join flag.
        if (userInfo != null && UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {

            Log.d("dev_delete", "SplashActivity - RELEASE 상태 확인 / DeleteDialog 이동");

            Intent intent = new Intent(this, DeleteDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            return;
        }

        boolean is_join = SharedPreferenceManager.getInstance(this).getBool(SharedPreferenceManager.BOOL_JOIN, false);

        if (is_join) {

            // A notice id comes from the NOTIFICATION_NOTICE/NOTICE_NO extras, or from a push with
            // action "message" and a non-empty "no". For example, action="message" and no="15"
            // open the server's notices path followed by "/view/15" in WebViewActivity.
            boolean is_notice = getIntent().getBooleanExtra("NOTIFICATION_NOTICE", false);
            String notice_no = getIntent().getStringExtra("NOTICE_NO");

            if (!is_notice) {
                String pushAction = getIntent().getStringExtra("action");

                if ("message".equals(pushAction)) {
                    String push_notice_no = getIntent().getStringExtra("no");

                    if (push_notice_no != null && !push_notice_no.isEmpty()) {
                        is_notice = true;
                        notice_no = push_notice_no;
                    }
                }
            }

            if (is_notice && notice_no != null && !notice_no.isEmpty()) {
                Bundle bundle = new Bundle();

                bundle.putString("TITLE", "공지사항");
                bundle.putString("URL", ApiManager.getInstance().getServerSite()
                        + JniManager.getInstance().getData("NOTICES") + "/view/" + notice_no);

                moveActivity(WebViewActivity.class, bundle);
                return;
            }

            moveActivity(CheckActivity.class);
        } else {
            moveActivity(TermsActivity.class);
        }
    }

    /**
     * Cancels the pending splash timer so it cannot call tryMoveNext after the close. It then
     * finishes every activity in this task without a transition animation.
     */
    private void closeApp() {
        handler.removeCallbacks(splashRunnable);

        overridePendingTransition(0, 0);
        finishAffinity();
    }

    @Override
    protected boolean useSplashStackCheck() {
        return false;
    }

    /**
     * Only a return from the settings page reruns the permission chain, because isOpenSetting is
     * set just before the settings intent starts. Other resumes, such as after a runtime
     * permission dialog, leave the chain to onRequestPermissionsResult.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isOpenSetting)
            return;

        isOpenSetting = false;
        checkPermission();
    }

    /**
     * grantResults is not read; each branch asks checkSelfPermission again, so the decision
     * follows the real current state. A denial opens the settings dialog. A grant calls
     * showAllowPermission for the next missing group, or for permissionComplete. Below API 31 the
     * Bluetooth code simply moves on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION) {

            boolean isLocationGranted = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isLocationGranted = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            }

            if (!isLocationGranted) {
                showPermissionSettingDialog("권한을 허용하지 않으면 EPMDM을 사용할 수 없습니다. '확인' 버튼을 누른 뒤 위치 권한을 허용해 주세요.");
                return;
            }

            showAllowPermission();

        } else if (requestCode == REQUEST_BACKGROUND_LOCATION) {

            boolean isBackgroundLocationGranted = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isBackgroundLocationGranted = checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            }

            if (!isBackgroundLocationGranted) {
                showPermissionSettingDialog("권한을 허용하지 않으면 EPMDM을 사용할 수 없습니다. '확인' 버튼을 누른 뒤 위치 권한을 '항상 허용'으로 변경해 주세요.");
                return;
            }

            showAllowPermission();

        } else if (requestCode == REQUEST_BLUETOOTH) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                showAllowPermission();
                return;
            }

            boolean bluetoothScanGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;

            boolean bluetoothConnectGranted = checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;

            if (!bluetoothScanGranted || !bluetoothConnectGranted) {
                showPermissionSettingDialog("권한을 허용하지 않으면 EPMDM을 사용할 수 없습니다. '확인' 버튼을 누른 뒤 근처기기(블루투스) 권한을 허용해 주세요.");
                return;
            }

            showAllowPermission();
        }
    }

    /**
     * Shows the stored server version next to the installed one. "Update" opens the download
     * address from the server site in an ACTION_VIEW intent, then closes the task. "Exit" closes
     * it too. Neither button calls versionSuccess, so startup never moves on from here.
     */
    private void warningDialogShow() {
        MessageDialog md = new MessageDialog(
                this,
                MessageDialog.BUTTON_TWO,
                "EPMDM 업데이트 안내",
                "최신버전 : "
                        + SharedPreferenceManager.getInstance(this).getString(SharedPreferenceManager.STRING_SERVER_VERSION)
                        + "\n현재버전 : "
                        + UtilManager.getInstance(this).getAppVersion(),
                "업데이트",
                "종료");

        md.show();

        md.setConfirmListener(v -> {
            String url = ApiManager.getInstance().getServerSite()
                    + JniManager.getInstance().getData("DOWN");

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);

            md.dismiss();
            ActivityCompat.finishAffinity(this);
        });

        md.setCancelListener(v -> {
            md.dismiss();
            ActivityCompat.finishAffinity(this);
        });
    }

    /**
     * Stops the timer, then clears the privacy dialog's dismiss listener before dismissing it.
     * Without that, the dismiss would run tryMoveNext on an activity that is being destroyed.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(splashRunnable);

        if (messageDialog != null && messageDialog.isShowing())
            messageDialog.dismiss();

        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.setOnDismissListener(null);
            privacyDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * ApiManager's callback for every request this screen sends, routed by the category string
     * given to callApiGetResult. obj[0] holds the response text. For GET_GEOFENCE, obj[1] holds
     * the raw body used for the hash.
     */
    @Override
    public void sendResult(String category, int result, Object... obj) {
        switch (category) {
            case "GET_VERSION": {
                if (result == SUCCESS) {
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(obj[0]));

                        // wt_fontsize is read and stored before the version is compared. If the
                        // key is missing, getInt throws JSONException, which goes straight to
                        // versionFailure.
                        int wt_fontsize = jsonObject.getInt("wt_fontsize");
                        SharedPreferenceManager.getInstance(this).saveData(
                                SharedPreferenceManager.INT_WATERMART_FONT_SIZE,
                                wt_fontsize);

                        Log.d("dev_api", "wt_fontsize : " + wt_fontsize);

                        String version = jsonObject.getString("version");
                        String myVersion = UtilManager.getInstance(this).getAppVersion();

                        SharedPreferenceManager.getInstance(this).saveData(
                                SharedPreferenceManager.STRING_SERVER_VERSION,
                                version);

                        Log.d(getClass().getName(), "server version : " + version);
                        Log.d(getClass().getName(), "client version : " + myVersion);

                        // Only the first two dotted parts are compared as integers, and any later
                        // parts are ignored. For example, server "2.3.0" against app "2.1.5" shows
                        // the update dialog, and server "2.0.9" against app "2.1.0" is accepted.
                        String[] serverVersion = version.split("\\.");
                        String[] clientVersion = myVersion.split("\\.");

                        int front_server_version = Integer.parseInt(serverVersion[0]);
                        int middle_server_version = Integer.parseInt(serverVersion[1]);

                        int front_client_version = Integer.parseInt(clientVersion[0]);
                        int middle_client_version = Integer.parseInt(clientVersion[1]);

                        Log.d(getClass().getName(), "front server version : " + serverVersion[0]
                                + " middle server version : " + serverVersion[1]);

                        Log.d(getClass().getName(), "front client version : " + clientVersion[0]
                                + " middle client version : " + clientVersion[1]);

                        if (front_server_version > front_client_version) {
                            warningDialogShow();
                        } else if (front_server_version == front_client_version) {
                            if (middle_server_version > middle_client_version) {
                                warningDialogShow();
                            } else {
                                versionSuccess();
                            }
                        } else {
                            versionSuccess();
                        }
                    } catch (JSONException e) {
                        versionFailure();
                        e.getMessage();
                    }
                } else {
                    // On a failed call, the body's error_msg is only logged. Whether that parse
                    // works or not, the outcome is versionFailure.
                    try {
                        JSONObject json = new JSONObject(String.valueOf(obj[0]));
                        String message = json.getString("error_msg");

                        Log.d("dev_api", "GET_VERSION FAIL : " + message);

                        versionFailure();
                    } catch (Exception e) {
                        Log.e("dev_api", "GET_VERSION FAIL : " + e.getMessage());
                        versionFailure();
                    }
                }

                break;
            }

            case "GET_GEOFENCE": {
                if (result == SUCCESS) {
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(obj[0]));
                        int error_code = jsonObject.getInt("error_code");

                        if (error_code == 0) {
                            // Each geofence object is stored as its own JSON string. These are the
                            // entries that createAndRegisterGeofences parses back later.
                            JSONArray geofence_array = jsonObject.getJSONArray("geofenceList");

                            ArrayList<String> array_list = new ArrayList<>();

                            for (int i = 0; i < geofence_array.length(); i++) {
                                JSONObject geofence_object = geofence_array.getJSONObject(i);
                                array_list.add(geofence_object.toString());
                            }

                            String response_body = "";

                            if (obj != null && obj.length > 1)
                                response_body = String.valueOf(obj[1]);

                            // Without the raw body no hash can be stored, so the answer goes to
                            // the cache fallback in geofenceFailure even though the list parsed.
                            if (response_body == null || response_body.isEmpty()) {
                                Log.d("dev_api", "GET_GEOFENCE response body 없음");
                                geofenceFailure();
                                return;
                            }

                            geofenceSuccess(array_list, response_body);
                        } else {
                            Log.d("dev_api", "GET_GEOFENCE FAIL : error_code = " + error_code);
                            geofenceFailure();
                        }

                    } catch (Exception e) {
                        Log.e("dev_api", "GET_GEOFENCE FAIL : " + e.getMessage());
                        geofenceFailure();
                    }
                } else {
                    // On the non-success path, error_code 2 means the server found the sent hash
                    // unchanged and goes to geofenceNotChanged. Any other code, a missing body or
                    // a parse error goes to geofenceFailure. For example, {"error_code":2} keeps
                    // and re-registers the cached list.
                    try {
                        if (obj != null && obj.length > 0) {
                            JSONObject jsonObject = new JSONObject(String.valueOf(obj[0]));
                            int error_code = jsonObject.optInt("error_code", -1);

                            if (error_code == 2) {
                                Log.d("dev_api", "GET_GEOFENCE 변경 없음 : error_code = 2");
                                geofenceNotChanged();
                                return;
                            }

                            Log.d("dev_api", "GET_GEOFENCE FAIL : error_code = " + error_code);
                        } else {
                            Log.d("dev_api", "GET_GEOFENCE FAIL");
                        }

                    } catch (Exception e) {
                        Log.d("dev_api", "GET_GEOFENCE FAIL : " + e.getMessage());
                    }

                    geofenceFailure();
                }

                break;
            }

            // error_code 0 stores each object of the "pads" array as its JSON string through
            // padsSuccess. A non-zero code, a parse error or a failed call goes to padsFailure and
            // its cache fallback.
            case "GET_PADS": {
                if (result == SUCCESS) {
                    try {
                        JSONObject jsonObject = new JSONObject(String.valueOf(obj[0]));
                        int error_code = jsonObject.getInt("error_code");

                        if (error_code == 0) {
                            JSONArray pads_array = jsonObject.getJSONArray("pads");

                            ArrayList<String> array_list = new ArrayList<>();

                            for (int i = 0; i < pads_array.length(); i++) {
                                JSONObject pads_object = pads_array.getJSONObject(i);
                                array_list.add(pads_object.toString());
                            }

                            padsSuccess(array_list);
                        } else {
                            Log.d("dev_api", "GET_PADS FAIL : error_code = " + error_code);
                            padsFailure();
                        }

                    } catch (Exception e) {
                        Log.e("dev_api", "GET_PADS FAIL : " + e.getMessage());
                        padsFailure();
                    }
                } else {
                    if (obj != null && obj.length > 0)
                        Log.d("dev_api", "GET_PADS FAIL : " + obj[0]);
                    else
                        Log.d("dev_api", "GET_PADS FAIL");

                    padsFailure();
                }

                break;
            }

            case REPORT_INOUT_RETRY: {
                pendingInoutResult(result, obj);
                break;
            }
        }
    }
}
