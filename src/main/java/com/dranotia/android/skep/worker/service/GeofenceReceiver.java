/*
 * Decides automatic attendance in ("I") and out ("O") from geofences and GPS, and reports each
 * change to a server. Two flows run side by side. In the polygon flow, geofence ENTER or EXIT
 * events, a startup recheck and a manual-out alarm each start a one-shot polygon check through
 * CheckGPS, and the result decides whether to report. In the auth flow, a DQR or BLE check-in
 * takes a GPS fix, places a 500 m exit-only geofence around it, and on exit measures the real
 * distance before reporting out. Because the system builds a new receiver for each broadcast,
 * shared state lives in static fields: the occupied geofence ids, the running checks and the
 * in-flight report flag. Reports go through ApiManager and come back in sendResult, where success
 * updates the stored UserInfo and MDM control and failure queues the report as pending.
 */
package com.dranotia.android.skep.worker.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.network.ApiListener;
import com.dranotia.android.skep.worker.util.network.ApiManager;
import com.dranotia.android.skep.worker.util.network.LogDatabase;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Everything that must outlive one onReceive call lives in the static fields below. The instance
 * fields hold only the saved context and the report this same instance gets back through
 * sendResult.
 */
public class GeofenceReceiver extends BroadcastReceiver implements ApiListener {

    private static final String TAG = "jdoe_geofence";
    private static final String TAG_AUTH = "jdoe_auth_geofence";

    /**
     * Alarm action fired by scheduleManualOutRecheck when the one-hour manual-out block ends;
     * onReceive routes it to handleManualOutRecheck.
     */
    public static final String ACTION_MANUAL_OUT_RECHECK =
            "com.dranotia.android.skep.worker.action.MANUAL_OUT_RECHECK";

    /**
     * Action that onReceive routes to handleInitialStatusRecheck, which polygon-checks a stored IN
     * status; the public constant lets other code send it.
     */
    public static final String ACTION_INITIAL_STATUS_RECHECK =
            "com.dranotia.android.skep.worker.action.INITIAL_STATUS_RECHECK";

    /**
     * Package-scoped broadcast sent by sendGeofenceInoutResult after a gps report succeeds,
     * carrying the two extras below.
     */
    public static final String ACTION_GEOFENCE_INOUT_RESULT =
            "com.dranotia.android.skep.worker.action.GEOFENCE_INOUT_RESULT";

    /**
     * Extra holding the reported status, "I" or "O".
     */
    public static final String EXTRA_GEOFENCE_STATUS = "geofence_status";
    /**
     * Extra holding the time string set by getCurrentInoutDate when the report was started, not
     * when the server answered.
     */
    public static final String EXTRA_GEOFENCE_EVENT_TIME = "geofence_event_time";

    /**
     * Request code for the recheck alarm. Schedule and cancel both use it with the same action, so
     * they address one PendingIntent.
     */
    private static final int REQUEST_MANUAL_OUT_RECHECK = 2001;

    /**
     * Values of polygon_reason. handlePolygonResult picks its branch by these, and the handlers
     * use them to drop repeated requests of the same kind.
     */
    private static final String POLYGON_REASON_ENTER = "enter";
    private static final String POLYGON_REASON_EXIT = "exit";
    private static final String POLYGON_REASON_RECHECK = "recheck";
    private static final String POLYGON_REASON_INITIAL = "initial";

    private static final String METHOD_GPS = "gps";
    /**
     * Position value sent with every automatic report made here.
     */
    private static final String POS_INTERNAL = "0";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms after manual_out_time, during which ENTER events and polygon
     * IN reports are held back.
     */
    private static final long MANUAL_OUT_BLOCK_TIME = 60 * 60 * 1000L;

    /**
     * Only these two methods get a 500 m geofence; startAuthGeofence and registerAuthGeofence both
     * reject any other value, null included.
     */
    private static final String AUTH_METHOD_DQR = "dqr";
    private static final String AUTH_METHOD_BLE = "ble";

    /**
     * Request id of the auth geofence; handleAuthGeofenceEvent looks for it among the triggering
     * geofences.
     */
    private static final String AUTH_GEOFENCE_REQUEST_ID = "AUTH_500M";

    /**
     * Radius in meters, used for the geofence itself and as the threshold when
     * handleAuthLocationResult measures the real distance.
     */
    private static final float AUTH_GEOFENCE_RADIUS = 500f;

    /**
     * Stored in UserInfo.auth_geofence_active: "1" is written only after addGeofences succeeds,
     * and "0" whenever removeAuthGeofence runs.
     */
    private static final String AUTH_GEOFENCE_ACTIVE = "1";
    private static final String AUTH_GEOFENCE_INACTIVE = "0";

    /**
     * Values of auth_location_reason: register places a new geofence at the fix, and exit compares
     * the fix with the stored center.
     */
    private static final String AUTH_LOCATION_REASON_REGISTER = "register";
    private static final String AUTH_LOCATION_REASON_EXIT = "exit";

    /**
     * Request code of the auth geofence PendingIntent, kept fixed so add and remove refer to the
     * same intent.
     */
    private static final int REQUEST_AUTH_GEOFENCE = 3001;

    /**
     * Action set on the auth geofence PendingIntent so onReceive can route those events away from
     * the polygon path.
     */
    private static final String ACTION_AUTH_GEOFENCE =
            "com.dranotia.android.skep.worker.action.AUTH_GEOFENCE";

    /**
     * Explicit broadcast that carries an exit-reason fix into onReceive and on to
     * handleAuthLocationResult.
     */
    private static final String ACTION_AUTH_LOCATION_RESULT =
            "com.dranotia.android.skep.worker.action.AUTH_LOCATION_RESULT";

    private static final String EXTRA_AUTH_CURRENT_LATITUDE = "auth_current_latitude";
    private static final String EXTRA_AUTH_CURRENT_LONGITUDE = "auth_current_longitude";

    /**
     * Request ids of the polygon geofences the device is inside, kept by
     * updateActiveGeofenceState: ENTER adds and EXIT removes. An empty set means outside all of
     * them. It is cleared on reset and on MDM release.
     */
    private static final HashSet<String> active_geofence_ids = new HashSet<>();

    /**
     * State of the one polygon check that may run at a time: its dynamic receiver, its GPS
     * checker, why it started and whether results are still wanted. startPolygonCheck sets these,
     * and stopPolygonCheck or resetPolygonCheck clears them.
     */
    private static BroadcastReceiver polygon_receiver;
    private static CheckGPS geofence_check_gps;
    private static String polygon_reason;
    private static boolean is_polygon_check_running;

    /**
     * Matching state for the one auth location check; startAuthLocationCheck sets all four and
     * stopAuthLocationCheck clears them.
     */
    private static BroadcastReceiver auth_location_receiver;
    private static CheckGPS auth_location_check_gps;
    private static String auth_location_reason;
    private static String auth_location_method;

    /**
     * Static guard that keeps a single REPORT_INOUT request in flight; reportInout sets it and
     * only clearCurrentReport resets it.
     */
    private static boolean is_report_inout_sending;

    /**
     * Application context saved by onReceive for the API result handlers, which get no context of
     * their own.
     */
    private Context context;

    /**
     * The report this instance sent, read back by handleReportInout to apply local state or to
     * queue the report as pending.
     */
    private String current_report_pos;
    private String current_report_method;
    private String current_report_status;
    private String current_report_event_time;

    /**
     * Begins the auth geofence after a DQR or BLE check-in, but only while the stored work_status
     * is "I" and the app is not MDM-released. It does not register right away. It clears any
     * earlier auth geofence and stored center, then asks for a GPS fix, and registerAuthGeofence
     * places the circle around that fix when it arrives.
     */
    public static void startAuthGeofence(Context context, String method) {
        if (context == null) {
            return;
        }

        if (!AUTH_METHOD_DQR.equals(method) && !AUTH_METHOD_BLE.equals(method)) {
            Log.d(TAG_AUTH, "인증 Geofence 생성 대상 아님 : " + method);
            return;
        }

        Context app_context = context.getApplicationContext();

        UserInfo user_info = SharedPreferenceManager
                .getInstance(app_context)
                .getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        if (!"I".equals(user_info.work_status)) {
            Log.d(TAG_AUTH, "근태 IN 상태가 아님 - 인증 Geofence 생성 안함");
            return;
        }

        Log.d(TAG_AUTH, "================================");
        Log.d(TAG_AUTH, "인증 Geofence 생성 시작");
        Log.d(TAG_AUTH, "method : " + method);
        Log.d(TAG_AUTH, "radius : " + AUTH_GEOFENCE_RADIUS + "m");
        Log.d(TAG_AUTH, "================================");

        // Removing first drops the old circle, the old stored center and any running check, so
        // only one auth geofence and one pending fix exist at a time.
        removeAuthGeofence(app_context);

        startAuthLocationCheck(
                app_context,
                AUTH_LOCATION_REASON_REGISTER,
                method
        );
    }

    /**
     * Tears down the auth geofence: it stops any pending fix, asks Play services to remove the
     * geofences tied to the auth PendingIntent, and clears the stored center, method and active
     * flag. The removal outcome arrives later and is only logged, while the stored info is reset
     * at once.
     */
    public static void removeAuthGeofence(Context context) {
        if (context == null) {
            return;
        }

        Context app_context = context.getApplicationContext();

        // The check stops first, so a fix still on its way cannot register a new geofence after
        // this removal.
        stopAuthLocationCheck(app_context);

        try {
            GeofencingClient geofencing_client = LocationServices.getGeofencingClient(app_context);

            // Removal by PendingIntent matches because getAuthGeofencePendingIntent rebuilds the
            // same component, action and request code.
            geofencing_client.removeGeofences(
                            getAuthGeofencePendingIntent(app_context)
                    )
                    .addOnSuccessListener(unused -> {
                        Log.d(TAG_AUTH, "인증 Geofence 삭제 성공");
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG_AUTH, "인증 Geofence 삭제 실패", e);
                    });

        } catch (Exception e) {
            Log.e(TAG_AUTH, "인증 Geofence 삭제 오류", e);
        }

        UserInfo user_info = SharedPreferenceManager
                .getInstance(app_context)
                .getUserInfo();

        // With auth_geofence_active at "0", handleAuthLocationResult sends no out report and
        // handleInitialStatusRecheck no longer skips its polygon check.
        if (user_info != null) {
            user_info.auth_latitude = null;
            user_info.auth_longitude = null;
            user_info.auth_geofence_active = AUTH_GEOFENCE_INACTIVE;
            user_info.auth_method = null;

            SharedPreferenceManager
                    .getInstance(app_context)
                    .saveUserInfo(user_info);
        }

        Log.d(TAG_AUTH, "인증 Geofence 정보 초기화");
    }

    /**
     * Runs one GPS fix for the auth flow. It registers a dynamic receiver for the result and
     * timeout actions, then starts a CheckGPS for the my-location action. The reason and method
     * stay in static fields until the first result, which stops the check and then either
     * registers the geofence or forwards the fix for the exit distance check.
     */
    private static void startAuthLocationCheck(Context context,
                                               String reason,
                                               String method) {
        if (context == null) {
            return;
        }

        Context app_context = context.getApplicationContext();

        // Any earlier check is stopped so its receiver cannot deliver a second result under the
        // new reason.
        stopAuthLocationCheck(app_context);

        auth_location_reason = reason;
        auth_location_method = method;

        auth_location_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context receiver_context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                if ("GPS_TIME_OUT".equals(intent.getAction())) {
                    Log.d(TAG_AUTH, "인증 Geofence GPS TIME OUT");

                    // A timeout ends the check without registering or reporting anything, so the
                    // geofence state stays as it was. An exit check starts again: the geofence has
                    // fired its EXIT and fires no other while the device stays outside.
                    // startAuthLocationCheck stops the old check itself, after its arguments are read.
                    if (AUTH_LOCATION_REASON_EXIT.equals(auth_location_reason)) {
                        startAuthLocationCheck(receiver_context, auth_location_reason, auth_location_method);
                    } else {
                        stopAuthLocationCheck(receiver_context.getApplicationContext());
                    }
                    return;
                }

                if (!"GPS_CHECK_TYPE_MY_LOCATION".equals(intent.getAction())) {
                    return;
                }

                // NaN is the default, so a broadcast without coordinates is caught by the isNaN
                // check instead of reading as 0, 0.
                double latitude = intent.getDoubleExtra(
                        "latitude",
                        Double.NaN
                );

                double longitude = intent.getDoubleExtra(
                        "longitude",
                        Double.NaN
                );

                // Read before stopAuthLocationCheck clears them
                String receive_reason = auth_location_reason;
                String receive_method = auth_location_method;

                // The check is one-shot: it stops here before the coordinates are checked, so a
                // result without coordinates also ends it.
                stopAuthLocationCheck(receiver_context.getApplicationContext());

                if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                    Log.d(TAG_AUTH, "인증 Geofence GPS 좌표 없음");
                    return;
                }

                Log.d(TAG_AUTH, "================================");
                Log.d(TAG_AUTH, "인증 GPS 수신");
                Log.d(TAG_AUTH, "reason : " + receive_reason);
                Log.d(TAG_AUTH, "latitude : " + latitude);
                Log.d(TAG_AUTH, "longitude : " + longitude);
                Log.d(TAG_AUTH, "================================");

                if (AUTH_LOCATION_REASON_REGISTER.equals(receive_reason)) {
                    registerAuthGeofence(
                            receiver_context.getApplicationContext(),
                            receive_method,
                            latitude,
                            longitude
                    );

                } else if (AUTH_LOCATION_REASON_EXIT.equals(receive_reason)) {
                    // For exit, the fix goes out as an explicit broadcast to this class, so a new
                    // receiver instance handles it through onReceive in handleAuthLocationResult.
                    Intent result_intent = new Intent(
                            receiver_context.getApplicationContext(),
                            GeofenceReceiver.class
                    );

                    result_intent.setAction(ACTION_AUTH_LOCATION_RESULT);
                    result_intent.putExtra(EXTRA_AUTH_CURRENT_LATITUDE, latitude);
                    result_intent.putExtra(EXTRA_AUTH_CURRENT_LONGITUDE, longitude);

                    receiver_context
                            .getApplicationContext()
                            .sendBroadcast(result_intent);
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("GPS_CHECK_TYPE_MY_LOCATION");
            filter.addAction("GPS_TIME_OUT");

            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these GPS actions to this
            // receiver, below API 33 too.
            ContextCompat.registerReceiver(app_context, auth_location_receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            // If registration fails, the state is rolled back and no CheckGPS starts, so no fix is
            // requested without a receiver to take it.
            Log.e(TAG_AUTH, "인증 GPS Receiver 등록 실패 : " + e.getMessage());
            auth_location_receiver = null;
            auth_location_reason = null;
            auth_location_method = null;
            return;
        }

        // The action given here is the one the receiver above filters on.
        auth_location_check_gps = new CheckGPS(
                app_context,
                "GPS_CHECK_TYPE_MY_LOCATION"
        );

        auth_location_check_gps.startGpsService();
    }

    /**
     * Stops the GPS checker, unregisters the receiver and clears the reason and method. Errors
     * from either step are swallowed, so a call with nothing running, or a second call, only
     * clears the fields.
     */
    private static void stopAuthLocationCheck(Context context) {
        if (context == null) {
            return;
        }

        Context app_context = context.getApplicationContext();

        if (auth_location_check_gps != null) {
            try {
                auth_location_check_gps.stopGpsService();
            } catch (Exception e) {
                Log.e(TAG_AUTH, "인증 CheckGPS 종료 실패 : " + e.getMessage());
            }

            auth_location_check_gps = null;
        }

        if (auth_location_receiver != null) {
            try {
                app_context.unregisterReceiver(auth_location_receiver);
            } catch (Exception ignored) {
            }

            auth_location_receiver = null;
        }

        auth_location_reason = null;
        auth_location_method = null;
    }

    /**
     * Adds the exit-only 500 m geofence around the given point after checking the method, the
     * stored state and fine-location permission once more. The stored center, method and active
     * flag are written only in the success callback, after the state has been read again.
     */
    private static void registerAuthGeofence(Context context,
                                             String method,
                                             double latitude,
                                             double longitude) {
        if (context == null) {
            return;
        }

        if (!AUTH_METHOD_DQR.equals(method) && !AUTH_METHOD_BLE.equals(method)) {
            Log.d(TAG_AUTH, "잘못된 인증 method : " + method);
            return;
        }

        Context app_context = context.getApplicationContext();

        UserInfo user_info = SharedPreferenceManager
                .getInstance(app_context)
                .getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        // Work status is read again here because it may have turned to out while the fix was being
        // taken.
        if (!"I".equals(user_info.work_status)) {
            Log.d(TAG_AUTH, "GPS 수신 사이 이미 OUT - 인증 Geofence 생성 취소");
            return;
        }

        // Without ACCESS_FINE_LOCATION it returns before addGeofences, which requires that
        // permission.
        if (app_context.checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG_AUTH, "ACCESS_FINE_LOCATION 권한 없음");
            return;
        }

        // Only EXIT transitions are requested, so this geofence reports only when the device
        // leaves the circle. NEVER_EXPIRE keeps it until removeAuthGeofence runs, and a later add
        // with the same request id replaces it.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(AUTH_GEOFENCE_REQUEST_ID)
                .setCircularRegion(
                        latitude,
                        longitude,
                        AUTH_GEOFENCE_RADIUS
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_EXIT
                )
                .build();

        GeofencingRequest geofencing_request = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .build();

        // All auth geofences share this PendingIntent, so their events come back to onReceive with
        // ACTION_AUTH_GEOFENCE.
        PendingIntent geofence_pending_intent =
                getAuthGeofencePendingIntent(app_context);

        GeofencingClient geofencing_client =
                LocationServices.getGeofencingClient(app_context);

        Log.d(TAG_AUTH, "================================");
        Log.d(TAG_AUTH, "인증 Geofence 등록");
        Log.d(TAG_AUTH, "requestId : " + AUTH_GEOFENCE_REQUEST_ID);
        Log.d(TAG_AUTH, "method : " + method);
        Log.d(TAG_AUTH, "latitude : " + latitude);
        Log.d(TAG_AUTH, "longitude : " + longitude);
        Log.d(TAG_AUTH, "radius : " + AUTH_GEOFENCE_RADIUS);
        Log.d(TAG_AUTH, "================================");

        geofencing_client.addGeofences(
                        geofencing_request,
                        geofence_pending_intent
                )
                .addOnSuccessListener(unused -> {
                    // Success arrives asynchronously, so the status is read yet again. If the user
                    // is gone or already out, the geofence is removed at once, and no circle stays
                    // around for an out user.
                    UserInfo latest_user_info = SharedPreferenceManager
                            .getInstance(app_context)
                            .getUserInfo();

                    if (latest_user_info == null) {
                        removeAuthGeofence(app_context);
                        return;
                    }

                    if (!"I".equals(latest_user_info.work_status)) {
                        Log.d(TAG_AUTH, "Geofence 등록 완료 시점 이미 OUT - 즉시 삭제");
                        removeAuthGeofence(app_context);
                        return;
                    }

                    // Coordinates are stored as strings; handleAuthLocationResult parses them back
                    // with Double.parseDouble.
                    latest_user_info.auth_latitude = String.valueOf(latitude);
                    latest_user_info.auth_longitude = String.valueOf(longitude);
                    latest_user_info.auth_geofence_active = AUTH_GEOFENCE_ACTIVE;
                    latest_user_info.auth_method = method;

                    SharedPreferenceManager
                            .getInstance(app_context)
                            .saveUserInfo(latest_user_info);

                    Log.d(TAG_AUTH, "================================");
                    Log.d(TAG_AUTH, "인증 Geofence 등록 성공");
                    Log.d(TAG_AUTH, "auth_latitude : " + latest_user_info.auth_latitude);
                    Log.d(TAG_AUTH, "auth_longitude : " + latest_user_info.auth_longitude);
                    Log.d(TAG_AUTH, "auth_method : " + latest_user_info.auth_method);
                    Log.d(TAG_AUTH, "================================");
                })
                .addOnFailureListener(e -> {
                    // On failure only a log line is written, and auth_geofence_active keeps its
                    // earlier value.
                    Log.e(TAG_AUTH, "인증 Geofence 등록 실패", e);
                });
    }

    /**
     * Builds the explicit broadcast PendingIntent for the auth geofence. The component, action and
     * request code are the same on every call, so add and remove get the same PendingIntent, and
     * FLAG_UPDATE_CURRENT keeps the existing one rather than making another.
     */
    private static PendingIntent getAuthGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceReceiver.class);
        intent.setAction(ACTION_AUTH_GEOFENCE);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // Geofencing fills in the event extras, so the intent has to stay mutable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getBroadcast(
                context,
                REQUEST_AUTH_GEOFENCE,
                intent,
                flags
        );
    }

    /**
     * Clears all polygon-check state: it stops any running check and forgets which geofences the
     * device was inside, so later ENTER events rebuild active_geofence_ids from scratch. The auth
     * geofence state is left as it is.
     */
    public static void resetPolygonCheck(Context context) {
        if (context == null) {
            return;
        }

        Context app_context = context.getApplicationContext();

        Log.d(TAG, "================================");
        Log.d(TAG, "Geofence 재등록 - 기존 Polygon Check 초기화");
        Log.d(TAG, "is_polygon_check_running : " + is_polygon_check_running);
        Log.d(TAG, "polygon_reason : " + polygon_reason);
        Log.d(TAG, "active geofence count : " + active_geofence_ids.size());
        Log.d(TAG, "================================");

        if (geofence_check_gps != null) {
            try {
                geofence_check_gps.stopGpsService();
            } catch (Exception e) {
                Log.e(TAG, "기존 CheckGPS 종료 실패 : " + e.getMessage());
            }

            geofence_check_gps = null;
        }

        if (polygon_receiver != null) {
            try {
                app_context.unregisterReceiver(polygon_receiver);
            } catch (Exception ignored) {
            }

            polygon_receiver = null;
        }

        active_geofence_ids.clear();
        polygon_reason = null;
        is_polygon_check_running = false;

        Log.d(TAG, "기존 Polygon Check 초기화 완료");
    }

    /**
     * Dispatches by action. Auth geofence events, auth location results, the manual-out alarm and
     * the startup recheck each go to their own handler, and anything else is parsed as a polygon
     * geofence event. The auth geofence intent is itself a geofencing event, so it has to be
     * matched first or it would be taken for a polygon transition.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // Kept on the instance because the API result handlers reached through sendResult use this
        // field.
        this.context = context.getApplicationContext();

        if (ACTION_AUTH_GEOFENCE.equals(intent.getAction())) {
            handleAuthGeofenceEvent(this.context, intent);
            return;
        }

        if (ACTION_AUTH_LOCATION_RESULT.equals(intent.getAction())) {
            handleAuthLocationResult(this.context, intent);
            return;
        }

        if (ACTION_MANUAL_OUT_RECHECK.equals(intent.getAction())) {
            Log.d(TAG, "직접출문 1시간 경과 - 현재 위치 재확인");
            handleManualOutRecheck(this.context);
            return;
        }

        if (ACTION_INITIAL_STATUS_RECHECK.equals(intent.getAction())) {
            Log.d(TAG, "앱 시작 IN 상태 - 현재 폴리곤 위치 재확인");
            handleInitialStatusRecheck(this.context);
            return;
        }

        // fromIntent gives null for an intent that carries no geofencing data, so such broadcasts
        // end here.
        GeofencingEvent geofencing_event = GeofencingEvent.fromIntent(intent);

        if (geofencing_event == null) {
            return;
        }

        if (geofencing_event.hasError()) {
            Log.e(TAG, "Geofence Error : " + geofencing_event.getErrorCode());
            return;
        }

        UserInfo user_info = SharedPreferenceManager.getInstance(this.context).getUserInfo();

        if (user_info == null) {
            return;
        }

        // After MDM release the polygon state is cleared and nothing more runs for geofence
        // events.
        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            Log.d(TAG, "MDM RELEASE 상태 - 지오펜스 처리 안함");
            active_geofence_ids.clear();
            stopPolygonCheck(this.context);
            return;
        }

        int transition = geofencing_event.getGeofenceTransition();

        // The id set is updated before the handlers run because handleGeofenceExit and
        // handlePolygonResult read it to decide whether any geofence is still occupied.
        updateActiveGeofenceState(geofencing_event, transition);

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Log.d(TAG, "================================");
            Log.d(TAG, "GEOFENCE ENTER");
            Log.d(TAG, "active count : " + active_geofence_ids.size());
            Log.d(TAG, "================================");

            handleGeofenceEnter(this.context);

        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.d(TAG, "================================");
            Log.d(TAG, "GEOFENCE EXIT");
            Log.d(TAG, "active count : " + active_geofence_ids.size());
            Log.d(TAG, "================================");

            handleGeofenceExit(this.context);

        } else {
            Log.d(TAG, "지원하지 않는 Geofence Transition : " + transition);
        }
    }

    /**
     * Handles an EXIT from the auth geofence. If the stored state still says in, active and with a
     * stored center, it starts an exit-reason GPS fix, so the measured distance decides instead of
     * the event alone. Any inconsistent state removes the auth geofence.
     */
    private void handleAuthGeofenceEvent(Context context, Intent intent) {
        GeofencingEvent geofencing_event = GeofencingEvent.fromIntent(intent);

        if (geofencing_event == null) {
            return;
        }

        if (geofencing_event.hasError()) {
            Log.e(TAG_AUTH, "AUTH Geofence Error : " + geofencing_event.getErrorCode());
            return;
        }

        int transition = geofencing_event.getGeofenceTransition();

        if (transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.d(TAG_AUTH, "AUTH Geofence EXIT 아님 : " + transition);
            return;
        }

        List<Geofence> triggering_geofences = geofencing_event.getTriggeringGeofences();

        if (triggering_geofences == null || triggering_geofences.isEmpty()) {
            return;
        }
        // Only events that include the auth request id go on; a list with no match returns with
        // nothing changed.
        boolean is_auth = false;
        for (Geofence geofence : triggering_geofences) {
            if (geofence == null) {
                continue;
            }
            String request_id = geofence.getRequestId();
            Log.d(TAG_AUTH, "AUTH Geofence event : " + request_id);

            if (AUTH_GEOFENCE_REQUEST_ID.equals(request_id)) {
                is_auth = true;
                break;
            }
        }
        if (is_auth == false) {
            return;
        }

        UserInfo user_info = SharedPreferenceManager
                .getInstance(context)
                .getUserInfo();

        if (user_info == null) {
            removeAuthGeofence(context);
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            removeAuthGeofence(context);
            return;
        }

        if (!"I".equals(user_info.work_status)) {
            Log.d(TAG_AUTH, "AUTH_500M EXIT 발생했지만 이미 OUT - 임시 Geofence 삭제");
            removeAuthGeofence(context);
            return;
        }

        // A flag other than "1" means registration never completed or was undone, so the leftover
        // geofence is removed.
        if (!AUTH_GEOFENCE_ACTIVE.equals(user_info.auth_geofence_active)) {
            Log.d(TAG_AUTH, "AUTH Geofence 활성 정보 없음");
            removeAuthGeofence(context);
            return;
        }

        if (user_info.auth_latitude == null || user_info.auth_latitude.isEmpty() ||
                user_info.auth_longitude == null || user_info.auth_longitude.isEmpty()) {

            Log.d(TAG_AUTH, "AUTH 기준 GPS 없음");
            removeAuthGeofence(context);
            return;
        }

        Log.d(TAG_AUTH, "================================");
        Log.d(TAG_AUTH, "AUTH_500M EXIT");
        Log.d(TAG_AUTH, "현재 GPS 재확인 시작");
        Log.d(TAG_AUTH, "================================");

        // The stored method is passed on so that a re-registration after a short distance keeps
        // the same method.
        startAuthLocationCheck(
                context,
                AUTH_LOCATION_REASON_EXIT,
                user_info.auth_method
        );
    }

    /**
     * Second half of the auth exit: compares the fresh fix with the stored center using
     * Location.distanceBetween. At or beyond the radius it reports gps out. When closer, it adds
     * the geofence again around the stored center, not around the new fix, so the circle does not
     * move.
     */
    private void handleAuthLocationResult(Context context, Intent intent) {
        UserInfo user_info = SharedPreferenceManager
                .getInstance(context)
                .getUserInfo();

        if (user_info == null) {
            removeAuthGeofence(context);
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            removeAuthGeofence(context);
            return;
        }

        if (!"I".equals(user_info.work_status)) {
            Log.d(TAG_AUTH, "GPS 재확인 사이 이미 OUT - gps/O 전송 안함");
            removeAuthGeofence(context);
            return;
        }

        // Here an inactive flag only returns, without the removal the other checks do.
        if (!AUTH_GEOFENCE_ACTIVE.equals(user_info.auth_geofence_active)) {
            Log.d(TAG_AUTH, "AUTH Geofence 비활성 상태 - gps/O 전송 안함");
            return;
        }

        if (user_info.auth_latitude == null || user_info.auth_latitude.isEmpty() ||
                user_info.auth_longitude == null || user_info.auth_longitude.isEmpty()) {

            Log.d(TAG_AUTH, "AUTH 기준 GPS 없음");
            removeAuthGeofence(context);
            return;
        }

        double current_latitude = intent.getDoubleExtra(
                EXTRA_AUTH_CURRENT_LATITUDE,
                Double.NaN
        );

        double current_longitude = intent.getDoubleExtra(
                EXTRA_AUTH_CURRENT_LONGITUDE,
                Double.NaN
        );

        // Missing coordinates end the flow with neither a report nor a re-registration.
        if (Double.isNaN(current_latitude) || Double.isNaN(current_longitude)) {
            Log.d(TAG_AUTH, "현재 GPS 없음");
            return;
        }

        try {
            double auth_latitude = Double.parseDouble(user_info.auth_latitude);
            double auth_longitude = Double.parseDouble(user_info.auth_longitude);

            float[] result = new float[1];

            // result[0] receives the distance in meters between the two points.
            Location.distanceBetween(
                    auth_latitude,
                    auth_longitude,
                    current_latitude,
                    current_longitude,
                    result
            );

            float distance = result[0];

            Log.d(TAG_AUTH, "================================");
            Log.d(TAG_AUTH, "AUTH Geofence 거리 재확인");
            Log.d(TAG_AUTH, "auth : " + auth_latitude + ", " + auth_longitude);
            Log.d(TAG_AUTH, "current : " + current_latitude + ", " + current_longitude);
            Log.d(TAG_AUTH, "distance : " + distance + "m");
            Log.d(TAG_AUTH, "================================");

            // Example: a center and fix 520 m apart give 520 >= 500, so out is reported; at 480 m
            // the geofence is added again. Exactly 500 m counts as out.
            if (distance >= AUTH_GEOFENCE_RADIUS) {
                Log.d(TAG_AUTH, "500m 이상 이탈 확인 -> gps/O 전송");

                // A successful out report reaches handleReportInout, which calls
                // removeAuthGeofence; a failed one queues the report and leaves the stored auth
                // info in place.
                reportInout(
                        context,
                        POS_INTERNAL,
                        METHOD_GPS,
                        "O"
                );

            } else {
                Log.d(TAG_AUTH, "실제 거리는 500m 미만 - 자동 출문 안함");

                registerAuthGeofence(
                        context,
                        user_info.auth_method,
                        auth_latitude,
                        auth_longitude
                );
            }

        } catch (Exception e) {
            // A stored coordinate that is not a number lands here, and nothing else happens.
            Log.e(TAG_AUTH, "AUTH 거리 계산 실패", e);
        }
    }

    /**
     * Applies the transition to each triggering id: ENTER adds, EXIT removes, and other
     * transitions leave the set alone. A repeated ENTER is absorbed by the set, and removing an id
     * that was never added changes nothing.
     */
    private void updateActiveGeofenceState(GeofencingEvent event, int transition) {
        List<Geofence> triggering_geofences = event.getTriggeringGeofences();

        if (triggering_geofences == null || triggering_geofences.isEmpty()) {
            return;
        }

        for (Geofence geofence : triggering_geofences) {
            if (geofence == null || geofence.getRequestId() == null) {
                continue;
            }

            String request_id = geofence.getRequestId();

            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                active_geofence_ids.add(request_id);
                Log.d(TAG, "활성 Geofence 추가 : " + request_id);

            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                active_geofence_ids.remove(request_id);
                Log.d(TAG, "활성 Geofence 제거 : " + request_id);
            }
        }
    }

    /**
     * ENTER never reports in by itself; it starts a polygon check whose result decides. It is
     * ignored during the manual-out block, and a second ENTER while an ENTER check runs does not
     * restart that check.
     */
    private void handleGeofenceEnter(Context context) {
        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        // isManualOutBlocked also schedules the recheck alarm while blocked, so an ignored ENTER
        // still leads to a later polygon check.
        if (isManualOutBlocked(context, user_info)) {
            Log.d(TAG, "직접출문 후 1시간 이내 - GEOFENCE ENTER 무시");
            return;
        }

        // Only a running ENTER check is protected; a check with another reason is replaced by
        // startPolygonCheck.
        if (is_polygon_check_running && POLYGON_REASON_ENTER.equals(polygon_reason)) {
            Log.d(TAG, "이미 ENTER 폴리곤 위치 확인중 - 추가 ENTER 무시");
            return;
        }

        Log.d(TAG, "GEOFENCE ENTER - 폴리곤 위치 확인 시작");

        startPolygonCheck(context, POLYGON_REASON_ENTER);
    }

    /**
     * With stored status "O", EXIT never reports; it only stops a running ENTER check once no
     * polygon geofence is occupied. With any other status it starts an EXIT check, which replaces
     * whatever check is running.
     */
    private void handleGeofenceExit(Context context) {
        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        // Example: inside geofences A and B with an ENTER check running, leaving A leaves {B} and
        // the check goes on; leaving B then empties the set and stops it.
        if ("O".equals(user_info.work_status)) {
            if (is_polygon_check_running && POLYGON_REASON_ENTER.equals(polygon_reason)) {
                if (active_geofence_ids.isEmpty()) {
                    Log.d(TAG, "근태 OUT + 모든 Geofence 이탈 - ENTER 폴리곤 체크 종료");
                    stopPolygonCheck(context);
                } else {
                    Log.d(TAG, "근태 OUT + 다른 Geofence 내부 - ENTER 폴리곤 체크 유지");
                }

            } else {
                Log.d(TAG, "근태 OUT 상태 - GEOFENCE EXIT 출문 처리 없음");
            }
            return;
        }

        Log.d(TAG, "근태 IN + GEOFENCE EXIT - 실제 폴리곤 위치 재확인");

        startPolygonCheck(context, POLYGON_REASON_EXIT);
    }

    /**
     * Checks at startup that a stored IN status still matches where the device is. It is skipped
     * unless the status is "I", while the auth geofence is active, during the manual-out block,
     * and when a startup check is already running.
     */
    private void handleInitialStatusRecheck(Context context) {
        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        if (!"I".equals(user_info.work_status)) {
            Log.d(TAG, "앱 시작 근태가 IN이 아님 - 최초 폴리곤 재확인 생략");
            return;
        }

        if (AUTH_GEOFENCE_ACTIVE.equals(user_info.auth_geofence_active)) {
            Log.d(TAG, "DQR/BLE 인증 Geofence 활성 상태 - 최초 서버 폴리곤 재확인 생략");
            return;
        }

        if (isManualOutBlocked(context, user_info)) {
            Log.d(TAG, "직접출문 차단 상태 - 최초 폴리곤 재확인 생략");
            return;
        }

        if (is_polygon_check_running && POLYGON_REASON_INITIAL.equals(polygon_reason)) {
            Log.d(TAG, "이미 앱 시작 폴리곤 위치 확인중 - 중복 요청 무시");
            return;
        }

        Log.d(TAG, "앱 시작 근태 IN - 폴리곤 위치 확인 시작");

        startPolygonCheck(context, POLYGON_REASON_INITIAL);
    }

    /**
     * Alarm handler for the end of the manual-out block. If the alarm fires before the block ends,
     * it schedules again for the same end time; otherwise it starts a recheck polygon check. A
     * manual_out_time that cannot be parsed is cleared and saved, which ends the block.
     */
    private void handleManualOutRecheck(Context context) {
        UserInfo user_info = SharedPreferenceManager
                .getInstance(context)
                .getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        if (user_info.manual_out_time == null || user_info.manual_out_time.isEmpty()) {
            Log.d(TAG, "manual_out_time 없음 - 재확인 생략");
            return;
        }

        try {
            long manual_out_time = Long.parseLong(user_info.manual_out_time);
            long current_time = System.currentTimeMillis();

            // Example: manual_out_time 1,000,000 ms gives an end of 4,600,000; a call at 4,000,000
            // schedules again, and one at 4,600,000 or later starts the check.
            if (current_time < manual_out_time + MANUAL_OUT_BLOCK_TIME) {
                Log.d(TAG, "1시간 미경과 - 알람 재등록");
                scheduleManualOutRecheck(context, manual_out_time);
                return;
            }

            Log.d(TAG, "직접출문 1시간 경과 - 폴리곤 위치 확인 시작");
            startPolygonCheck(context, POLYGON_REASON_RECHECK);

        } catch (Exception e) {
            Log.e(TAG, "manual_out_time 파싱 실패 : " + e.getMessage());
            user_info.manual_out_time = null;

            SharedPreferenceManager
                    .getInstance(context)
                    .saveUserInfo(user_info);
        }
    }

    /**
     * True while now is before manual_out_time plus one hour, and a true result also schedules the
     * recheck alarm for that end, replacing any earlier one. Null or empty means not blocked. A
     * value that cannot be parsed is cleared, saved and treated as not blocked.
     */
    private boolean isManualOutBlocked(Context context, UserInfo user_info) {
        if (user_info.manual_out_time == null || user_info.manual_out_time.isEmpty()) {
            return false;
        }

        try {
            long manual_out_time = Long.parseLong(user_info.manual_out_time);
            long release_time = manual_out_time + MANUAL_OUT_BLOCK_TIME;
            long current_time = System.currentTimeMillis();

            // Example: manual_out_time 1,000,000 and now 4,000,000 give a release of 4,600,000
            // with 600,000 ms left, so the result is true.
            if (current_time < release_time) {
                Log.d(TAG, "직접출문 ENTER 차단 남은시간 : " + (release_time - current_time) + "ms");
                scheduleManualOutRecheck(context, manual_out_time);
                return true;
            }

            Log.d(TAG, "직접출문 1시간 차단 종료");
            return false;

        } catch (Exception e) {
            Log.e(TAG, "manual_out_time 확인 실패 : " + e.getMessage());

            user_info.manual_out_time = null;

            SharedPreferenceManager
                    .getInstance(context)
                    .saveUserInfo(user_info);

            return false;
        }
    }

    /**
     * Starts one GPS polygon check. It stops any earlier check, records the reason, registers a
     * not-exported receiver for the polygon result, then starts a CheckGPS for that action.
     * handlePolygonResult reads the reason later, so it is set before the GPS starts.
     */
    private void startPolygonCheck(Context context, String reason) {
        stopPolygonCheck(context);

        polygon_reason = reason;
        is_polygon_check_running = true;

        polygon_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiver_context, Intent receiver_intent) {
                if (receiver_intent == null) {
                    return;
                }

                if (!"GPS_CHECK_TYPE_POLYGON".equals(
                        receiver_intent.getAction()
                )) {
                    return;
                }

                // Results that arrive after stopPolygonCheck are dropped by this flag.
                if (!is_polygon_check_running) {
                    return;
                }

                String result = receiver_intent.getStringExtra(
                        "GPS_POLYGON_RESULT"
                );

                if (result == null) {
                    return;
                }

                Log.d(TAG, "================================");
                Log.d(TAG, "POLYGON RESULT");
                Log.d(TAG, "reason : " + polygon_reason);
                Log.d(TAG, "result : " + result);
                Log.d(TAG, "================================");

                // Handling continues in handlePolygonResult on the instance that started the
                // check, which the anonymous receiver holds.
                handlePolygonResult(receiver_context.getApplicationContext(), result);
            }
        };

        try {
            IntentFilter filter = new IntentFilter(
                    "GPS_CHECK_TYPE_POLYGON"
            );

            ContextCompat.registerReceiver(context.getApplicationContext(), polygon_receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            Log.e(TAG, "Polygon Receiver 등록 실패 : " + e.getMessage());
        }

        geofence_check_gps = new CheckGPS(
                context,
                "GPS_CHECK_TYPE_POLYGON"
        );

        geofence_check_gps.startGpsService();
    }

    /**
     * Turns a polygon result into an attendance change according to polygon_reason. Initial and
     * exit checks only report out, and only when outside with stored status "I". Enter and recheck
     * checks report in when inside with status "O", unless blocked or no geofence is occupied. A
     * recheck outside clears manual_out_time and either reports out or turns MDM off.
     * GPS_RESULT_FAILED changes nothing.
     */
    private void handlePolygonResult(Context context, String result) {
        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            stopPolygonCheck(context);
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            stopPolygonCheck(context);
            return;
        }

        if ("GPS_RESULT_FAILED".equals(result)) {
            Log.d(TAG, "GPS 또는 폴리곤 판정 실패 - MDM/근태 상태 변경 안함");
            stopPolygonCheck(context);
            return;
        }

        // Any result other than NOT_CONTROL_SITE means the device is inside a controlled polygon
        boolean isInside = !"NOT_CONTROL_SITE".equals(result);

        // Initial and exit reasons follow the same rule, and each stops the check before doing
        // anything else.
        if (POLYGON_REASON_INITIAL.equals(polygon_reason)) {
            if (isInside) {
                Log.d(TAG, "앱 시작 최초 확인 - 실제 폴리곤 내부 / IN 상태 유지");
                stopPolygonCheck(context);

            } else {
                Log.d(TAG, "앱 시작 최초 확인 - 실제 폴리곤 외부");
                stopPolygonCheck(context);

                // Status is read again after the stop so the decision uses the newest stored
                // value.
                UserInfo latest_user_info = SharedPreferenceManager
                        .getInstance(context)
                        .getUserInfo();

                if (latest_user_info == null) {
                    return;
                }

                if ("I".equals(latest_user_info.work_status)) {
                    Log.d(TAG, "앱 시작 폴리곤 외부 + 근태 IN -> gps/O 전송");

                    reportInout(
                            context,
                            POS_INTERNAL,
                            METHOD_GPS,
                            "O"
                    );

                } else {
                    Log.d(TAG, "앱 시작 폴리곤 외부 + 이미 OUT -> REPORT_INOUT 생략");
                }
            }
            return;
        }

        if (POLYGON_REASON_EXIT.equals(polygon_reason)) {
            if (isInside) {
                Log.d(TAG, "GEOFENCE EXIT 발생했지만 실제 폴리곤 내부 - 출문 처리 안함");
                stopPolygonCheck(context);

            } else {
                Log.d(TAG, "GEOFENCE EXIT + 실제 폴리곤 외부 확인");
                stopPolygonCheck(context);

                UserInfo latest_user_info = SharedPreferenceManager
                        .getInstance(context)
                        .getUserInfo();

                if (latest_user_info == null) {
                    return;
                }

                if ("I".equals(latest_user_info.work_status)) {
                    Log.d(TAG, "폴리곤 외부 + 근태 IN -> gps/O 전송");

                    reportInout(
                            context,
                            POS_INTERNAL,
                            METHOD_GPS,
                            "O"
                    );

                } else {
                    Log.d(TAG, "폴리곤 외부 + 이미 OUT -> REPORT_INOUT 생략");
                }
            }
            return;
        }

        // From here the reason is enter or recheck.
        if (isInside) {
            Log.d(TAG, "폴리곤 내부 확인");

            // Guard for an ENTER check whose geofences have all been left since it began: no in
            // report then.
            if (POLYGON_REASON_ENTER.equals(polygon_reason) && active_geofence_ids.isEmpty()) {
                Log.d(TAG, "모든 Geofence 이탈 상태 - 폴리곤 ENTER 처리 취소");
                stopPolygonCheck(context);
                return;
            }

            if (isManualOutBlocked(context, user_info)) {
                Log.d(TAG, "직접출문 차단 상태 - 폴리곤 내부 처리 취소");
                stopPolygonCheck(context);
                return;
            }

            // The check stops before reporting, so a further result cannot send a second report.
            stopPolygonCheck(context);

            UserInfo latest_user_info = SharedPreferenceManager
                    .getInstance(context)
                    .getUserInfo();

            if (latest_user_info == null) {
                return;
            }

            // Only an out user is reported in; success then sets MDM on and clears manual_out_time
            // in handleReportInout.
            if ("O".equals(latest_user_info.work_status)) {
                Log.d(TAG, "폴리곤 내부 + 근태 OUT -> gps/I 전송");

                reportInout(
                        context,
                        POS_INTERNAL,
                        METHOD_GPS,
                        "I"
                );

            } else {
                Log.d(TAG, "폴리곤 내부 + 이미 IN -> REPORT_INOUT 생략");
            }

        } else {
            if (POLYGON_REASON_RECHECK.equals(polygon_reason)) {
                Log.d(TAG, "1시간 재확인 결과 - 폴리곤 외부");
                stopPolygonCheck(context);

                // Clearing manual_out_time ends the block, so later ENTER events are handled
                // again. The object saved is the one read at the start of this method.
                user_info.manual_out_time = null;

                SharedPreferenceManager
                        .getInstance(context)
                        .saveUserInfo(user_info);

                UserInfo latest_user_info = SharedPreferenceManager
                        .getInstance(context)
                        .getUserInfo();

                if (latest_user_info == null) {
                    return;
                }

                if ("I".equals(latest_user_info.work_status)) {
                    Log.d(TAG, "1시간 재확인 외부 + 근태 IN -> gps/O 전송");

                    reportInout(
                            context,
                            POS_INTERNAL,
                            METHOD_GPS,
                            "O"
                    );

                } else {
                    // Already out after a manual out, so nothing is reported; only MDM is turned
                    // off through setMdmStatus.
                    Log.d(TAG, "1시간 재확인 외부 + 이미 OUT -> MDM OFF");
                    setMdmStatus(context, UserInfo.STATE_MDM_OFF);
                }

            } else {
                // An ENTER check that finds the device outside keeps running: the receiver and
                // CheckGPS stay in place, so a later result can still report in.
                Log.d(TAG, "GEOFENCE ENTER 상태지만 아직 폴리곤 외부 - 위치 확인 계속");
            }
        }
    }

    /**
     * Ends the current polygon check: stops GPS, unregisters the receiver, and clears the reason
     * and running flag. Unlike resetPolygonCheck it keeps active_geofence_ids. With nothing
     * running it only clears the fields.
     */
    private void stopPolygonCheck(Context context) {
        if (geofence_check_gps != null) {
            try {
                geofence_check_gps.stopGpsService();
            } catch (Exception e) {
                Log.e(TAG, "CheckGPS 종료 실패 : " + e.getMessage());
            }

            geofence_check_gps = null;
        }

        if (polygon_receiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(polygon_receiver);
            } catch (Exception ignored) {
            }

            polygon_receiver = null;
        }

        polygon_reason = null;
        is_polygon_check_running = false;
    }

    /**
     * Sets the stored app_status and drives ControlStatusService with it. The service starts even
     * when the value is unchanged, so the control is applied again, but the server is updated only
     * on a real change. A released state is never overwritten.
     */
    private void setMdmStatus(Context context, String app_status) {
        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        boolean is_same_status = app_status.equals(user_info.app_status);

        if (!is_same_status) {
            Log.d(TAG, "MDM 상태 변경 : " + user_info.app_status + " -> " + app_status);

            user_info.app_status = app_status;

            SharedPreferenceManager
                    .getInstance(context)
                    .saveUserInfo(user_info);

        } else {
            Log.d(TAG, "MDM 상태 동일 - 실제 제어 재적용 : " + app_status);
        }

        // Only ON and OFF start the service; any other value only updates storage.
        Intent intent = new Intent(context, ControlStatusService.class);

        if (UserInfo.STATE_MDM_ON.equals(app_status)) {
            intent.putExtra(ControlStatusService.APP_STATUS, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // ON uses startForegroundService on Android O and later, where background starts
                // of ordinary services are limited; OFF uses startService.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

        } else if (UserInfo.STATE_MDM_OFF.equals(app_status)) {
            intent.putExtra(ControlStatusService.APP_STATUS, false);

            context.startService(intent);
        }

        if (!is_same_status) {
            updateStatus(context);
        }
    }

    /**
     * Starts ControlStatusService for ON or OFF without touching storage; handleReportInout calls
     * it after it has already saved the new status.
     */
    private void applyMdmControl(Context context, String app_status) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ControlStatusService.class);

        if (UserInfo.STATE_MDM_ON.equals(app_status)) {
            intent.putExtra(ControlStatusService.APP_STATUS, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            Log.d(TAG, "실제 MDM ON 적용");

        } else if (UserInfo.STATE_MDM_OFF.equals(app_status)) {
            intent.putExtra(ControlStatusService.APP_STATUS, false);

            context.startService(intent);

            Log.d(TAG, "실제 MDM OFF 적용");
        }
    }

    /**
     * Sends the device number and the stored app_status to the server without waiting for data,
     * and sendResult only logs the outcome. The request keys and path come from
     * JniManager.getData.
     */
    private void updateStatus(Context context) {
        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        HashMap<String, String> hash = new HashMap<>();
        hash.put(JniManager.getInstance().getData("DEVICE_NO"), user_info.device_no);
        hash.put(JniManager.getInstance().getData("APP_STATUS"), user_info.app_status);

        ApiManager.getInstance().callApiNoResult(
                ApiManager.getInstance().getServerSite() +
                        JniManager.getInstance().getData("UPDATE_STATUS"),
                "UPDATE_STATUS",
                this,
                hash
        );
    }

    /**
     * Sends one REPORT_INOUT request and keeps its fields on this instance for handleReportInout.
     * A call made while another is in flight is dropped, not queued. The event time is fixed here,
     * so a pending copy keeps the time of the event.
     */
    private void reportInout(Context context, String pos, String method, String status) {
        if (is_report_inout_sending) {
            Log.d(TAG, "REPORT_INOUT 이미 처리중");
            return;
        }

        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        // The flag is set before the call; each path through handleReportInout ends in
        // clearCurrentReport, which resets it.
        is_report_inout_sending = true;

        current_report_pos = pos;
        current_report_method = method;
        current_report_status = status;
        current_report_event_time = getCurrentInoutDate();

        HashMap<String, String> hash = new HashMap<>();
        hash.put(JniManager.getInstance().getData("USER_NO"), user_info.user_no);
        hash.put(JniManager.getInstance().getData("POS"), current_report_pos);
        hash.put(JniManager.getInstance().getData("METHOD"), current_report_method);
        hash.put(JniManager.getInstance().getData("STATUS"), current_report_status);

        Log.d(TAG, "================================");
        Log.d(TAG, "REPORT_INOUT");
        Log.d(TAG, "pos : " + current_report_pos);
        Log.d(TAG, "method : " + current_report_method);
        Log.d(TAG, "status : " + current_report_status);
        Log.d(TAG, "event_time : " + current_report_event_time);
        Log.d(TAG, "================================");

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() +
                        JniManager.getInstance().getData("REPORT_INOUT"),
                "REPORT_INOUT",
                this,
                hash
        );
    }

    /**
     * Asks the server for the status of the stored device number; handleGetStatus handles the
     * answer. Nothing is sent without a device number.
     */
    private void getStatus(Context context) {
        UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (user_info == null) {
            return;
        }

        if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
            return;
        }

        if (user_info.device_no == null || user_info.device_no.isEmpty()) {
            return;
        }

        HashMap<String, String> hash = new HashMap<>();
        hash.put(JniManager.getInstance().getData("DEVICE_NO"), user_info.device_no);

        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() +
                        JniManager.getInstance().getData("GET_STATUS"),
                "GET_STATUS",
                this,
                hash
        );
    }

    /**
     * API callback for requests that passed this instance as the listener. It routes by tag and
     * ignores unknown tags; SUCCESS comes from ApiListener.
     */
    @Override
    public void sendResult(String tag, int result_code, Object... data) {
        switch (tag) {
            case "UPDATE_STATUS":
                if (result_code == SUCCESS) {
                    Log.d(TAG, "UPDATE_STATUS 성공");
                } else {
                    Log.d(TAG, "UPDATE_STATUS 실패");
                }
                break;

            case "REPORT_INOUT":
                handleReportInout(result_code, data);
                break;

            case "GET_STATUS":
                handleGetStatus(result_code, data);
                break;
        }
    }

    /**
     * Applies a REPORT_INOUT answer. A transport failure, a non-zero error_code or an unreadable
     * body each queue the report in LogDatabase as pending, with the original event time. On
     * error_code 0 a gps report updates the stored status, applies MDM control, pushes the status
     * to the server and broadcasts the result.
     */
    private void handleReportInout(int result_code, Object... data) {
        if (context == null) {
            clearCurrentReport();
            return;
        }

        if (result_code == SUCCESS) {
            try {
                String json_string = String.valueOf(data[0]);
                JSONObject json_object = new JSONObject(json_string);

                int error_code = json_object.getInt("error_code");

                if (error_code != 0) {
                    Log.d(TAG, "REPORT_INOUT 서버 실패 error_code : " + error_code);

                    LogDatabase.getInstance().insertPendingInout(
                            context,
                            current_report_pos,
                            current_report_method,
                            current_report_status,
                            current_report_event_time
                    );

                    clearCurrentReport();
                    return;
                }

                // The fields are copied because clearCurrentReport wipes them before the result
                // broadcast.
                String save_pos = current_report_pos;
                String save_status = current_report_status;
                String save_method = current_report_method;
                String save_event_time = current_report_event_time;

                UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

                if (user_info == null) {
                    clearCurrentReport();
                    return;
                }

                Log.d(TAG, "================================");
                Log.d(TAG, "REPORT_INOUT 성공 error_code : 0");
                Log.d(TAG, "method : " + save_method);
                Log.d(TAG, "status : " + save_status);
                Log.d(TAG, "================================");

                if (METHOD_GPS.equals(save_method)) {
                    if ("I".equals(save_status)) {
                        user_info.work_status = "I";
                        user_info.app_status = UserInfo.STATE_MDM_ON;
                        user_info.work_pos = save_pos;
                        // An in report ends any manual-out block.
                        user_info.manual_out_time = null;

                    } else if ("O".equals(save_status)) {
                        user_info.work_status = "O";
                        user_info.app_status = UserInfo.STATE_MDM_OFF;
                        user_info.work_pos = null;
                    }

                    SharedPreferenceManager
                            .getInstance(context)
                            .saveUserInfo(user_info);

                    Log.d(TAG, "================================");
                    Log.d(TAG, "로컬 상태 선처리 완료");
                    Log.d(TAG, "work_status : " + user_info.work_status);
                    Log.d(TAG, "app_status : " + user_info.app_status);
                    Log.d(TAG, "================================");

                    // Control is applied directly because storage is already written, and
                    // setMdmStatus would skip the server update now that the values match.
                    applyMdmControl(context, user_info.app_status);

                    updateStatus(context);

                    // An in report cancels the pending manual-out recheck; an out report tears
                    // down the auth geofence and its stored center.
                    if ("I".equals(save_status)) {
                        cancelManualOutRecheck(context);
                    }

                    if ("O".equals(save_status)) {
                        removeAuthGeofence(context);
                    }
                }

                clearCurrentReport();

                // The broadcast goes out after the report state is cleared, so a report started in
                // response to it is not dropped by the in-flight flag.
                if (METHOD_GPS.equals(save_method)) {
                    sendGeofenceInoutResult(context, save_status, save_event_time);
                }

            } catch (Exception e) {
                Log.e(TAG, "REPORT_INOUT 응답 처리 실패 : " + e.getMessage());

                // The current_report fields are still set here because clearCurrentReport runs
                // after the insert.
                LogDatabase.getInstance().insertPendingInout(
                        context,
                        current_report_pos,
                        current_report_method,
                        current_report_status,
                        current_report_event_time
                );

                clearCurrentReport();
            }

        } else {
            Log.d(TAG, "REPORT_INOUT 통신 실패 - MDM/근태 상태 변경 안함");

            LogDatabase.getInstance().insertPendingInout(
                    context,
                    current_report_pos,
                    current_report_method,
                    current_report_status,
                    current_report_event_time
            );

            clearCurrentReport();
        }
    }

    /**
     * Takes the server's inout as the stored work_status. If the stored app_status differs from
     * the server's status, the local value is pushed back with updateStatus rather than adopted. A
     * missing key throws JSONException, which is only logged.
     */
    private void handleGetStatus(int result_code, Object... data) {
        if (context == null) {
            return;
        }

        if (result_code != SUCCESS) {
            Log.d(TAG, "GET_STATUS 실패");
            return;
        }

        try {
            String json_string = String.valueOf(data[0]);
            JSONObject json_object = new JSONObject(json_string);

            String server_status = json_object.getString("status");
            String server_inout = json_object.getString("inout");

            UserInfo user_info = SharedPreferenceManager.getInstance(context).getUserInfo();

            if (user_info == null) {
                return;
            }

            if (UserInfo.STATE_MDM_RELEASE.equals(user_info.app_status)) {
                return;
            }

            Log.d(TAG, "================================");
            Log.d(TAG, "GET_STATUS");
            Log.d(TAG, "server_status : " + server_status);
            Log.d(TAG, "local_status : " + user_info.app_status);
            Log.d(TAG, "server_inout : " + server_inout);
            Log.d(TAG, "local_inout : " + user_info.work_status);
            Log.d(TAG, "================================");

            user_info.work_status = server_inout;

            SharedPreferenceManager
                    .getInstance(context)
                    .saveUserInfo(user_info);

            if (user_info.app_status != null && !user_info.app_status.equals(server_status)) {
                updateStatus(context);
            }

        } catch (Exception e) {
            Log.e(TAG, "GET_STATUS 파싱 실패 : " + e.getMessage());
        }
    }

    /**
     * Broadcasts the final gps report result; setPackage limits delivery to receivers in this app.
     */
    private void sendGeofenceInoutResult(Context context, String status, String event_time) {
        if (context == null || status == null) {
            return;
        }

        Intent intent = new Intent(ACTION_GEOFENCE_INOUT_RESULT);
        intent.setPackage(context.getPackageName());

        intent.putExtra(EXTRA_GEOFENCE_STATUS, status);
        intent.putExtra(EXTRA_GEOFENCE_EVENT_TIME, event_time);

        context.sendBroadcast(intent);

        Log.d(TAG, "================================");
        Log.d(TAG, "GEOFENCE 결과 전달");
        Log.d(TAG, "status : " + status);
        Log.d(TAG, "event_time : " + event_time);
        Log.d(TAG, "================================");
    }

    /**
     * Resets the in-flight report and its guard so reportInout accepts the next request.
     */
    private void clearCurrentReport() {
        current_report_pos = null;
        current_report_method = null;
        current_report_status = null;
        current_report_event_time = null;
        is_report_inout_sending = false;
    }

    /**
     * Formats now as year-month-day and 24-hour time in the default time zone, with a new
     * formatter on each call so no instance is shared.
     */
    private String getCurrentInoutDate() {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
        );

        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Sets an exact wakeup alarm for one hour after manual_out_time. The component, action and
     * request code are the same on every call, so a new schedule replaces the earlier one.
     */
    public static void scheduleManualOutRecheck(Context context, long manual_out_time) {
        if (context == null) {
            return;
        }

        long trigger_at = manual_out_time + MANUAL_OUT_BLOCK_TIME;
        long current_time = System.currentTimeMillis();

        // Example: manual_out_time 1,000,000 gives 4,600,000; if now is 5,000,000 the trigger
        // becomes 5,000,000 and the alarm fires at once.
        if (trigger_at < current_time) {
            trigger_at = current_time;
        }

        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarm_manager == null) {
            return;
        }

        Intent intent = new Intent(context, GeofenceReceiver.class);
        intent.setAction(ACTION_MANUAL_OUT_RECHECK);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pending_intent = PendingIntent.getBroadcast(
                context,
                REQUEST_MANUAL_OUT_RECHECK,
                intent,
                flags
        );

        // setExactAndAllowWhileIdle lets the alarm fire in Doze on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarm_manager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    trigger_at,
                    pending_intent
            );
        } else {
            alarm_manager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    trigger_at,
                    pending_intent
            );
        }

        Log.d(TAG, "직접출문 1시간 재확인 예약 : " + trigger_at);
    }

    /**
     * Rebuilds the PendingIntent with the same component, action and request code as
     * scheduleManualOutRecheck so the system matches it, then cancels both the alarm and the
     * PendingIntent. If none existed, getBroadcast creates one just for this cancel.
     */
    public static void cancelManualOutRecheck(Context context) {
        if (context == null) {
            return;
        }

        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarm_manager == null) {
            return;
        }

        Intent intent = new Intent(context, GeofenceReceiver.class);
        intent.setAction(ACTION_MANUAL_OUT_RECHECK);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pending_intent = PendingIntent.getBroadcast(
                context,
                REQUEST_MANUAL_OUT_RECHECK,
                intent,
                flags
        );

        alarm_manager.cancel(pending_intent);
        pending_intent.cancel();

        Log.d(TAG, "직접출문 1시간 재확인 예약 취소");
    }
}
