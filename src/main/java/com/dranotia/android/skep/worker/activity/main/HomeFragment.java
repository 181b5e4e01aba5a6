/*
 * Runs the home screen of a worker app: it shows the worker's entry/exit state and security mode,
 * and lets the worker change that state by a BLE scan for registered pads or by a manual GPS
 * check. Both paths end in reportInout, which posts one in/out record. The server response comes
 * back through sendResult to handleReportInout, which saves the new work and MDM state, starts or
 * stops ControlStatusService, and redraws through setEnterState. Geofence and push results arrive
 * as broadcasts and are only displayed, because the saved UserInfo already holds them. UserInfo
 * from SharedPreferenceManager is the shared state, reloaded before decisions rather than trusted
 * from the cached field. onCreateView starts the clock, dynamic QR and receiver, onPause and
 * onResume suspend and restore them, and onDestroyView tears them down.
 */
package com.dranotia.android.skep.worker.activity.main;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.main.camera.CameraActivity;
import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.ConfirmDialog;
import com.dranotia.android.skep.worker.dialog.LoadingDialog;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.dialog.ResultDialog;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.certificate.CheckGPS;
import com.dranotia.android.skep.worker.util.certificate.DynamicBLEScanner;
import com.dranotia.android.skep.worker.util.certificate.DynamicQR;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;
import com.dranotia.android.skep.worker.util.network.ApiListener;
import com.dranotia.android.skep.worker.util.network.ApiManager;
import com.dranotia.android.skep.worker.util.network.FCMService;
import com.dranotia.android.skep.worker.util.network.LogDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements ApiListener so that ApiManager can deliver the GET_STATUS, UPDATE_STATUS and
 * REPORT_INOUT responses to sendResult, which dispatches on the api tag string passed with each
 * call.
 */
public class HomeFragment extends Fragment implements ApiListener {

    /**
     * Status badge that setEnterState recolours: green with the "I" label when the saved
     * work_status is "I", gray otherwise.
     */
    private LinearLayout button_status;
    private ImageView image_status_check;
    private TextView text_status;

    /**
     * button_ble opens the BLE confirmation, button_out opens the manual GPS confirmation, and
     * button_camera is visible and enabled only while the saved app_status is STATE_MDM_ON.
     */
    private LinearLayout button_ble;
    private LinearLayout button_out;
    private LinearLayout button_camera;

    /**
     * text_time is rewritten by runnable every 500 ms; text_direct and text_out together form the
     * label of button_out, which setEnterState switches between exit and entry.
     */
    private TextView text_time;
    private TextView text_company;
    private TextView text_name;
    private TextView text_direct;
    private TextView text_out;
    private TextView text_security_mode;
    private ImageView image_shield;
    private ImageView image_dqr;

    /**
     * Created in onCreateView and used only for the clock runnable; its callbacks are removed only
     * in onDestroyView, so the clock keeps ticking while the fragment is paused.
     */
    private Handler handler;
    /**
     * Started in onCreateView, stopped in onPause and restarted in onResume when its isRunning
     * flag is false.
     */
    private DynamicQR dqr;
    /**
     * Non-null exactly while registered: registerReceiver returns early when it is set and
     * unregisterReceiver clears it, so repeated calls from onCreateView and onResume register only
     * once.
     */
    private BroadcastReceiver broadcast;
    /**
     * Non-null only while a scan runs; stopBleScan and each listener callback reset it to null, so
     * a finished scanner is never stopped a second time.
     */
    private DynamicBLEScanner ble_scanner;
    /**
     * The current manual location check, replaced by startManualGpsCheck and stopped and nulled by
     * stopManualGpsCheck.
     */
    private CheckGPS gps_check;

    /**
     * dialog_bluetooth, dialog_ble, dialog_ble_fail and dialog_out are kept so their show methods
     * can skip opening a second copy while one is showing. dialog_loading and dialog_result are
     * instead dismissed and replaced when a new one is needed.
     */
    private MessageDialog dialog_bluetooth;
    private ConfirmDialog dialog_ble;
    private ConfirmDialog dialog_ble_fail;
    private ConfirmDialog dialog_out;
    private LoadingDialog dialog_loading;
    private ResultDialog dialog_result;

    /**
     * Cached copy of the saved user record. Most handlers reload it before reading, so later code
     * sees changes saved by other paths such as handleReportInout.
     */
    private UserInfo user_info;

    /**
     * is_manual_gps_checking is true from startManualGpsCheck until stopManualGpsCheck, and
     * location broadcasts are ignored while it is false. manual_target_status holds the direction
     * being requested, "I" or "O", and is null when no check runs.
     */
    private boolean is_manual_gps_checking = false;
    private String manual_target_status = null;
    /**
     * is_report_inout allows only one REPORT_INOUT request at a time. The current_report_* fields
     * snapshot that request so handleReportInout can apply it on success, or queue it as a pending
     * record on failure.
     */
    private boolean is_report_inout = false;
    private String current_report_pos = null;
    private String current_report_method = null;
    private String current_report_status = null;
    private String current_report_event_time = null;

    /**
     * Sent as the METHOD parameter of REPORT_INOUT; only METHOD_BLE adds the PAD_ID parameter.
     */
    private static final String METHOD_BLE = "ble";
    private static final String METHOD_MANUAL = "manual";
    private static final String METHOD_GPS = "gps";

    /**
     * POS values sent with REPORT_INOUT and saved as work_pos on a successful entry: manual entry
     * uses POS_INTERNAL, and BLE uses POS_EXTERNAL.
     */
    private static final String POS_INTERNAL = "0";
    private static final String POS_EXTERNAL = "1";
    /**
     * AUTH_METHOD_* are compared case-insensitively against user_info.auth_method, and
     * AUTH_GEOFENCE_ACTIVE is compared exactly against user_info.auth_geofence_active, to decide
     * how a manual exit is checked.
     */
    private static final String AUTH_METHOD_DQR = "dqr";
    private static final String AUTH_METHOD_BLE = "ble";
    private static final String AUTH_GEOFENCE_ACTIVE = "1";
    /**
     * Metres, compared with Location.distanceBetween; a manual exit is refused while the distance
     * is strictly below this value.
     */
    private static final float AUTH_GEOFENCE_RADIUS = 100f;

    /**
     * Selects which broadcast the running manual check accepts: GPS_CHECK_TYPE_MY_LOCATION when
     * true, GPS_CHECK_TYPE_POLYGON when false.
     */
    private boolean is_auth_manual_gps_checking = false;

    /**
     * Set on the first successfully parsed GET_STATUS of this fragment instance, so the geofence
     * recheck request is sent at most once, even though getStatus runs from both onCreateView and
     * onResume.
     */
    private boolean is_initial_status_checked = false;

    /**
     * Window brightness captured before the override; null means no override is in effect and
     * nothing needs restoring.
     */
    private Float previous_screen_brightness = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and all views are bound before the user check, so later calls such
        // as setEnterState always find non-null views.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        button_status = view.findViewById(R.id.button_status);
        image_status_check = view.findViewById(R.id.image_status_check);
        text_status = view.findViewById(R.id.text_status);

        button_ble = view.findViewById(R.id.button_ble);
        button_out = view.findViewById(R.id.button_out);
        button_camera = view.findViewById(R.id.button_camera);

        text_time = view.findViewById(R.id.text_time);
        text_company = view.findViewById(R.id.text_company);
        text_name = view.findViewById(R.id.text_name);
        text_direct = view.findViewById(R.id.text_direct);
        text_out = view.findViewById(R.id.text_out);
        text_security_mode = view.findViewById(R.id.text_security_mode);
        image_shield = view.findViewById(R.id.image_shield);
        image_dqr = view.findViewById(R.id.image_dqr);

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        // Without a saved user the bare view is returned: no listeners, QR, clock, receiver or
        // status request are set up.
        if (user_info == null) {
            return view;
        }

        text_company.setText(user_info.user_company);
        text_name.setText(user_info.user_name);

        // Draws the saved state at once, before the server status arrives through getStatus.
        setEnterState();

        button_ble.setOnClickListener(v -> showBleCheckDialog());

        // Reloads the user on each tap; if the saved user has disappeared, the tap does nothing.
        button_out.setOnClickListener(v -> {
            user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

            if (user_info == null) {
                return;
            }

            showDirectDialog();
        });

        // Only a BaseActivity host can open the camera; the bundle key name is looked up through
        // JniManager.
        button_camera.setOnClickListener(v -> {
            Activity activity = getActivity();
            if (!(activity instanceof BaseActivity)) return;

            Bundle b = new Bundle();
            b.putBoolean(JniManager.getInstance().getData("GUIDE_SHOW"), true);

            ((BaseActivity) activity).moveActivity(CameraActivity.class, b);
        });

        // QR payload of user number and device number joined by a slash, for example user_no 12
        // and device_no 34 give "12/34"; DynamicQR also receives the user's otp_key.
        String dynamic_data = user_info.user_no + "/" + user_info.device_no;

        dqr = new DynamicQR(image_dqr, dynamic_data, user_info.otp_key);
        dqr.run();

        // Created on the thread running onCreateView, the main thread, so runnable updates
        // text_time there; the zero delay draws the clock immediately.
        handler = new Handler();
        handler.postDelayed(runnable, 0);

        // Registered before getStatus so the location and push broadcasts are caught from the
        // start; onResume calls this again but the broadcast guard makes that a no-op.
        registerReceiver();

        getStatus();

        return view;
    }

    /**
     * Self-rescheduling clock. A 500 ms period puts each new second on screen within half a
     * second, and the handler null check stops the loop once no handler exists.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            Date date = new Date(now);

            // Formatters are built on every tick with the default locale, so the weekday name in
            // (E) follows the device language.
            SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy.MM.dd (E)", Locale.getDefault());
            SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

            String today_date = sdf_date.format(date);
            String today_time = sdf_time.format(date);

            setTimeText(today_date, today_time);

            if (handler != null) {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Makes the time portion bold at 35 dp and leaves the date plain. indexOf finds the time after
     * the date and its trailing space; for a 14-character day part, start is 15 and end is 23.
     */
    private void setTimeText(String day, String time) {
        String format_data = day + " " + time;
        SpannableString string = new SpannableString(format_data);

        int start = format_data.indexOf(time);
        int end = start + time.length();

        string.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new AbsoluteSizeSpan(35, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        text_time.setText(string);
    }

    /**
     * Keeps the brightness from before the first override only, so repeated calls without a
     * restore never overwrite it with the full value. BRIGHTNESS_OVERRIDE_FULL is 1.0f, and the
     * saved value may be BRIGHTNESS_OVERRIDE_NONE, which is -1.
     */
    private void setMaxScreenBrightness() {
        Activity activity = getActivity();
        if (activity == null) return;

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        if (previous_screen_brightness == null) {
            previous_screen_brightness = params.screenBrightness;
            Log.d("worker_brightness", "기존 화면 밝기 저장 : "+previous_screen_brightness);
        }

        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;

        window.setAttributes(params);

        Log.d("worker_brightness", "HomeFragment 화면 밝기 MAX");
    }

    /**
     * Writes the saved value back and clears it, so the second call from onPause and then
     * onDestroyView does nothing, and the next override captures a fresh value.
     */
    private void restoreScreenBrightness() {
        Activity activity = getActivity();
        if (activity == null) return;

        if (previous_screen_brightness == null) {
            return;
        }

        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        params.screenBrightness = previous_screen_brightness;

        window.setAttributes(params);

        Log.d("worker_brightness", "화면 밝기 원복 : "+previous_screen_brightness);

        previous_screen_brightness = null;
    }

    /**
     * Requests the server's view of this device's status. Nothing is sent when the user is
     * released from MDM (STATE_MDM_RELEASE) or has no device number. The response reaches
     * handleGetStatus through sendResult with the "GET_STATUS" tag.
     */
    private void getStatus() {
        if (getContext() == null) return;

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        if (user_info.device_no == null || user_info.device_no.isEmpty()) {
            return;
        }

        HashMap params = new HashMap<>();
        // Parameter names and the endpoint path are looked up through JniManager rather than
        // written here.
        params.put(JniManager.getInstance().getData("DEVICE_NO"), user_info.device_no);

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("GET_STATUS"),
                "GET_STATUS",
                this,
                params
        );
    }

    /**
     * Pushes the locally saved app_status to the server. It is called after applyMdmControl and
     * when GET_STATUS reports a different MDM status; sendResult only logs the outcome.
     */
    private void updateStatus() {
        if (getContext() == null) return;

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        HashMap params = new HashMap<>();

        params.put(JniManager.getInstance().getData("DEVICE_NO"), user_info.device_no);
        params.put(JniManager.getInstance().getData("APP_STATUS"), user_info.app_status);

        Log.d("worker_status", "UPDATE_STATUS : "+user_info.app_status);

        ApiManager.getInstance().callApiNoResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("UPDATE_STATUS"),
                "UPDATE_STATUS",
                this,
                params
        );
    }

    /**
     * Sets the saved MDM status. When the status is unchanged it only redraws; otherwise it saves
     * the new value and tells ControlStatusService on or off. Values other than STATE_MDM_ON and
     * STATE_MDM_OFF are saved but start no service.
     */
    private void setMdmStatus(String status) {
        if (getContext() == null) return;

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        // status is dereferenced here, so a null argument throws.
        if (status.equals(user_info.app_status)) {
            Log.d("worker_status", "MDM 상태 동일 : "+status);
            setEnterState();
            return;
        }

        Log.d("worker_status", "MDM 상태 변경 : "+user_info.app_status+" -> "+status);

        user_info.app_status = status;
        SharedPreferenceManager.getInstance(getContext()).saveUserInfo(user_info);

        Intent intent = new Intent(getContext(), ControlStatusService.class);

        if (UserInfo.STATE_MDM_ON.equals(status)) {
            intent.putExtra(ControlStatusService.APP_STATUS, true);
            getContext().startService(intent);
        } else if (UserInfo.STATE_MDM_OFF.equals(status)) {
            intent.putExtra(ControlStatusService.APP_STATUS, false);
            getContext().startService(intent);
        }

        setEnterState();
    }

    /**
     * Passes the saved app_status to ControlStatusService as a boolean extra and then reports it
     * through updateStatus. updateStatus runs even when the status is neither ON nor OFF.
     */
    private void applyMdmControl(String appStatus) {
        if (getContext() == null) return;

        Intent intent = new Intent(getContext(), ControlStatusService.class);

        if (UserInfo.STATE_MDM_ON.equals(appStatus)) {
            intent.putExtra(ControlStatusService.APP_STATUS, true);

            // From Android O onward, the ON case is started with startForegroundService; the OFF
            // case always uses startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }

            Log.d("worker_status", "실제 MDM ON 적용");
        } else if (UserInfo.STATE_MDM_OFF.equals(appStatus)) {
            intent.putExtra(ControlStatusService.APP_STATUS, false);
            getContext().startService(intent);

            Log.d("worker_status", "실제 MDM OFF 적용");
        }

        updateStatus();
    }

    /**
     * Sends one in/out record. A call made while another report is still in flight returns
     * silently, and a released user sends nothing. The method, status and event time are
     * snapshotted into fields before the request so the response handler and the pending queue use
     * the same values.
     */
    private void reportInout(String is_remote_work, String method, String io_status, String tag_id) {
        if (getContext() == null) return;

        if (is_report_inout) {
            return;
        }

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        is_report_inout = true;
        current_report_pos = is_remote_work;
        current_report_method = method;
        current_report_status = io_status;
        // The event time is taken when the request is sent, not when the response arrives; it is
        // the time shown in the success dialog and stored with a queued record.
        current_report_event_time = getCurrentInoutDate();

        HashMap params = new HashMap<>();

        params.put(JniManager.getInstance().getData("USER_NO"), user_info.user_no);
        params.put(JniManager.getInstance().getData("POS"), current_report_pos);
        params.put(JniManager.getInstance().getData("METHOD"), current_report_method);
        params.put(JniManager.getInstance().getData("STATUS"), current_report_status);

        // Only BLE reports carry the matched pad id; the empty tag_id passed by manual reports is
        // never sent.
        if (method.equals(METHOD_BLE)) {
            params.put(JniManager.getInstance().getData("PAD_ID"), tag_id);
        }

        Log.d("worker_inout", "================================");
        Log.d("worker_inout", "REPORT_INOUT");
        Log.d("worker_inout", "pos : " + current_report_pos);
        Log.d("worker_inout", "method : " + current_report_method);
        Log.d("worker_inout", "status : " + current_report_status);
        Log.d("worker_inout", "event_time : " + current_report_event_time);
        Log.d("worker_inout", "================================");

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("REPORT_INOUT"),
                "REPORT_INOUT",
                this,
                params
        );
    }

    /**
     * Uses the same pattern that getDisplayInoutDate parses, yyyy-MM-dd HH:mm:ss, in the default
     * locale.
     */
    private String getCurrentInoutDate() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        return sdf.format(date);
    }

    /**
     * Resets the snapshot and the in-flight flag. Every exit of handleReportInout that follows an
     * accepted report calls it, so the next reportInout is not blocked.
     */
    private void clearCurrentReport() {
        current_report_pos = null;
        current_report_method = null;
        current_report_status = null;
        current_report_event_time = null;
        is_report_inout = false;
    }

    /**
     * Applies a REPORT_INOUT response. A network failure, a nonzero server error_code or a
     * response that cannot be parsed stores the snapshot as a pending record in LogDatabase and
     * leaves the saved state unchanged. Only success with error_code 0 changes the work and MDM
     * state.
     */
    private void handleReportInout(int resultCode, Object... args) {
        // The snapshot is cleared even when the fragment is detached, so the flag cannot block
        // later reports.
        if (getContext() == null) {
            clearCurrentReport();
            return;
        }

        // A response that arrives with no report pending, for example after the snapshot was
        // cleared, is ignored.
        if (!is_report_inout) {
            return;
        }

        if (resultCode == SUCCESS) {
            try {
                // args[0] is parsed as JSON. A missing error_code or malformed text throws into
                // the catch below, which also queues the record.
                JSONObject json = new JSONObject(String.valueOf(args[0]));
                int server_error_code = json.getInt("error_code");

                if (server_error_code != 0) {
                    Log.d("worker_inout", "REPORT_INOUT 서버 실패 error_code : " + server_error_code);

                    LogDatabase.getInstance().insertPendingInout(
                            getContext(),
                            current_report_pos,
                            current_report_method,
                            current_report_status,
                            current_report_event_time
                    );

                    clearCurrentReport();

                    if (dialog_loading != null && dialog_loading.isShowing()) {
                        dialog_loading.dismiss();
                    }

                    return;
                }

                // Copied into locals because clearCurrentReport, called before the result dialog,
                // nulls the fields.
                String target_pos = current_report_pos;
                String target_method = current_report_method;
                String target_status = current_report_status;
                String target_event_time = current_report_event_time;
                boolean is_entering = "I".equals(target_status);
                boolean is_going = "O".equals(target_status);

                user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

                if (user_info == null) {
                    clearCurrentReport();
                    if (dialog_loading != null && dialog_loading.isShowing()) {
                        dialog_loading.dismiss();
                    }
                    return;
                }

                Log.d("worker_inout", "================================");
                Log.d("worker_inout", "REPORT_INOUT 성공 error_code : 0");
                Log.d("worker_inout", "method : " + target_method);
                Log.d("worker_inout", "status : " + target_status);
                Log.d("worker_inout", "================================");

                // Entry saves work_status "I", MDM ON and the reported position; exit saves "O",
                // MDM OFF and clears work_pos. A status that is neither leaves these fields as
                // they were, but they are still saved.
                if (is_entering) {
                    user_info.work_status = "I";
                    user_info.app_status = UserInfo.STATE_MDM_ON;
                    user_info.work_pos = target_pos;
                } else if (is_going) {
                    user_info.work_status = "O";
                    user_info.app_status = UserInfo.STATE_MDM_OFF;
                    user_info.work_pos = null;
                }

                SharedPreferenceManager.getInstance(getContext()).saveUserInfo(user_info);

                Log.d("worker_inout", "================================");
                Log.d("worker_inout", "로컬 상태 선처리 완료");
                Log.d("worker_inout", "work_status : " + user_info.work_status);
                Log.d("worker_inout", "app_status : " + user_info.app_status);
                Log.d("worker_inout", "================================");

                // Besides starting or stopping ControlStatusService, this also sends UPDATE_STATUS
                // with the new app_status.
                applyMdmControl(user_info.app_status);

                // The authentication geofence is started only after a BLE entry, but removed after
                // any exit.
                if (is_entering && METHOD_BLE.equals(target_method)) {
                    GeofenceReceiver.startAuthGeofence(getContext(), AUTH_METHOD_BLE);
                }

                if (is_going) {
                    GeofenceReceiver.removeAuthGeofence(getContext());
                }

                clearCurrentReport();
                setEnterState();

                if (dialog_loading != null && dialog_loading.isShowing()) {
                    dialog_loading.dismiss();
                }

                // The loading dialog from the BLE or manual flow is dismissed above, before the
                // success dialog; the dialog shows the request's event time, not the server's.
                if (is_entering) {
                    showResultDialog(
                            R.drawable.icon_check_circle_orange,
                            "입문 처리 완료",
                            null,
                            null,
                            "입문 일시",
                            target_event_time,
                            "확인",
                            null
                    );
                } else if (is_going) {
                    showResultDialog(
                            R.drawable.icon_check_circle_orange,
                            "출문 처리 완료",
                            null,
                            null,
                            "출문 일시",
                            target_event_time,
                            "확인",
                            null
                    );
                }

            } catch (Exception e) {
                Log.e("worker_inout", "REPORT_INOUT 응답 처리 실패 : " + e.getMessage());

                LogDatabase.getInstance().insertPendingInout(
                        getContext(),
                        current_report_pos,
                        current_report_method,
                        current_report_status,
                        current_report_event_time
                );

                clearCurrentReport();

                if (dialog_loading != null && dialog_loading.isShowing()) {
                    dialog_loading.dismiss();
                }
            }
        } else {
            // Non-success result code: the record is queued for a later resend and the toast tells
            // the user so; args[0], when present, carries the error and is only logged.
            Log.d("worker_inout", "REPORT_INOUT 통신 실패 - MDM/근태 상태 변경 안함");
            if (args != null && args.length > 0) {
                Log.d("worker_inout", "error : " + args[0]);
            }

            LogDatabase.getInstance().insertPendingInout(
                    getContext(),
                    current_report_pos,
                    current_report_method,
                    current_report_status,
                    current_report_event_time
            );

            Toast.makeText(getContext(), "네트워크 연결 후 출입 기록을 다시 전송합니다.", Toast.LENGTH_SHORT).show();

            clearCurrentReport();

            if (dialog_loading != null && dialog_loading.isShowing()) {
                dialog_loading.dismiss();
            }
        }
    }

    /**
     * Sends an explicit broadcast with the INITIAL_STATUS_RECHECK action to GeofenceReceiver; the
     * recheck itself happens in that receiver.
     */
    private void requestInitialStatusRecheck() {
        if (getContext() == null) return;

        Log.d("worker_mdm_gps", "================================");
        Log.d("worker_mdm_gps", "앱 시작 IN 상태 - 현재 폴리곤 위치 재확인 요청");
        Log.d("worker_mdm_gps", "================================");

        Intent intent = new Intent(getContext(), GeofenceReceiver.class);
        intent.setAction("com.dranotia.android.skep.worker.action.INITIAL_STATUS_RECHECK");
        getContext().sendBroadcast(intent);
    }

    /**
     * Reconciles with the server. The server's "inout" value replaces the local work_status, while
     * the local MDM status is kept and re-sent when it differs. A missing "status" or "inout" key
     * throws JSONException, which is only logged, and nothing is changed.
     */
    private void handleGetStatus(int resultCode, Object... args) {
        if (getContext() == null) return;

        if (resultCode != SUCCESS) {
            Log.d("worker_status", "GET_STATUS 실패");
            return;
        }

        try {
            JSONObject json = new JSONObject(String.valueOf(args[0]));
            String status = json.getString("status");
            String inout = json.getString("inout");

            user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

            if (user_info == null) {
                return;
            }

            if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
                return;
            }

            Log.d("worker_status", "================================");
            Log.d("worker_status", "GET_STATUS");
            Log.d("worker_status", "server_status : " + status);
            Log.d("worker_status", "local_status : " + user_info.app_status);
            Log.d("worker_status", "server_inout : " + inout);
            Log.d("worker_status", "local_inout : " + user_info.work_status);
            Log.d("worker_status", "================================");

            // Saved before setEnterState so the redraw shows the server's entry state.
            user_info.work_status = inout;
            SharedPreferenceManager.getInstance(getContext()).saveUserInfo(user_info);
            setEnterState();

            // 서버 MDM 상태가 로컬과 다르면 로컬 상태를 서버에 다시 보고
            if (user_info.app_status != null && !user_info.app_status.equals(status)) {
                updateStatus();
            }

            // Runs once per fragment instance; the recheck is requested only when the server says
            // the worker is in ("I").
            if (!is_initial_status_checked) {
                is_initial_status_checked = true;

                if ("I".equals(inout)) {
                    requestInitialStatusRecheck();
                } else {
                    Log.d("worker_mdm_gps", "앱 시작 상태가 OUT - 최초 Polygon 재확인 생략");
                }
            }

        } catch (Exception e) {
            Log.e("worker_status", "GET_STATUS 파싱 실패 : " + e.getMessage());
        }
    }

    /**
     * Offers the direction opposite to the saved work_status: exit when it is "I", entry
     * otherwise. Confirming runs startBleAuth, and bleAuthSuccess later picks the direction again
     * from the then-saved state.
     */
    private void showBleCheckDialog() {
        if (getActivity() == null) return;

        if (dialog_ble != null && dialog_ble.isShowing()) {
            return;
        }

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        String title;
        String confirm;

        if ("I".equals(user_info.work_status)) {
            title = "출문을\n진행하시겠습니까?";
            confirm = "출문";
        } else {
            title = "입문을\n진행하시겠습니까?";
            confirm = "입문";
        }

        dialog_ble = new ConfirmDialog(
                getActivity(),
                R.drawable.icon_bluetooth,
                title,
                confirm,
                "BLE 인증으로 출입이 처리됩니다.",
                "취소",
                "진행",
                null,
                this::startBleAuth
        );
        dialog_ble.show();
    }

    /**
     * Checks run in order: no adapter shows a failure, Bluetooth switched off opens a dialog
     * leading to the Bluetooth settings, and an empty pad list shows the retry dialog. Only then
     * is a new scan started. Success leaves the loading dialog open; handleReportInout dismisses
     * it.
     */
    private void startBleAuth() {
        if (getActivity() == null) return;

        BluetoothAdapter bluetoothAdapter = null;

        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            showResultDialog(
                    R.drawable.icon_fail,
                    "BLE 인증 실패",
                    "BLE 인증",
                    "이 기기에서는 블루투스를 사용할 수 없습니다.",
                    null,
                    null,
                    "확인",
                    null
            );
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            if (dialog_bluetooth != null && dialog_bluetooth.isShowing()) {
                return;
            }

            dialog_bluetooth = new MessageDialog(
                    getActivity(),
                    MessageDialog.BUTTON_ONE,
                    "블루투스 활성화",
                    "BLE 인증을 위해 블루투스를 활성화 해주세요.",
                    "활성화 시키기"
            );

            dialog_bluetooth.setSingleListener(v -> {
                dialog_bluetooth.dismiss();
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            });

            dialog_bluetooth.show();
            return;
        }

        // Stops any earlier scanner so only one DynamicBLEScanner runs and ble_scanner refers to
        // it.
        stopBleScan();

        // The pad list stored under ARRAY_PADS is what the scanner matches against; a null or
        // empty list ends here without scanning.
        ArrayList tagList = SharedPreferenceManager.getInstance(getActivity()).getArray(SharedPreferenceManager.ARRAY_PADS);

        if (tagList == null || tagList.isEmpty()) {
            Log.e("worker_ble_scan", "ARRAY_PADS 없음");

            showBleFailDialog();

            return;
        }

        if (dialog_loading != null && dialog_loading.isShowing()) {
            dialog_loading.dismiss();
        }

        // Cancelling the loading dialog stops the scan, so no callback follows and no report is
        // sent.
        dialog_loading = new LoadingDialog(
                getActivity(),
                R.drawable.icon_bluetooth,
                "BLE 인증 중",
                "외부 작업장 기기와 연결 중입니다.\n잠시만 기다려주세요.",
                () -> {
                    Log.d("worker_ble_scan", "BLE 인증 사용자 중단");
                    stopBleScan();
                }
        );
        dialog_loading.show();

        Log.d("worker_ble_scan", "================================");
        Log.d("worker_ble_scan", "BLE 인증 시작");
        Log.d("worker_ble_scan", "PAD 수 : " + tagList.size());
        Log.d("worker_ble_scan", "================================");

        ble_scanner = new DynamicBLEScanner(
                getActivity(),
                tagList,
                new DynamicBLEScanner.Listener() {
                    @Override
                    public void onSuccess(String pad_id, String uid, UUID uuid, int rssi) {
                        Log.d("worker_ble_scan", "================================");
                        Log.d("worker_ble_scan", "BLE 인증 성공");
                        Log.d("worker_ble_scan", "pad_id : " + pad_id);
                        Log.d("worker_ble_scan", "uid : " + uid);
                        Log.d("worker_ble_scan", "UUID : " + uuid);
                        Log.d("worker_ble_scan", "RSSI : " + rssi);
                        Log.d("worker_ble_scan", "================================");

                        // Cleared before the report so a later stopBleScan does not stop a scanner
                        // that has already finished.
                        ble_scanner = null;

                        bleAuthSuccess(pad_id, uid, uuid, rssi);
                    }

                    @Override
                    public void onTimeout() {
                        Log.d("worker_ble_scan", "BLE 인증 Timeout");

                        ble_scanner = null;

                        if (dialog_loading != null && dialog_loading.isShowing()) {
                            dialog_loading.dismiss();
                        }

                        showBleFailDialog();
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("worker_ble_scan", "BLE 인증 오류 : " + message);

                        ble_scanner = null;

                        if (dialog_loading != null && dialog_loading.isShowing()) {
                            dialog_loading.dismiss();
                        }

                        showBleFailDialog();
                    }
                }
        );

        ble_scanner.start();
    }

    /**
     * Shared by the empty pad list, the timeout and the error paths; "다시 시도" (try again) runs
     * startBleAuth again from its first check.
     */
    private void showBleFailDialog() {
        if (getActivity() == null) return;

        if (dialog_ble_fail != null && dialog_ble_fail.isShowing()) {
            return;
        }

        dialog_ble_fail = new ConfirmDialog(
                getActivity(),
                R.drawable.icon_fail,
                "BLE 인증 실패",
                "BLE 인증",
                "연결에 실패했습니다.\n기기 근처에서 다시 시도해주세요.",
                "닫기",
                "다시 시도",
                null,
                this::startBleAuth
        );
        dialog_ble_fail.show();
    }

    /**
     * Errors from stop are logged and swallowed so onPause and onDestroyView continue their
     * teardown; the reference is always cleared.
     */
    private void stopBleScan() {
        if (ble_scanner == null) return;

        try {
            ble_scanner.stop();
        } catch (Exception e) {
            Log.e("worker_ble_scan", "BLE Scan 중단 오류", e);
        }

        ble_scanner = null;
    }

    /**
     * A BLE result always reports POS_EXTERNAL with the matched pad id. The direction is the
     * opposite of the saved work_status; any status other than "I" reports entry, as the BLE
     * dialog offered.
     */
    private void bleAuthSuccess(String pad_id, String uid, UUID uuid, int rssi) {
        if (getContext() == null) return;

        // Reloaded so the direction below follows the latest saved work_status, which a GET_STATUS
        // response may have changed since the dialog was shown.
        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        Log.d("worker_ble_scan", "================================");
        Log.d("worker_ble_scan", "BLE 인증 후 처리");
        Log.d("worker_ble_scan", "pad_id : " + pad_id);
        Log.d("worker_ble_scan", "uid : " + uid);
        Log.d("worker_ble_scan", "uuid : " + uuid);
        Log.d("worker_ble_scan", "rssi : " + rssi);
        Log.d("worker_ble_scan", "work_status : " + user_info.work_status);
        Log.d("worker_ble_scan", "================================");

        if (!"I".equals(user_info.work_status)) {
            reportInout(POS_EXTERNAL, METHOD_BLE, "I", pad_id);
        } else {
            reportInout(POS_EXTERNAL, METHOD_BLE, "O", pad_id);
        }
    }

    /**
     * is_entering is true when the saved work_status is "I", and in that case the dialog offers
     * manual exit; otherwise it offers manual entry. Confirming runs startManualGpsCheck.
     */
    private void showDirectDialog() {
        if (getActivity() == null) return;

        if (dialog_out != null && dialog_out.isShowing()) {
            return;
        }

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        String title;
        String confirm;
        String message;

        boolean is_entering = "I".equals(user_info.work_status);

        if (is_entering) {
            title = "직접 출문을\n진행하시겠습니까?";
            confirm = "직접 출문";
            message = "GPS 확인 후 작업장 외부인 경우 출문 처리됩니다.";
        } else {
            title = "직접 입문을\n진행하시겠습니까?";
            confirm = "직접 입문";
            message = "GPS 확인 후 작업장 내부인 경우 입문 처리됩니다.";
        }

        dialog_out = new ConfirmDialog(
                getActivity(),
                R.drawable.icon_out,
                title,
                confirm,
                message,
                "취소",
                "진행",
                null,
                this::startManualGpsCheck
        );
        dialog_out.show();
    }

    /**
     * Starts a location check for a manual entry or exit. The direction is the opposite of the
     * saved work_status, and a released user gets no check. A loading dialog stays up until the
     * matching broadcast is handled or the user cancels.
     */
    private void startManualGpsCheck() {
        if (getActivity() == null) return;

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        // Must come before manual_target_status is set, because stopManualGpsCheck resets it to
        // null along with both flags.
        stopManualGpsCheck();

        if ("I".equals(user_info.work_status)) {
            manual_target_status = "O";
        } else {
            manual_target_status = "I";
        }

        if (dialog_loading != null && dialog_loading.isShowing()) {
            dialog_loading.dismiss();
        }

        boolean is_entering = "I".equals(manual_target_status);

        dialog_loading = new LoadingDialog(
                getActivity(),
                R.drawable.icon_out,
                is_entering ? "직접 입문 처리 중" : "직접 출문 처리 중",
                "위치 확인 중입니다.\n잠시만 기다려주세요.",
                () -> {
                    Log.d("worker_mdm_gps", "직접 입출문 GPS 확인 사용자 중단");
                    stopManualGpsCheck();
                }
        );
        dialog_loading.show();

        Log.d("worker_mdm_gps", "================================");
        Log.d("worker_mdm_gps", "직접 입출문 위치 확인 시작");
        Log.d("worker_mdm_gps", "target_status : " + manual_target_status);
        Log.d("worker_mdm_gps", "auth_geofence_active : " + user_info.auth_geofence_active);
        Log.d("worker_mdm_gps", "auth_method : " + user_info.auth_method);
        Log.d("worker_mdm_gps", "================================");

        // Set before the check starts so the receiver accepts the result broadcast.
        is_manual_gps_checking = true;

        // Exit while an authentication geofence is active for a DQR or BLE method is checked by
        // raw location against the saved authentication point. Every other case uses the polygon
        // check, whose result string handleManualGpsResult interprets.
        if ("O".equals(manual_target_status)
                && AUTH_GEOFENCE_ACTIVE.equals(user_info.auth_geofence_active)
                && (AUTH_METHOD_DQR.equalsIgnoreCase(user_info.auth_method)
                || AUTH_METHOD_BLE.equalsIgnoreCase(user_info.auth_method))) {

            is_auth_manual_gps_checking = true;

            Log.d("worker_mdm_gps", "DQR/BLE 입문 상태 - 서버 Polygon 대신 인증 위치 100m 기준 확인");

            // The type strings passed to CheckGPS are the same literals as the actions in
            // registerReceiver's filter.
            gps_check = new CheckGPS(
                    getActivity(),
                    "GPS_CHECK_TYPE_MY_LOCATION"
            );
        } else {
            is_auth_manual_gps_checking = false;

            Log.d("worker_mdm_gps", "일반 입출문 상태 - 서버 Polygon 기준 확인");

            gps_check = new CheckGPS(
                    getActivity(),
                    "GPS_CHECK_TYPE_POLYGON"
            );
        }

        gps_check.startGpsService();
    }

    /**
     * Safe to call repeatedly. Each result handler calls it first, so any later broadcast from the
     * same check fails the is_manual_gps_checking test and is ignored.
     */
    private void stopManualGpsCheck() {
        if (gps_check != null) {
            try {
                gps_check.stopGpsService();
            } catch (Exception e) {
                Log.e("worker_mdm_gps", "GPS 위치 확인 중단 실패", e);
            }

            gps_check = null;
        }

        is_manual_gps_checking = false;
        is_auth_manual_gps_checking = false;
        manual_target_status = null;
    }

    /**
     * Interprets a polygon check result. "GPS_RESULT_FAILED" means no location; any other value
     * except "NOT_CONTROL_SITE" counts as inside the site. Entry requires inside and exit requires
     * outside. For example, target "O" with result "NOT_CONTROL_SITE" and work_pos "1" sends
     * reportInout("1", "manual", "O", "").
     */
    private void handleManualGpsResult(String result) {
        if (getContext() == null) return;

        if (!is_manual_gps_checking) {
            return;
        }

        // Copied before stopManualGpsCheck clears manual_target_status.
        String target_status = manual_target_status;

        if (target_status == null) {
            return;
        }

        Log.d("worker_mdm_gps", "================================");
        Log.d("worker_mdm_gps", "직접 입출문 GPS 결과");
        Log.d("worker_mdm_gps", "target_status : " + target_status);
        Log.d("worker_mdm_gps", "result : " + result);
        Log.d("worker_mdm_gps", "================================");

        stopManualGpsCheck();

        if ("GPS_RESULT_FAILED".equals(result)) {
            if (dialog_loading != null && dialog_loading.isShowing()) {
                dialog_loading.dismiss();
            }

            showResultDialog(
                    R.drawable.icon_fail,
                    "I".equals(target_status) ? "입문 처리 실패" : "출문 처리 실패",
                    "I".equals(target_status) ? "직접 입문" : "직접 출문",
                    "현재 위치를 확인할 수 없습니다.\n다시 시도해 주세요.",
                    null,
                    null,
                    "확인",
                    null
            );
            return;
        }

        boolean player_site = !"NOT_CONTROL_SITE".equals(result);

        if ("I".equals(target_status)) {
            if (!player_site) {
                Log.d("worker_mdm_gps", "직접 입문 실패 - 사업장 외부");

                if (dialog_loading != null && dialog_loading.isShowing()) {
                    dialog_loading.dismiss();
                }

                showResultDialog(
                        R.drawable.icon_fail,
                        "입문 처리 실패",
                        "직접 입문",
                        "작업장 내부에서 다시 시도해 주세요.",
                        null,
                        null,
                        "확인",
                        null
                );
                return;
            }

            Log.d("worker_mdm_gps", "직접 입문 - 사업장 내부 확인 -> manual/I 전송");

            // Manual entry always reports POS_INTERNAL; the loading dialog stays open until
            // handleReportInout dismisses it.
            reportInout(POS_INTERNAL, METHOD_MANUAL, "I", "");
            return;
        }

        if ("O".equals(target_status)) {
            if (player_site) {
                Log.d("worker_mdm_gps", "직접 출문 실패 - 사업장 내부");

                if (dialog_loading != null && dialog_loading.isShowing()) {
                    dialog_loading.dismiss();
                }

                showResultDialog(
                        R.drawable.icon_fail,
                        "출문 처리 실패",
                        "직접 출문",
                        "작업장을 벗어난 후 다시 시도해 주세요.",
                        null,
                        null,
                        "확인",
                        null
                );
                return;
            }

            user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

            if (user_info == null) {
                if (dialog_loading != null && dialog_loading.isShowing()) {
                    dialog_loading.dismiss();
                }
                return;
            }

            // Exit reuses the position saved at entry, so a missing work_pos means there is
            // nothing to report.
            if (user_info.work_pos == null || user_info.work_pos.isEmpty()) {
                if (dialog_loading != null && dialog_loading.isShowing()) {
                    dialog_loading.dismiss();
                }

                showResultDialog(
                        R.drawable.icon_fail,
                        "출문 처리 실패",
                        "직접 출문",
                        "현재 작업장 정보를 확인할 수 없습니다.",
                        null,
                        null,
                        "확인",
                        null
                );
                return;
            }

            String is_external = user_info.work_pos;

            Log.d("worker_mdm_gps", "직접 출문 - 사업장 외부 확인 -> manual/O 전송");

            reportInout(is_external, METHOD_MANUAL, "O", "");
        }
    }

    /**
     * Handles the raw location for a DQR/BLE exit check. The guards accept only an active
     * MY_LOCATION exit check. The exit is refused when the point is within AUTH_GEOFENCE_RADIUS of
     * the saved authentication coordinates: 80 m is refused, while exactly 100 m or 120 m sends a
     * manual exit with POS_EXTERNAL. Every outcome stops the check first.
     */
    private void handleManualAuthLocationResult(double latitude, double longitude) {
        if (getContext() == null) return;

        if (!is_manual_gps_checking) {
            return;
        }

        if (!is_auth_manual_gps_checking) {
            return;
        }

        if (!"O".equals(manual_target_status)) {
            return;
        }

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            stopManualGpsCheck();

            if (dialog_loading != null && dialog_loading.isShowing()) {
                dialog_loading.dismiss();
            }

            return;
        }

        if (!AUTH_GEOFENCE_ACTIVE.equals(user_info.auth_geofence_active)) {
            stopManualGpsCheck();

            if (dialog_loading != null && dialog_loading.isShowing()) {
                dialog_loading.dismiss();
            }

            showResultDialog(
                    R.drawable.icon_fail,
                    "출문 처리 실패",
                    "직접 출문",
                    "인증 위치 정보를 확인할 수 없습니다.",
                    null,
                    null,
                    "확인",
                    null
            );
            return;
        }

        if (user_info.auth_latitude == null || user_info.auth_latitude.isEmpty()
                || user_info.auth_longitude == null || user_info.auth_longitude.isEmpty()) {
            stopManualGpsCheck();

            if (dialog_loading != null && dialog_loading.isShowing()) {
                dialog_loading.dismiss();
            }

            showResultDialog(
                    R.drawable.icon_fail,
                    "출문 처리 실패",
                    "직접 출문",
                    "인증 위치 정보를 확인할 수 없습니다.",
                    null,
                    null,
                    "확인",
                    null
            );
            return;
        }

        try {
            // The saved coordinates are strings; text that does not parse throws
            // NumberFormatException into the catch, which shows the location failure.
            double auth_latitude = Double.parseDouble(user_info.auth_latitude);
            double auth_longitude = Double.parseDouble(user_info.auth_longitude);

            float[] result = new float[1];

            // distanceBetween writes the initial-bearing distance in metres into result[0].
            Location.distanceBetween(
                    auth_latitude,
                    auth_longitude,
                    latitude,
                    longitude,
                    result
            );

            float distance = result[0];

            Log.d("worker_mdm_gps", "================================");
            Log.d("worker_mdm_gps", "DQR/BLE 직접출문 거리 확인");
            Log.d("worker_mdm_gps", "auth : " + auth_latitude + ", " + auth_longitude);
            Log.d("worker_mdm_gps", "current : " + latitude + ", " + longitude);
            Log.d("worker_mdm_gps", "distance : " + distance + "m");
            Log.d("worker_mdm_gps", "================================");

            stopManualGpsCheck();

            if (distance < AUTH_GEOFENCE_RADIUS) {
                Log.d("worker_mdm_gps", "DQR/BLE 인증 위치 100m 내부 - 직접출문 차단");

                if (dialog_loading != null && dialog_loading.isShowing()) {
                    dialog_loading.dismiss();
                }

                showResultDialog(
                        R.drawable.icon_fail,
                        "출문 처리 실패",
                        "직접 출문",
                        "인증 위치 100m 영역 안에서는 출문할 수 없습니다.",
                        null,
                        null,
                        "확인",
                        null
                );
                return;
            }

            Log.d("worker_mdm_gps", "DQR/BLE 인증 위치 100m 외부 - manual/O 전송");

            reportInout(POS_EXTERNAL, METHOD_MANUAL, "O", "");

        } catch (Exception e) {
            Log.e("worker_mdm_gps", "DQR/BLE 직접출문 거리 계산 실패", e);

            stopManualGpsCheck();

            if (dialog_loading != null && dialog_loading.isShowing()) {
                dialog_loading.dismiss();
            }

            showResultDialog(
                    R.drawable.icon_fail,
                    "출문 처리 실패",
                    "직접 출문",
                    "현재 위치를 확인할 수 없습니다.\n다시 시도해 주세요.",
                    null,
                    null,
                    "확인",
                    null
            );
        }
    }

    /**
     * Only displays a geofence in/out result that has already been saved, by reloading and
     * redrawing. The event time is reformatted for display, and statuses other than "I" and "O"
     * only redraw.
     */
    private void handleGeofenceInoutResult(String status, String event_time) {
        if (getContext() == null) return;

        if (status == null) {
            return;
        }

        Log.d("worker_inout", "================================");
        Log.d("worker_inout", "GEOFENCE 자동 입출문 결과");
        Log.d("worker_inout", "status : " + status);
        Log.d("worker_inout", "event_time : " + event_time);
        Log.d("worker_inout", "================================");

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();
        setEnterState();

        String display_date = getDisplayInoutDate(event_time);

        if ("I".equals(status)) {
            showResultDialog(
                    R.drawable.icon_in,
                    "입문 처리 확인",
                    null,
                    "작업장 진입이 감지되어\n자동으로 입문 처리됐습니다.",
                    "입문 일시",
                    display_date,
                    "확인",
                    null
            );
        } else if ("O".equals(status)) {
            showResultDialog(
                    R.drawable.icon_out,
                    "출문 처리 확인",
                    null,
                    "작업장을 벗어난 것이 감지되어\n자동으로 출문 처리됐습니다.",
                    "출문 일시",
                    display_date,
                    "확인",
                    null
            );
        }
    }

    /**
     * Dismisses any showing result dialog first, so only the newest result is on screen; null
     * title, message or info arguments are passed straight to ResultDialog.
     */
    private void showResultDialog(int icon, String title, String message_title, String message_content, String info_title, String info_content, String button, Runnable button_event) {
        if (getActivity() == null) return;

        if (dialog_result != null && dialog_result.isShowing()) {
            dialog_result.dismiss();
        }

        dialog_result = new ResultDialog(
                getActivity(),
                icon,
                title,
                message_title,
                message_content,
                info_title,
                info_content,
                button,
                button_event
        );
        dialog_result.show();
    }

    /**
     * Redraws everything from saved state: the camera button and security label from app_status,
     * and the status badge and button_out label from work_status. Any work_status other than "I"
     * is drawn as out, including null.
     */
    private void setEnterState() {
        if (getContext() == null) return;

        user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();

        if (user_info == null) {
            return;
        }

        boolean is_enable = UserInfo.STATE_MDM_ON.equals(user_info.app_status);

        if (is_enable) {
            button_camera.setVisibility(View.VISIBLE);
            button_camera.setEnabled(true);

            text_security_mode.setText("보안모드 ON");

            image_shield.setImageResource(R.drawable.icon_protect_enable);
        } else {
            button_camera.setVisibility(View.GONE);
            button_camera.setEnabled(false);

            text_security_mode.setText("보안모드 OFF");

            image_shield.setImageResource(R.drawable.icon_protect_disable);
        }

        // button_out is always re-enabled with the same colours; only its label differs by state.
        button_out.setEnabled(true);
        button_out.setBackgroundResource(R.drawable.box_white);
        text_direct.setTextColor(Color.parseColor("#FF7F32"));
        text_out.setTextColor(Color.parseColor("#111111"));

        if ("I".equals(user_info.work_status)) {
            button_status.setBackgroundResource(R.drawable.box_green_round);
            image_status_check.setImageResource(R.drawable.icon_check_circle_green);

            text_status.setText("입문 상태");
            text_status.setTextColor(Color.parseColor("#008E45"));

            text_direct.setText("직접");
            text_out.setText("출문");
        } else {
            button_status.setBackgroundResource(R.drawable.box_gray_round);
            image_status_check.setImageResource(R.drawable.icon_check_circle_gray);

            text_status.setText("출문 상태");
            text_status.setTextColor(Color.parseColor("#888888"));

            text_direct.setText("직접");
            text_out.setText("입문");
        }
    }

    /**
     * Listens for location results, the location timeout, geofence results, and MDM and
     * work-status changes. Each action is handled in its own block, and location results are
     * ignored unless the matching manual check is running.
     */
    private void registerReceiver() {
        if (broadcast != null) {
            return;
        }

        if (getContext() == null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("GPS_CHECK_TYPE_POLYGON");
        filter.addAction("GPS_CHECK_TYPE_MY_LOCATION");
        filter.addAction("GPS_TIME_OUT");
        filter.addAction("com.dranotia.android.skep.worker.action.GEOFENCE_INOUT_RESULT");
        filter.addAction(ControlStatusService.APP_STATUS);
        filter.addAction(FCMService.WORK_STATUS);

        broadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;

                // The boolean extra is only logged; the screen is redrawn from the saved user, so
                // whoever sends this action must save the state first.
                if (ControlStatusService.APP_STATUS.equals(intent.getAction())) {
                    boolean status = intent.getBooleanExtra(ControlStatusService.APP_STATUS, false);
                    Log.d("worker_status", "FCM MDM 상태 변경 수신 : " + status);

                    user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();
                    setEnterState();

                    return;
                }

                // Shows the pushed entry or exit time and redraws. An unknown status returns
                // before the redraw, and after a known one the remaining action checks do not
                // match, so nothing else runs.
                if (FCMService.WORK_STATUS.equals(intent.getAction())) {
                    String status = intent.getStringExtra(FCMService.WORK_STATUS);
                    String event_time = intent.getStringExtra(FCMService.WORK_INOUT_TIME);

                    String message_title = "";
                    String message_content = "";

                    if ("I".equals(status)) {
                        message_title = "입문 처리 완료";
                        message_content = "입문 일시";
                        showResultDialog(
                                R.drawable.icon_check_circle_orange,
                                message_title,
                                null,
                                null,
                                message_content,
                                event_time,
                                "확인",
                                null
                        );
                    } else if ("O".equals(status)) {
                        message_title = "출문 처리 확인";
                        message_content = "출문 일시";
                        showResultDialog(
                                R.drawable.icon_out,
                                message_title,
                                null,
                                null,
                                message_content,
                                event_time,
                                "확인",
                                null
                        );
                    } else {
                        return;
                    }

                    Log.d("worker_status", "FCM 출입 상태 변경 수신 : " + status);

                    setEnterState();
                }

                // Only a MY_LOCATION exit check is ended by a timeout here; during a polygon check
                // this broadcast is ignored.
                if ("GPS_TIME_OUT".equals(intent.getAction())) {
                    if (!is_manual_gps_checking) {
                        return;
                    }

                    if (!is_auth_manual_gps_checking) {
                        return;
                    }

                    Log.d("worker_mdm_gps", "DQR/BLE 직접출문 GPS TIME OUT");

                    stopManualGpsCheck();

                    if (dialog_loading != null && dialog_loading.isShowing()) {
                        dialog_loading.dismiss();
                    }

                    showResultDialog(
                            R.drawable.icon_fail,
                            "출문 처리 실패",
                            "직접 출문",
                            "현재 위치를 확인할 수 없습니다.\n다시 시도해 주세요.",
                            null,
                            null,
                            "확인",
                            null
                    );

                    return;
                }

                if ("GPS_CHECK_TYPE_MY_LOCATION".equals(intent.getAction())) {
                    if (!is_manual_gps_checking) {
                        return;
                    }

                    if (!is_auth_manual_gps_checking) {
                        return;
                    }

                    // NaN defaults mark missing extras; a broadcast without both coordinates is
                    // dropped and the check keeps running.
                    double latitude = intent.getDoubleExtra("latitude", Double.NaN);
                    double longitude = intent.getDoubleExtra("longitude", Double.NaN);

                    if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                        handleManualAuthLocationResult(latitude, longitude);
                    }

                    return;
                }

                // Accepted only during a polygon check with a non-null GPS_POLYGON_RESULT extra.
                if ("GPS_CHECK_TYPE_POLYGON".equals(intent.getAction())) {
                    if (!is_manual_gps_checking) {
                        return;
                    }

                    if (is_auth_manual_gps_checking) {
                        return;
                    }

                    String result = intent.getStringExtra("GPS_POLYGON_RESULT");

                    if (result == null) {
                        return;
                    }

                    handleManualGpsResult(result);
                    return;
                }

                if ("com.dranotia.android.skep.worker.action.GEOFENCE_INOUT_RESULT".equals(intent.getAction())) {
                    String status = intent.getStringExtra("geofence_status");
                    String event_time = intent.getStringExtra("geofence_event_time");

                    handleGeofenceInoutResult(status, event_time);
                }
            }
        };

        // Not exported limits the receiver to broadcasts from this app: from API 33 by the platform's
        // flag, below 33 by ContextCompat with the app's own signature permission.
        ContextCompat.registerReceiver(getContext(), broadcast, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Converts yyyy-MM-dd HH:mm:ss to yyyy.MM.dd HH:mm:ss, so only the date separators change.
     * Null or empty input gives "", and text that does not parse is returned unchanged.
     */
    private String getDisplayInoutDate(String inout_date) {
        if (inout_date == null || inout_date.isEmpty()) {
            return "";
        }

        try {
            SimpleDateFormat input_sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
            );

            SimpleDateFormat output_sdf = new SimpleDateFormat(
                    "yyyy.MM.dd HH:mm:ss",
                    Locale.getDefault()
            );

            Date date = input_sdf.parse(inout_date);

            if (date == null) {
                return inout_date;
            }

            return output_sdf.format(date);
        } catch (Exception e) {
            return inout_date;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * logged. The field is cleared even when there is no context, so the next registerReceiver
     * registers afresh.
     */
    private void unregisterReceiver() {
        if (broadcast == null) {
            return;
        }

        try {
            if (getContext() != null) {
                getContext().unregisterReceiver(broadcast);
            }
        } catch (IllegalArgumentException e) {
            Log.e("HomeFragment", "BroadcastReceiver 해제 실패", e);
        }

        broadcast = null;
    }

    /**
     * Routes ApiManager callbacks by the tag given when each request was made; unknown tags are
     * ignored, and UPDATE_STATUS outcomes are only logged.
     */
    @Override
    public void sendResult(String api, int resultCode, Object... args) {
        switch (api) {
            case "GET_STATUS":
                handleGetStatus(resultCode, args);
                break;

            case "UPDATE_STATUS":
                if (resultCode == SUCCESS) {
                    Log.d("worker_status", "UPDATE_STATUS 성공");
                } else {
                    Log.d("worker_status", "UPDATE_STATUS 실패");
                    if (args != null && args.length > 0) {
                        Log.d("worker_status", "error : " + args[0]);
                    }
                }
                break;

            case "REPORT_INOUT":
                handleReportInout(resultCode, args);
                break;
        }
    }

    /**
     * Puts back what onPause removed: the brightness override, the receiver and the dynamic QR. Saved state may
     * have changed while paused, so the screen and server status are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        setMaxScreenBrightness();
        // Right after onCreateView this finds the receiver already registered and returns.
        registerReceiver();

        // Restarts the QR only when it is not already running, so a resume after onCreateView does
        // not start it twice.
        if (dqr != null && !dqr.isRunning) dqr.run();

        if (getContext() != null) {
            user_info = SharedPreferenceManager.getInstance(getContext()).getUserInfo();
            setEnterState();
            getStatus();
        }
    }

    /**
     * Abandons any manual GPS check or BLE scan in progress and closes its loading dialog. The
     * brightness is restored and the QR stops, but the clock handler keeps running.
     */
    @Override
    public void onPause() {
        super.onPause();

        restoreScreenBrightness();

        stopManualGpsCheck();
        unregisterReceiver();
        stopBleScan();

        if (dialog_loading != null && dialog_loading.isShowing()) {
            dialog_loading.dismiss();
        }

        if (dqr != null) {
            dqr.stop();
        }
    }

    /**
     * Repeats the onPause teardown, which does nothing if already done, and additionally stops the
     * clock and dismisses and forgets every dialog, so a recreated view starts with none; super is
     * called last.
     */
    @Override
    public void onDestroyView() {
        restoreScreenBrightness();
        stopManualGpsCheck();
        unregisterReceiver();

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        stopBleScan();

        if (dialog_ble != null && dialog_ble.isShowing()) {
            dialog_ble.dismiss();
        }

        if (dialog_ble_fail != null && dialog_ble_fail.isShowing()) {
            dialog_ble_fail.dismiss();
        }

        if (dialog_out != null && dialog_out.isShowing()) {
            dialog_out.dismiss();
        }

        if (dialog_loading != null && dialog_loading.isShowing()) {
            dialog_loading.dismiss();
        }

        if (dialog_result != null && dialog_result.isShowing()) {
            dialog_result.dismiss();
        }

        dialog_ble = null;
        dialog_ble_fail = null;
        dialog_out = null;
        dialog_loading = null;
        dialog_result = null;

        super.onDestroyView();
    }
}
