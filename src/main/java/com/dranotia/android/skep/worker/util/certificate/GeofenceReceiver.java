package com.dranotia.android.skep.worker.util.certificate;

import android.Manifest;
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

import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.network.ApiListener;
import com.dranotia.android.skep.worker.util.network.ApiManager;
import com.dranotia.android.skep.worker.util.network.LogDatabase;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 안드로이드 기본 Geofencing 기능을 사용하여 사업장 입출문을 처리하는 Receiver
 *
 * 사업장 입출문 처리 방식
 * --------------------------------
 * - Geofence는 지오펜스 안에 있는지 감지하는 용도로 사용
 * - 지오펜스 트리거 후 실제 폴리곤 판정은 CheckGPS(GPS_CHECK_TYPE_POLYGON)로 수행
 * - 폴리곤 판정 결과에 따라 실제 입출문 여부 결정
 * <p>
 * 폴리곤 콜백 처리 기준
 * --------------------------------
 * - register : 서버 Geofence 등록 직후 폴리곤 확인, 출근 처리 경로
 * - initial : 앱 시작 IN 상태 확인, 퇴근 처리 경로
 * - enter : Geofence ENTER 후 폴리곤 확인, 출근 처리 경로
 * - exit : Geofence EXIT 후 폴리곤 확인, 퇴근 처리 경로
 * <p>
 * 위치 서비스 ON/OFF 처리 기준
 * --------------------------------
 * - 위치 서비스 OFF 시 진행 중인 GPS 판정 중단
 * - 위치 서비스 재활성화 시 서버 Geofence 재등록 후 현재 위치 다시 확인
 * <p>
 * DQR/BLE 인증 Geofence 기준
 * --------------------------------
 * - DQR / BLE 입문 처리 후 현재 위치 기준으로 인증 Geofence 등록
 * - 인증 Geofence EXIT 시 현재 위치를 다시 확인하여 기준점과의 실제 거리 계산
 * - 100m 이상이면 gps/O 전송
 * - 100m 미만이면 기존 기준점으로 인증 Geofence 재등록
 * <p>
 * MDM 적용 기준
 * --------------------------------
 * - gps/I 성공 : 근태 IN, app_status "0", MDM ON 적용
 * - gps/O 성공 : 근태 OUT, app_status "1", MDM OFF 적용
 * - app_status "2" : MDM RELEASE 상태, 지오펜스 처리 안함
 */
public class GeofenceReceiver extends BroadcastReceiver implements ApiListener {

    /**
     * All cross-broadcast state below is static because each broadcast delivered to this class
     * gets a fresh instance. That state lives only as long as the process.
     */
    private static final String TAG = "worker_geofence";
    private static final String TAG_REGISTER = "worker_geofence_register";
    private static final String TAG_AUTH = "worker_auth_geofence";

    // 폴리곤 체크 시작 사유
    // register : 서버 Geofence 등록 직후 확인
    // initial : 앱 시작 시 IN 상태 확인
    // enter : Geofence ENTER 트리거 후 확인
    // exit : Geofence EXIT 트리거 후 확인
    private static final String POLYGON_REASON_REGISTER = "register";
    /**
     * Also set by the location re-enable recheck. An app-start request that arrives while that
     * check runs is treated as a duplicate and ignored.
     */
    private static final String POLYGON_REASON_INITIAL = "initial";
    private static final String POLYGON_REASON_ENTER = "enter";
    private static final String POLYGON_REASON_EXIT = "exit";

    // 현재 내부에 있는 분할 원형 Geofence ID 목록
    // 사업장 하나를 여러 원형 Geofence 로 분할 등록하므로 각 Geofence ID 로 진입/이탈 상태를 구분
    private static final HashSet<String> active_geofence_ids = new HashSet<>();

    // 서버 Geofence 최대 등록 개수
    private static final int MAX_GEOFENCE_COUNT = 20;

    // 인증 Geofence PendingIntent 요청 코드
    private static final int REQUEST_AUTH_GEOFENCE = 3001;

    // 인증 Geofence 이벤트 브로드캐스트 액션
    private static final String ACTION_AUTH_GEOFENCE = "com.dranotia.android.skep.worker.action.AUTH_GEOFENCE";

    // 인증 Geofence 재판정 결과 브로드캐스트 액션
    // CheckGPS(GPS_CHECK_TYPE_MY_LOCATION)에서 획득한 현재 위치를
    // GeofenceReceiver 내부에서 받기 위해 사용
    private static final String ACTION_AUTH_LOCATION_RESULT = "com.dranotia.android.skep.worker.action.AUTH_LOCATION_RESULT";

    // 위치 서비스 재활성화 재판정 브로드캐스트 액션
    private static final String ACTION_LOCATION_ENABLED_RECHECK = "com.dranotia.android.skep.worker.action.LOCATION_ENABLED_RECHECK";

    // 앱 시작 IN 상태 초기 확인
    public static final String ACTION_INITIAL_STATUS_RECHECK = "com.dranotia.android.skep.worker.action.INITIAL_STATUS_RECHECK";

    // Geofence 등록 완료 상태 재판정
    public static final String ACTION_REGISTER_STATUS_RECHECK = "com.dranotia.android.skep.worker.action.REGISTER_STATUS_RECHECK";

    // Geofence 입출문 처리 결과 브로드캐스트 액션
    public static final String ACTION_GEOFENCE_INOUT_RESULT = "com.dranotia.android.skep.worker.action.GEOFENCE_INOUT_RESULT";

    // 입출문 처리 결과 intent extra 키
    public static final String EXTRA_GEOFENCE_STATUS = "geofence_status";
    public static final String EXTRA_GEOFENCE_EVENT_TIME = "geofence_event_time";

    // 인증 Geofence 반경 (m)
    private static final float AUTH_GEOFENCE_RADIUS = 100.0f;

    // 인증 Geofence 대상 method
    private static final String AUTH_METHOD_DQR = "dqr";
    private static final String AUTH_METHOD_BLE = "ble";

    // 인증 Geofence 요청 ID
    private static final String AUTH_GEOFENCE_REQUEST_ID = "AUTH_500M";

    // 인증 Geofence 현재 위치 확인 사유
    private static final String AUTH_LOCATION_REASON_REGISTER = "register";
    /**
     * Also used by the location re-enable recheck, which measures the current fix against the
     * stored reference point in the same way as a real EXIT.
     */
    private static final String AUTH_LOCATION_REASON_EXIT = "exit";

    // 인증 Geofence 현재 위치 판정 intent extra 키
    private static final String EXTRA_AUTH_CURRENT_LATITUDE = "auth_current_latitude";
    private static final String EXTRA_AUTH_CURRENT_LONGITUDE = "auth_current_longitude";

    // 폴리곤 위치 확인 중 여부
    private static boolean is_polygon_check_running = false;

    // REPORT_INOUT 중복 전송 방지
    private static boolean is_report_inout_sending = false;

    // 폴리곤 확인 시작 사유 (register / initial / enter / exit)
    private static String polygon_reason = null;

    // 인증 위치 확인 사유 (register: DQR/BLE 인증 Geofence 등록 중, exit: AUTH_500M EXIT 이후)
    private static String auth_location_reason = null;

    // 인증 method (dqr/ble)
    private static String auth_location_method = null;

    // 폴리곤 판정 CheckGPS
    private static CheckGPS geofence_check_gps = null;

    // 폴리곤 결과 수신 Receiver
    private static BroadcastReceiver polygon_receiver = null;

    // 인증 Geofence 현재 위치 수신 Receiver
    private static BroadcastReceiver auth_location_receiver = null;

    // 인증 Geofence 현재 위치 확인 CheckGPS
    private static CheckGPS auth_location_check_gps = null;

    // REPORT_INOUT 전송 값
    private static final String POS_INTERNAL = "0";
    private static final String METHOD_GPS = "gps";

    /**
     * These fields belong to the instance passed to ApiManager as listener, while
     * is_report_inout_sending is static and shared by all instances.
     */
    private Context context;
    private String currentReportPos;
    private String currentReportMethod;
    private String currentReportStatus;
    private String currentReportEventTime;


    /**
     * 위치 서비스가 OFF 상태가 되었을 때 진행 중인 위치 기반 처리 중단
     * 폴리곤 체크, 인증 위치 확인, 활성 Geofence 목록 정리만 수행
     */
    public static void handleLocationDisabled(Context context) {

        if (context == null) return;

        // The receivers are registered on the application context, and unregisterReceiver must be
        // called on that same context.
        context = context.getApplicationContext();

        // Registered geofences and stored auth state are left alone; only in-process checks and
        // the inside set are cleared.
        Log.d(TAG, "================================");
        Log.d(TAG, "위치 서비스 OFF");
        Log.d(TAG, "진행 중 GPS 확인 중단");
        Log.d(TAG, "================================");

        // 진행 중인 폴리곤 체크 CheckGPS, Receiver 중단
        resetPolygonCheck(context);

        // 인증 현재 위치 재판정 중지
        stopAuthLocationCheck(context);

        // 활성 Geofence 목록 초기화
        active_geofence_ids.clear();
    }


    /**
     * 위치 서비스 ON으로 전환되었을 때 Geofence 상태 재확인
     *
     * 처리 순서
     * 1. 서버 Geofence 다시 등록
     * 2. GeofenceReceiver에 LOCATION_ENABLED_RECHECK 액션 전송
     * 3. 수신부에서 인증 Geofence 우선 재판정 처리
     * 4. 인증 Geofence 비활성 시 일반 폴리곤 재판정 처리
     */
    public static void handleLocationEnabled(Context context) {

        if (context == null) return;

        context = context.getApplicationContext();

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태 (app_status "2") 는 재판정 생략
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        Log.d(TAG, "================================");
        Log.d(TAG, "위치 서비스 ON");
        Log.d(TAG, "Geofence 재등록 및 현재 위치 재확인");
        Log.d(TAG, "================================");

        // 서버 Geofence 재등록
        registerServerGeofences(context);

        // 현재 위치 재확인 요청
        Intent intent = new Intent(context, GeofenceReceiver.class);
        // handleLocationEnabledRecheck is an instance method, so this static entry reaches it
        // through an explicit broadcast. Its recheck acts only when work status is IN, while the
        // re-registration's own recheck acts only when it is OUT.
        intent.setAction(ACTION_LOCATION_ENABLED_RECHECK);
        context.sendBroadcast(intent);
    }


    /**
     * 저장된 서버 GEOFENCE 배열 기준으로 지오펜스 등록
     * 원형 Geofence 20개 제한
     */
    private static void registerServerGeofences(Context context) {

        if (context == null) return;

        Context appContext = context.getApplicationContext();

        // addGeofences needs fine location. Without it, the existing server geofences are also
        // left as they are, since the removal is skipped too.
        if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG_REGISTER, "ACCESS_FINE_LOCATION 권한 없음");
            return;
        }

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(appContext);
        // This PendingIntent has no action and uses request code 0, so removeGeofences with it
        // drops only the server circles. The auth geofence uses a different action and request
        // code, so it survives.
        PendingIntent geofencePendingIntent = getServerGeofencePendingIntent(appContext);

        // 서버 Geofence 재등록 전 기존 폴리곤 체크와 활성 Geofence 상태 초기화
        resetPolygonCheck(appContext);

        // 사업장 JSON 문자열 목록 (no, name, status, coords)
        ArrayList<String> arrGeofence = SharedPreferenceManager.getInstance(appContext).getArray(SharedPreferenceManager.ARRAY_GEOFENCE);

        // 기존 서버용 Geofence 전부 삭제 후 새로 생성
        geofencingClient.removeGeofences(geofencePendingIntent).addOnCompleteListener(task -> {

            // This runs whether or not the removal succeeded. With an empty stored list the old
            // circles are gone and nothing new is added.
            if (arrGeofence == null || arrGeofence.isEmpty()) {

                Log.d(TAG_REGISTER, "저장된 서버 Geofence 없음");
                return;
            }

            createAndRegisterServerGeofences(appContext, geofencingClient, geofencePendingIntent, arrGeofence);
        });
    }


    /**
     * 서버에서 내려온 Geofence JSON 을 Android Geofence 객체로 변환 후 등록
     */
    private static void createAndRegisterServerGeofences(Context context, GeofencingClient geofencingClient, PendingIntent pendingIntent, ArrayList<String> arrGeofence) {

        ArrayList<Geofence> geofenceList = new ArrayList<>();
        GeofenceAreaManager geofenceAreaManager = new GeofenceAreaManager();

        for (int i=0; i<arrGeofence.size(); i++) {

            // 전체 Geofence 최대 20개 제한
            if (geofenceList.size() >= MAX_GEOFENCE_COUNT) {

                Log.d(TAG_REGISTER, "Geofence 최대 개수 도달 : " + MAX_GEOFENCE_COUNT);
                break;
            }

            try {

                // Each entry is a JSON string. A missing "no" falls back to the list index, a
                // missing status counts as active "1", and a parse failure skips only this entry.
                JSONObject objGeofence = new JSONObject(arrGeofence.get(i));

                // 사업장 번호
                String geofenceNo = objGeofence.optString("no", String.valueOf(i));

                // 사업장 이름
                String geofenceName = objGeofence.optString("name", "");

                // 사용 여부
                String geofenceStatus = objGeofence.optString("status", "1");

                // [[위도, 경도], [위도, 경도], ...]
                JSONArray arrCoords = objGeofence.optJSONArray("coords");

                Log.d(TAG_REGISTER, "사업장 : " + geofenceName + " / no : " + geofenceNo + " / status : " + geofenceStatus);

                // status 가 "1" 이 아니면 등록 안함
                boolean isActiveGeofence = "1".equals(geofenceStatus);

                if (!isActiveGeofence) {

                    Log.d(TAG_REGISTER, "비활성 Geofence 제외 : " + geofenceName);
                    continue;
                }

                // 폴리곤은 최소 3개 좌표 필요
                if (arrCoords == null || arrCoords.length() < 3) {

                    Log.d(TAG_REGISTER, "Polygon 좌표 부족 : " + geofenceName);
                    continue;
                }

                // Passes in the remaining budget: for example, with 14 circles already collected,
                // at most 6 are asked for.
                ArrayList<GeofenceAreaManager.CircleRegion> circleList = geofenceAreaManager.createCircleRegions(geofenceNo, arrCoords, MAX_GEOFENCE_COUNT - geofenceList.size());

                if (circleList == null || circleList.isEmpty()) {

                    Log.d(TAG_REGISTER, "Circle Geofence 생성 실패 : " + geofenceName);
                    continue;
                }

                for (int j=0; j<circleList.size(); j++) {

                    // This guards the total of 20 even if the returned list is longer than the
                    // remaining budget.
                    if (geofenceList.size() >= MAX_GEOFENCE_COUNT) {

                        // 전체 Geofence 개수 초과 방지
                        break;
                    }

                    GeofenceAreaManager.CircleRegion circleRegion = circleList.get(j);

                    Log.d(TAG_REGISTER, "생성 : " + circleRegion.request_id + " / " + circleRegion.latitude + ", " + circleRegion.longitude + " / " + circleRegion.radius + "m");

                    // Geofence 객체 생성
                    Geofence geofence = new Geofence.Builder()
                            .setRequestId(circleRegion.request_id)  // setRequestId : request id 중복 불가
                            .setCircularRegion(circleRegion.latitude, circleRegion.longitude, circleRegion.radius)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build();

                    geofenceList.add(geofence);
                }

            } catch (Exception e) {

                // Circles already added for earlier entries are kept, and the loop goes on with
                // the next entry.
                Log.e(TAG_REGISTER, "서버 Geofence 파싱 실패", e);
            }
        }

        Log.d(TAG_REGISTER, "최종 등록 Geofence 개수 : " + geofenceList.size());

        if (geofenceList.isEmpty()) {

            Log.d(TAG_REGISTER, "등록할 Geofence 없음");
            return;
        }

        // Checked again because this runs inside the asynchronous removal callback, and the
        // permission may have been revoked since the first check.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG_REGISTER, "ACCESS_FINE_LOCATION 권한 없음");
            return;
        }

        // INITIAL_TRIGGER_ENTER : 등록 시 이미 내부에 있으면 즉시 ENTER 발생
        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofenceList)
                .build();

        // Geofence 등록
        geofencingClient.addGeofences(geofencingRequest, pendingIntent).addOnSuccessListener(aVoid -> {

            // ACTION_REGISTER_STATUS_RECHECK is sent only after a successful add; if the add
            // fails, no polygon check starts.
            Log.d(TAG_REGISTER, "Geofence 재등록 성공 : " + geofenceList.size() + "개");

            // 등록 직후 현재 위치 기준 폴리곤 판정은 GeofenceReceiver 에서 수행
            Intent intent = new Intent(context, GeofenceReceiver.class);
            intent.setAction(ACTION_REGISTER_STATUS_RECHECK);
            context.sendBroadcast(intent);
        }).addOnFailureListener(e -> Log.e(TAG_REGISTER, "Geofence 재등록 실패", e));
    }

    // 서버 Geofence 전용 PendingIntent 생성
    // Action 없이 생성하여 onReceive 에서 일반 Geofence 이벤트로 처리
    private static PendingIntent getServerGeofencePendingIntent(Context context) {

        Intent intent = new Intent(context, GeofenceReceiver.class);

        int pendingIntentFlag;
        // From Android 12 a mutability flag is required. Mutable lets location services add the
        // event extras that GeofencingEvent.fromIntent reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // FLAG_MUTABLE 필수
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {

            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // FLAG_UPDATE_CURRENT returns the same PendingIntent for an equal intent, so the one built
        // for removeGeofences matches the one passed to addGeofences.
        return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag);
    }


    /**
     * DQR/BLE 입문 처리 후 현재 위치 기준 100m 인증 Geofence 등록
     *
     * 동작 방식
     * 1. 기존 서버 Geofence 등록 해제가 아님
     * 2. 인증 Geofence 만 기존 서버 Geofence에 추가됨
     * 3. 인증 Geofence EXIT 이후 경로에서만 현재 위치 재판정 시작
     * 4. 실제 거리로 퇴근 판정 또는 인증 Geofence 재등록만 수행
     *
     * 사용 조건
     * - method = "dqr" 또는 "ble"
     * - 근태 IN 상태
     */
    public static void startAuthGeofence(Context context, String method) {

        if (context == null) return;

        context = context.getApplicationContext();

        // Case and surrounding spaces are normalised, so " BLE " becomes "ble". A null method
        // becomes an empty string and is rejected below.
        String authMethod = method == null ? "" : method.trim().toLowerCase(Locale.ROOT);

        // DQR/BLE 만 인증 Geofence 생성 대상
        if (!AUTH_METHOD_DQR.equals(authMethod) && !AUTH_METHOD_BLE.equals(authMethod)) {

            Log.d(TAG_AUTH, "인증 Geofence 생성 대상 아님 : " + method);
            return;
        }

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태 : app_status "2"
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // Only IN is accepted, since the auth geofence exists to detect leaving after a DQR/BLE
        // entry.
        if (!"I".equals(userInfo.work_status)) {

            Log.d(TAG_AUTH, "근태 IN 상태가 아님 - 인증 Geofence 생성 안함");
            return;
        }

        Log.d(TAG_AUTH, "================================");
        Log.d(TAG_AUTH, "인증 Geofence 생성 시작");
        Log.d(TAG_AUTH, "method : " + authMethod);
        Log.d(TAG_AUTH, "radius : " + AUTH_GEOFENCE_RADIUS + "m");
        Log.d(TAG_AUTH, "================================");

        // Stopping the polygon check first keeps a pending server polygon result from sending
        // gps/I or gps/O while the new reference point is being taken.
        stopPolygonCheck(context);

        // 이전 인증 Geofence 등록 해제
        removeAuthGeofence(context);

        // 현재 위치를 획득하여 인증 Geofence 기준점으로 등록
        startAuthLocationCheck(context, AUTH_LOCATION_REASON_REGISTER, authMethod);
    }


    /**
     * 인증 Geofence 제거
     */
    public static void removeAuthGeofence(Context context) {

        if (context == null) return;

        context = context.getApplicationContext();

        // 진행 중인 인증 현재 위치 확인 중지
        stopAuthLocationCheck(context);

        try {

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            PendingIntent pendingIntent = getAuthGeofencePendingIntent(context);

            // This call is asynchronous, and its outcome is only logged.
            geofencingClient.removeGeofences(pendingIntent).addOnSuccessListener(aVoid -> Log.d(TAG_AUTH, "인증 Geofence 삭제 성공")).addOnFailureListener(e -> Log.e(TAG_AUTH, "인증 Geofence 삭제 실패", e));
        } catch (Exception e) {

            Log.e(TAG_AUTH, "인증 Geofence 삭제 오류", e);
        }

        // 로컬 인증 Geofence 정보 초기화
        // registerAuthGeofence() 성공 시 저장됨
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        // Local auth state is cleared right away, without waiting for removeGeofences to finish or
        // succeed.
        if (userInfo != null) {

            userInfo.auth_latitude = null;
            userInfo.auth_longitude = null;
            userInfo.auth_geofence_active = "0";
            userInfo.auth_method = null;

            SharedPreferenceManager.getInstance(context).saveUserInfo(userInfo);
        }

        Log.d(TAG_AUTH, "인증 Geofence 정보 초기화");
    }


    /**
     * 인증 Geofence 용 현재 위치 확인 시작
     *
     * register : 수신한 현재 위치로 인증 Geofence 등록
     * exit : 수신한 현재 위치를 ACTION_AUTH_LOCATION_RESULT 로 전달하여 기준점과 거리 재판정
     */
    private static void startAuthLocationCheck(Context context, String reason, String method) {

        if (context == null) return;

        context = context.getApplicationContext();

        // 기존 인증 현재 위치 확인 중지
        stopAuthLocationCheck(context);

        // From here until a fix arrives, reason "register" is what keeps onReceive and the polygon
        // handlers away from server geofence work. During that time auth_geofence_active is still
        // "0" from removeAuthGeofence.
        auth_location_reason = reason;
        auth_location_method = method;

        auth_location_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context receiverContext, Intent intent) {

                // Missing coordinate extras default to NaN, which is rejected below, after the
                // check has already been stopped.
                if (intent == null || intent.getAction() == null) return;

                // 현재 위치 수신 실패 시 확인만 중지
                if ("GPS_TIME_OUT".equals(intent.getAction())) {

                    Log.d(TAG_AUTH, "인증 Geofence GPS TIME OUT");

                    // On timeout nothing is registered and the reason goes back to null. With
                    // reason "register", server geofence handling then resumes with no auth
                    // geofence in place. An exit check starts again: the geofence has fired its
                    // EXIT and fires no other while the device stays outside.
                    // startAuthLocationCheck stops the old check itself, after its arguments are read.
                    if (AUTH_LOCATION_REASON_EXIT.equals(auth_location_reason)) {
                        startAuthLocationCheck(receiverContext, auth_location_reason, auth_location_method);
                    } else {
                        stopAuthLocationCheck(receiverContext.getApplicationContext());
                    }
                    return;
                }

                // CheckGPS(GPS_CHECK_TYPE_MY_LOCATION) 결과가 아닌 경우 무시
                if (!"GPS_CHECK_TYPE_MY_LOCATION".equals(intent.getAction())) return;

                double latitude = intent.getDoubleExtra("latitude", Double.NaN);
                double longitude = intent.getDoubleExtra("longitude", Double.NaN);

                // 중지 시 초기화되므로 사유/method 를 먼저 보관
                String currentReason = auth_location_reason;
                String currentMethod = auth_location_method;

                // This makes each check single-shot: the CheckGPS is stopped and the receiver
                // unregistered before the position is used.
                stopAuthLocationCheck(receiverContext.getApplicationContext());

                if (Double.isNaN(latitude) || Double.isNaN(longitude)) {

                    Log.d(TAG_AUTH, "인증 Geofence GPS 좌표 없음");
                    return;
                }

                Log.d(TAG_AUTH, "================================");
                Log.d(TAG_AUTH, "인증 GPS 수신");
                Log.d(TAG_AUTH, "reason : " + currentReason);
                Log.d(TAG_AUTH, "latitude : " + latitude);
                Log.d(TAG_AUTH, "longitude : " + longitude);
                Log.d(TAG_AUTH, "================================");

                if (AUTH_LOCATION_REASON_REGISTER.equals(currentReason)) {

                    registerAuthGeofence(receiverContext.getApplicationContext(), currentMethod, latitude, longitude);
                } else if (AUTH_LOCATION_REASON_EXIT.equals(currentReason)) {

                    // 거리 재판정은 onReceive(ACTION_AUTH_LOCATION_RESULT) 에서 처리
                    Intent auth_location_intent = new Intent(receiverContext.getApplicationContext(), GeofenceReceiver.class);
                    // The distance decision lives in an instance method, so the fix goes back
                    // through an explicit broadcast to this receiver class instead of a direct
                    // call.
                    auth_location_intent.setAction(ACTION_AUTH_LOCATION_RESULT);
                    auth_location_intent.putExtra(EXTRA_AUTH_CURRENT_LATITUDE, latitude);
                    auth_location_intent.putExtra(EXTRA_AUTH_CURRENT_LONGITUDE, longitude);

                    receiverContext.getApplicationContext().sendBroadcast(auth_location_intent);
                }
            }
        };

        try {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("GPS_CHECK_TYPE_MY_LOCATION");
            intentFilter.addAction("GPS_TIME_OUT");

            registerAppReceiver(context, auth_location_receiver, intentFilter);
        } catch (Exception e) {

            // On failure no CheckGPS is started, so this check does not run at all.
            Log.e(TAG_AUTH, "인증 GPS Receiver 등록 실패 : " + e.getMessage());

            // 상태 남아있지 않도록 초기화
            auth_location_receiver = null;
            auth_location_reason = null;
            auth_location_method = null;
            return;
        }

        // Started only after the receiver is registered, so the result broadcast already has a
        // listener.
        auth_location_check_gps = new CheckGPS(context, "GPS_CHECK_TYPE_MY_LOCATION");
        auth_location_check_gps.startGpsService();
    }


    // 앱 내부 브로드캐스트만 수신하도록 Receiver 등록
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {

        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts with the same action from reaching
        // these receivers: from Android 13 by the platform's flag, below 13 by ContextCompat with
        // the app's own signature permission.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * 인증 현재 위치 확인 중지
     * CheckGPS, 인증 위치 receiver 정리와 인증 확인 사유/method 초기화를 수행
     */
    private static void stopAuthLocationCheck(Context context) {

        if (context == null) return;

        context = context.getApplicationContext();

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

                // unregisterReceiver throws if the receiver is no longer registered; that case is
                // ignored.
                context.unregisterReceiver(auth_location_receiver);
            } catch (Exception ignored) { }

            auth_location_receiver = null;
        }

        // Cleared even when nothing was running, which also ends the "register" phase that
        // suppresses server geofence handling.
        auth_location_reason = null;
        auth_location_method = null;
    }


    /**
     * 현재 위치 기반으로 인증 Geofence 등록
     *
     * 처리 방식
     * 1. 서버에서 내려온 Geofence 좌표 사용 안함
     * 2. 기기의 현재 위치를 기준으로 인증 Geofence 등록
     * 3. 기준점에서 100m 이탈(EXIT) 시 실제 거리 확인
     */
    private static void registerAuthGeofence(Context context, String method, double latitude, double longitude) {

        if (context == null) return;

        if (!AUTH_METHOD_DQR.equals(method) && !AUTH_METHOD_BLE.equals(method)) {

            Log.d(TAG_AUTH, "잘못된 인증 method : " + method);
            return;
        }

        Context appContext = context.getApplicationContext();

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(appContext).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태 : app_status "2"
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // GPS 수신 사이 근태가 OUT 으로 바뀐 경우 생성 취소
        if (!"I".equals(userInfo.work_status)) {

            Log.d(TAG_AUTH, "GPS 수신 사이 이미 OUT - 인증 Geofence 생성 취소");
            return;
        }

        // 권한 확인
        if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG_AUTH, "ACCESS_FINE_LOCATION 권한 없음");
            return;
        }

        // EXIT 만 감지하는 인증 Geofence
        Geofence geofence = new Geofence.Builder()
                .setRequestId(AUTH_GEOFENCE_REQUEST_ID)
                .setCircularRegion(latitude, longitude, AUTH_GEOFENCE_RADIUS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        // The request ID must not equal any circle request_id, because adding a geofence with an
        // existing ID replaces the old one. Only EXIT is monitored, so being inside at
        // registration produces no event.
        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .build();

        PendingIntent pendingIntent = getAuthGeofencePendingIntent(appContext);
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(appContext);

        Log.d(TAG_AUTH, "================================");
        Log.d(TAG_AUTH, "인증 Geofence 등록");
        Log.d(TAG_AUTH, "requestId : " + AUTH_GEOFENCE_REQUEST_ID);
        Log.d(TAG_AUTH, "method : " + method);
        Log.d(TAG_AUTH, "latitude : " + latitude);
        Log.d(TAG_AUTH, "longitude : " + longitude);
        Log.d(TAG_AUTH, "radius : " + AUTH_GEOFENCE_RADIUS);
        Log.d(TAG_AUTH, "================================");

        // Registration completes asynchronously, so work status is read again: a gps/O may have
        // been processed in the meantime.
        geofencingClient.addGeofences(geofencingRequest, pendingIntent).addOnSuccessListener(aVoid -> {

            UserInfo currentUserInfo = SharedPreferenceManager.getInstance(appContext).getUserInfo();

            if (currentUserInfo == null) {

                removeAuthGeofence(appContext);
                return;
            }

            if (!"I".equals(currentUserInfo.work_status)) {

                Log.d(TAG_AUTH, "Geofence 등록 완료 시점 이미 OUT - 즉시 삭제");
                removeAuthGeofence(appContext);
                return;
            }

            // 근태 IN 상태 유지 시에만 인증 Geofence 상태를 저장
            currentUserInfo.auth_latitude = String.valueOf(latitude);
            currentUserInfo.auth_longitude = String.valueOf(longitude);
            // Auth state is saved only on success. If the add fails, auth_geofence_active stays
            // "0" from the earlier removal, and server geofence events are handled again.
            currentUserInfo.auth_geofence_active = "1";
            currentUserInfo.auth_method = method;

            SharedPreferenceManager.getInstance(appContext).saveUserInfo(currentUserInfo);

            Log.d(TAG_AUTH, "================================");
            Log.d(TAG_AUTH, "인증 Geofence 등록 성공");
            Log.d(TAG_AUTH, "auth_latitude : " + currentUserInfo.auth_latitude);
            Log.d(TAG_AUTH, "auth_longitude : " + currentUserInfo.auth_longitude);
            Log.d(TAG_AUTH, "auth_method : " + currentUserInfo.auth_method);
            Log.d(TAG_AUTH, "================================");
        }).addOnFailureListener(e -> Log.e(TAG_AUTH, "인증 Geofence 등록 실패", e));
    }


    /**
     * 인증 Geofence 전용 PendingIntent 생성
     * 서버 Geofence PendingIntent 와 Action 다름
     * Receiver 에서 일반 Geofence 처리 방지 위함
     */
    private static PendingIntent getAuthGeofencePendingIntent(Context context) {

        Intent intent = new Intent(context, GeofenceReceiver.class);
        intent.setAction(ACTION_AUTH_GEOFENCE);

        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // FLAG_MUTABLE 필수
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {

            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Both request code 3001 and the action differ from the server intent, so the two
        // PendingIntents never match, and onReceive can route auth events by action.
        return PendingIntent.getBroadcast(context, REQUEST_AUTH_GEOFENCE, intent, pendingIntentFlag);
    }


    /**
     * Geofence 재등록 전 기존 폴리곤 체크와 활성 Geofence 목록 초기화
     * - 진행 중인 CheckGPS / Receiver 중지
     * - 이전 Geofence ID 와 새 Geofence ID 가 섞이지 않도록 active_geofence_ids 초기화
     */
    public static void resetPolygonCheck(Context context) {

        if (context == null) return;

        context = context.getApplicationContext();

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

                context.unregisterReceiver(polygon_receiver);
            } catch (Exception ignored) { }

            polygon_receiver = null;
        }

        // Circle IDs from before re-registration are dropped here. INITIAL_TRIGGER_ENTER on the
        // new request can then refill the set for circles the device is already inside.
        active_geofence_ids.clear();
        polygon_reason = null;
        is_polygon_check_running = false;

        Log.d(TAG, "기존 Polygon Check 초기화 완료");
    }


    @Override
    public void onReceive(Context receiverContext, Intent intent) {

        if (receiverContext == null || intent == null) return;

        // Kept in an instance field because the API callbacks that are handled later on this same
        // instance need it.
        context = receiverContext.getApplicationContext();

        // Actions are matched first. An intent with none of these actions, including the
        // action-less server PendingIntent, is read as a geofence event.
        if (ACTION_AUTH_GEOFENCE.equals(intent.getAction())) {

            // 인증 Geofence PendingIntent 처리
            handleAuthGeofenceEvent(context, intent);
            return;
        } else if (ACTION_AUTH_LOCATION_RESULT.equals(intent.getAction())) {

            // 인증 Geofence 현재 위치 판정 결과 처리
            handleAuthLocationResult(context, intent);
            return;
        } else if (ACTION_LOCATION_ENABLED_RECHECK.equals(intent.getAction())) {

            Log.d(TAG, "위치 서비스 재활성화 - 현재 위치 재확인");

            handleLocationEnabledRecheck(context);
            return;
        } else if (ACTION_INITIAL_STATUS_RECHECK.equals(intent.getAction())) {

            // 앱 시작 IN 상태 현재 폴리곤 위치 재확인
            Log.d(TAG, "앱 시작 IN 상태 - 현재 폴리곤 위치 재확인");

            handleInitialStatusRecheck(context);
            return;
        } else if (ACTION_REGISTER_STATUS_RECHECK.equals(intent.getAction())) {

            // 서버 Geofence 등록 완료 후 현재 위치 기준 Polygon 판정
            Log.d(TAG, "서버 Geofence 등록 완료 - 현재 Polygon 위치 재확인");

            handleRegisterStatusRecheck(context);
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // GeofencingEvent 파싱 실패
        if (geofencingEvent == null) return;

        // Geofence 이벤트 오류
        if (geofencingEvent.hasError()) {

            Log.e(TAG, "Geofence Error : " + geofencingEvent.getErrorCode());
            return;
        }

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태 : app_status "2"
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {

            Log.d(TAG, "MDM RELEASE 상태 - 지오펜스 처리 안함");

            active_geofence_ids.clear();
            stopPolygonCheck(context);
            return;
        }

        // DQR/BLE 인증 Geofence 등록 중에는 서버 Geofence 이벤트 무시
        if (AUTH_LOCATION_REASON_REGISTER.equals(auth_location_reason)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 등록 중 - 서버 Geofence 이벤트 무시");
            return;
        }

        // DQR/BLE 인증 Geofence 활성 상태에서는 서버 Geofence 이벤트 무시
        if ("1".equals(userInfo.auth_geofence_active)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 활성 상태 - 서버 Geofence 이벤트 무시");
            return;
        }

        // Events that arrive while the DQR/BLE entry is registering or active have already
        // returned above, so they never touch active_geofence_ids. The set is updated before the
        // switch so the EXIT handler already sees the ID just removed.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // 트리거된 Geofence 목록으로 분할 원형 Geofence 진입/이탈 상태 관리
        updateActiveGeofenceState(geofencingEvent, geofenceTransition);

        // One event can carry several circles with the same transition, but the handler below
        // still runs once per event.
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:

                // 분할된 Geofence 중 하나에 진입한 상태
                Log.d(TAG, "================================");
                Log.d(TAG, "GEOFENCE ENTER");
                Log.d(TAG, "active count : " + active_geofence_ids.size());
                Log.d(TAG, "================================");

                handleGeofenceEnter(context);
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:

                // 분할된 Geofence 중 하나에서 이탈한 상태
                Log.d(TAG, "================================");
                Log.d(TAG, "GEOFENCE EXIT");
                Log.d(TAG, "active count : " + active_geofence_ids.size());
                Log.d(TAG, "================================");

                handleGeofenceExit(context);
                break;
            default:

                // 처리하지 않는 Geofence 상태
                Log.d(TAG, "지원하지 않는 Geofence Transition : " + geofenceTransition);
                break;
        }
    }

    /**
     * 서버 Geofence 등록 직후 현재 위치 기준 Polygon 판정
     *
     * - 근태 OUT 상태일 때만 수행
     * - DQR/BLE 인증 Geofence 등록 중 또는 활성 상태면 생략
     * - 실제 폴리곤 내부면 gps/I 전송
     */
    private void handleRegisterStatusRecheck(Context context) {

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // 근태가 OUT 이 아니면 등록 직후 위치 재확인 생략
        if (!"O".equals(userInfo.work_status)) {

            // Only OUT matters here, because being inside right after registration can only lead
            // to gps/I.
            Log.d(TAG, "Geofence 등록 직후 근태가 OUT이 아님 - 등록 위치 재확인 생략");
            return;
        }

        // DQR/BLE 인증 Geofence 등록 중이면 생략
        if (AUTH_LOCATION_REASON_REGISTER.equals(auth_location_reason)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 등록 중 - 등록 위치 재확인 생략");
            return;
        }

        // DQR/BLE 인증 Geofence 활성 상태면 생략
        if ("1".equals(userInfo.auth_geofence_active)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 활성 상태 - 등록 위치 재확인 생략");
            return;
        }

        Log.d(TAG, "================================");
        Log.d(TAG, "서버 Geofence 등록 직후 현재 위치 확인");
        Log.d(TAG, "현재 근태 OUT - 실제 Polygon 확인 시작");
        Log.d(TAG, "================================");

        // 서버 Geofence 등록 직후 Polygon 확인 시작
        startPolygonCheck(context, POLYGON_REASON_REGISTER);
    }


    /**
     * DQR/BLE 인증 Geofence EXIT 수신 처리
     *
     * 처리 방식
     * 1. EXIT 만으로 즉시 출문 처리 안함
     * 2. 현재 GPS를 다시 획득
     * 3. 인증 기준점과 현재 위치 실제 거리 계산
     * 4. 거리 100m 이상시에만 gps/O 전송
     * 5. 거리 100m 미만시 인증 Geofence 다시 등록
     */
    private void handleAuthGeofenceEvent(Context context, Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) return;

        if (geofencingEvent.hasError()) {

            Log.e(TAG_AUTH, "AUTH Geofence Error : " + geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only EXIT is registered for the auth geofence, so any other transition is logged and
        // ignored.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {

            Log.d(TAG_AUTH, "AUTH Geofence EXIT 아님 : " + geofenceTransition);
            return;
        }

        // 트리거된 Geofence 중 인증 Geofence 포함 여부 확인
        List<Geofence> triggeredGeofenceList = geofencingEvent.getTriggeringGeofences();

        if (triggeredGeofenceList == null || triggeredGeofenceList.isEmpty()) return;

        boolean isAuthGeofenceExit = false;
        for (Geofence geofence : triggeredGeofenceList) {

            if (geofence == null) continue;

            String requestId = geofence.getRequestId();

            Log.d(TAG_AUTH, "AUTH Geofence event : " + requestId);

            if (AUTH_GEOFENCE_REQUEST_ID.equals(requestId)) {

                isAuthGeofenceExit = true;
                break;
            }
        }

        // An intent with the auth action that does not carry AUTH_GEOFENCE_REQUEST_ID is dropped.
        if (!isAuthGeofenceExit) return;

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        // Each stale-state case below removes both the system geofence and the stored auth fields.
        if (userInfo == null) {

            removeAuthGeofence(context);
            return;
        }

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {

            removeAuthGeofence(context);
            return;
        }

        // 근태가 이미 OUT 상태면 인증 Geofence 삭제
        if (!"I".equals(userInfo.work_status)) {

            Log.d(TAG_AUTH, "AUTH_100M EXIT 발생했지만 이미 OUT - 임시 Geofence 삭제");

            removeAuthGeofence(context);
            return;
        }

        // 저장된 인증 Geofence 활성 정보 없음
        if (!"1".equals(userInfo.auth_geofence_active)) {

            Log.d(TAG_AUTH, "AUTH Geofence 활성 정보 없음");

            removeAuthGeofence(context);
            return;
        }

        // 기준 좌표가 없으면 거리 비교 불가
        if (userInfo.auth_latitude == null || userInfo.auth_latitude.isEmpty() || userInfo.auth_longitude == null || userInfo.auth_longitude.isEmpty()) {

            Log.d(TAG_AUTH, "AUTH 기준 GPS 없음");

            removeAuthGeofence(context);
            return;
        }

        // The stored method is passed along because a later re-registration needs it to pass the
        // dqr/ble check in registerAuthGeofence.
        Log.d(TAG_AUTH, "================================");
        Log.d(TAG_AUTH, "AUTH_100M EXIT");
        Log.d(TAG_AUTH, "현재 GPS 재확인 시작");
        Log.d(TAG_AUTH, "================================");

        // 현재 위치를 다시 확인하여 실제 거리 판정
        startAuthLocationCheck(context, AUTH_LOCATION_REASON_EXIT, userInfo.auth_method);
    }

    /**
     * 인증 Geofence EXIT 후 현재 위치 재판정 결과 처리
     *
     * - 기준점과 현재 위치 거리 100m 이상 : gps/O 전송
     * - 100m 미만 : 기존 기준점으로 인증 Geofence 재등록
     */
    private void handleAuthLocationResult(Context context, Intent intent) {

        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) {

            removeAuthGeofence(context);
            return;
        }

        // MDM RELEASE 상태라면 gps/O 전송 생략
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {

            removeAuthGeofence(context);
            return;
        }

        // 위치 재확인 사이 근태가 OUT 으로 바뀌었으면 gps/O 전송 생략하고 인증 Geofence 삭제
        if (!"I".equals(userInfo.work_status)) {

            Log.d(TAG_AUTH, "GPS 재확인 사이 이미 OUT - gps/O 전송 안함");

            removeAuthGeofence(context);
            return;
        }

        // 인증 Geofence 활성 상태가 아니면 처리 중단
        if (!"1".equals(userInfo.auth_geofence_active)) {

            // Unlike the other early exits in this method, this one does not call
            // removeAuthGeofence.
            Log.d(TAG_AUTH, "AUTH Geofence 비활성 상태 - gps/O 전송 안함");
            return;
        }

        // 기준 좌표가 없으면 현재 위치와 비교할 수 없으므로 처리 중단
        if (userInfo.auth_latitude == null || userInfo.auth_latitude.isEmpty() || userInfo.auth_longitude == null || userInfo.auth_longitude.isEmpty()) {

            Log.d(TAG_AUTH, "AUTH 기준 GPS 없음");

            removeAuthGeofence(context);
            return;
        }

        double currentLatitude = intent.getDoubleExtra(EXTRA_AUTH_CURRENT_LATITUDE, Double.NaN);
        double currentLongitude = intent.getDoubleExtra(EXTRA_AUTH_CURRENT_LONGITUDE, Double.NaN);

        if (Double.isNaN(currentLatitude) || Double.isNaN(currentLongitude)) {

            // With no current fix, nothing is sent or re-registered, and the stored auth state
            // stays active.
            Log.d(TAG_AUTH, "현재 GPS 없음");
            return;
        }

        try {

            // The stored reference coordinates are strings. A value that does not parse throws,
            // lands in the catch below, and leads to neither a report nor a re-registration.
            double authLatitude = Double.parseDouble(userInfo.auth_latitude);
            double authLongitude = Double.parseDouble(userInfo.auth_longitude);

            // 기준점에서 현재 위치까지 실제 거리 계산
            float[] results = new float[1];
            // results[0] is the distance in metres. A change of 0.001 degree in latitude alone is
            // about 111 m, which meets AUTH_GEOFENCE_RADIUS and sends gps/O. Exactly 100.0 m also
            // counts as out.
            Location.distanceBetween(authLatitude, authLongitude, currentLatitude, currentLongitude, results);

            float distance = results[0];

            Log.d(TAG_AUTH, "================================");
            Log.d(TAG_AUTH, "AUTH Geofence 거리 재확인");
            Log.d(TAG_AUTH, "auth : " + authLatitude + ", " + authLongitude);
            Log.d(TAG_AUTH, "current : " + currentLatitude + ", " + currentLongitude);
            Log.d(TAG_AUTH, "distance : " + distance + "m");
            Log.d(TAG_AUTH, "================================");

            // 실제 거리가 100m 이상 : gps/O 전송
            if (distance >= AUTH_GEOFENCE_RADIUS) {

                Log.d(TAG_AUTH, "100m 이상 이탈 확인 -> gps/O 전송");

                reportInout(context, POS_INTERNAL, METHOD_GPS, "O");
            } else {

                // 100m 미만 : 기존 기준점으로 인증 Geofence 다시 등록
                Log.d(TAG_AUTH, "실제 거리는 100m 미만 - 자동 출문 안함");

                // This re-registers around the stored reference point, not the current fix, so the
                // distance is always measured from where the DQR/BLE entry happened.
                registerAuthGeofence(context, userInfo.auth_method, authLatitude, authLongitude);
            }
        } catch (Exception e) {

            Log.e(TAG_AUTH, "AUTH 거리 계산 실패", e);
        }
    }

    /** 현재 트리거된 geofence 목록을 기준으로 상태 업데이트 */
    private void updateActiveGeofenceState(GeofencingEvent geofencingEvent, int geofenceTransition) {

        // Set semantics make a repeated ENTER harmless and an EXIT for an unknown ID a no-op.
        List<Geofence> triggeredGeofenceList = geofencingEvent.getTriggeringGeofences();

        if (triggeredGeofenceList == null || triggeredGeofenceList.isEmpty()) return;

        for (Geofence geofence : triggeredGeofenceList) {

            if (geofence == null || geofence.getRequestId() == null) continue;

            String requestId = geofence.getRequestId();

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                active_geofence_ids.add(requestId);
                Log.d(TAG, "활성 Geofence 추가 : " + requestId);
            } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                active_geofence_ids.remove(requestId);
                Log.d(TAG, "활성 Geofence 제거 : " + requestId);
            }
        }
    }


    /**
     * Geofence ENTER 처리
     * 이미 ENTER 폴리곤 확인 중이면 무시, 아니면 실제 폴리곤 위치 확인 시작
     */
    private void handleGeofenceEnter(Context context) {

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // Only a running ENTER check blocks a new one. A running register, initial or exit check
        // is replaced, since startPolygonCheck stops whatever is running.
        if (is_polygon_check_running && POLYGON_REASON_ENTER.equals(polygon_reason)) {

            Log.d(TAG, "이미 ENTER 폴리곤 위치 확인중 - 추가 ENTER 무시");
            return;
        }

        Log.d(TAG, "GEOFENCE ENTER - 폴리곤 위치 확인 시작");
        startPolygonCheck(context, POLYGON_REASON_ENTER);
    }


    /**
     * Geofence EXIT 처리
     *
     * 처리 방식
     * 1. Geofence 이탈 자체로는 즉시 출문 처리 안함
     * 2. 근태 OUT 상태에서는 출문 처리 생략 (ENTER 폴리곤 체크 중이면 모든 Geofence 이탈 시 종료)
     * 3. 근태 IN 상태면 실제 폴리곤 판정을 위한 CheckGPS 작동
     */
    private void handleGeofenceExit(Context context) {

        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태라면 지오펜스 처리 안 함
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // DQR/BLE 인증 Geofence 등록 중이면 서버 Geofence EXIT 무시
        if (AUTH_LOCATION_REASON_REGISTER.equals(auth_location_reason)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 등록 중 - 서버 Geofence EXIT 무시");
            return;
        }

        // DQR/BLE 인증 Geofence가 활성 상태라면 서버 Geofence EXIT 무시
        if ("1".equals(userInfo.auth_geofence_active)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 활성 상태 - 서버 Geofence EXIT 무시");
            return;
        }

        // 이미 퇴근한 상태일 경우
        if ("O".equals(userInfo.work_status)) {

            // While OUT, an EXIT ends a running ENTER check only when no circle is still active;
            // being inside another circle keeps the check going.
            if (is_polygon_check_running && POLYGON_REASON_ENTER.equals(polygon_reason)) {

                // ENTER 폴리곤 체크 중이면 모든 Geofence 이탈 시에만 종료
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

        // 근태 IN 상태 + EXIT 발생 : 실제 폴리곤 위치 재확인
        Log.d(TAG, "근태 IN + GEOFENCE EXIT - 실제 폴리곤 위치 재확인");
        // This replaces any running check, including an ENTER one, with reason exit.
        startPolygonCheck(context, POLYGON_REASON_EXIT);
    }


    /**
     * 위치 서비스 재활성화 시 현재 위치 기준 상태 재확인
     *
     * 처리 방식
     * 1. 근태 OUT 상태면 인증 Geofence 정리 후 종료
     * 2. 인증 Geofence 활성 상태면 기준점과 현재 위치 거리 재확인
     * 3. 일반 근태 IN 상태면 폴리곤 재확인
     */
    private void handleLocationEnabledRecheck(Context context) {

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // 근태 IN 이 아니면 재판정 불필요
        if (!"I".equals(userInfo.work_status)) {

            // 인증 Geofence 가 남아 있으면 삭제
            if ("1".equals(userInfo.auth_geofence_active)) {

                Log.d(TAG_AUTH, "위치 재활성화 시 이미 OUT - 인증 Geofence 정리");
                removeAuthGeofence(context);
            }

            Log.d(TAG, "위치 재활성화 시 근태 OUT - 서버 Geofence 재등록만 유지");
            return;
        }

        // DQR/BLE 인증 Geofence 활성 상태
        if ("1".equals(userInfo.auth_geofence_active)) {

            // Without a reference point or a method, the distance check could neither run nor
            // re-register, so the auth state is removed instead.
            if (userInfo.auth_latitude == null || userInfo.auth_latitude.isEmpty() || userInfo.auth_longitude == null || userInfo.auth_longitude.isEmpty()) {

                Log.d(TAG_AUTH, "위치 재활성화 - 인증 기준 좌표 없음");

                removeAuthGeofence(context);
                return;
            }

            if (userInfo.auth_method == null || userInfo.auth_method.isEmpty()) {

                Log.d(TAG_AUTH, "위치 재활성화 - 인증 method 없음");

                removeAuthGeofence(context);
                return;
            }

            Log.d(TAG_AUTH, "================================");
            Log.d(TAG_AUTH, "위치 재활성화");
            Log.d(TAG_AUTH, "기존 인증 기준점으로 100m 거리 재확인");
            Log.d(TAG_AUTH, "auth_latitude : " + userInfo.auth_latitude);
            Log.d(TAG_AUTH, "auth_longitude : " + userInfo.auth_longitude);
            Log.d(TAG_AUTH, "auth_method : " + userInfo.auth_method);
            Log.d(TAG_AUTH, "================================");

            // 기존 인증 기준점과 현재 위치 거리 확인
            startAuthLocationCheck(context, AUTH_LOCATION_REASON_EXIT, userInfo.auth_method);
            return;
        }

        // 인증 Geofence 없음 - 일반 근태 IN 상태 - 폴리곤 위치 재확인
        Log.d(TAG, "위치 재활성화 + 근태 IN - 현재 Polygon 재확인");

        // The re-enable path reuses reason initial, so its result is handled like the app-start
        // check: a result outside the polygon while IN sends gps/O.
        startPolygonCheck(context, POLYGON_REASON_INITIAL);
    }


    /**
     * 앱 시작 IN 상태 초기 폴리곤 확인
     *
     * 처리 방식
     * 1. 근태 IN 상태일 때만 수행
     * 2. DQR/BLE 인증 Geofence 등록 중 또는 활성 상태라면 생략
     * 3. 이미 초기 확인 중이면 중복 요청 무시
     * 4. 실제 폴리곤 외부면 gps/O 전송
     */
    private void handleInitialStatusRecheck(Context context) {

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        if (!"I".equals(userInfo.work_status)) {

            Log.d(TAG, "앱 시작 근태가 IN이 아님 - 최초 폴리곤 재확인 생략");
            return;
        }

        // DQR/BLE 인증 Geofence 등록 중이면 생략
        if (AUTH_LOCATION_REASON_REGISTER.equals(auth_location_reason)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 등록 중 - 최초 서버 폴리곤 재확인 생략");
            return;
        }

        // DQR/BLE 인증 Geofence 활성 상태면 생략
        if ("1".equals(userInfo.auth_geofence_active)) {

            Log.d(TAG, "DQR/BLE 인증 Geofence 활성 상태 - 최초 서버 폴리곤 재확인 생략");
            return;
        }

        // 이미 초기 확인이 진행 중이면 중복 방지
        if (is_polygon_check_running && POLYGON_REASON_INITIAL.equals(polygon_reason)) {

            Log.d(TAG, "이미 앱 시작 폴리곤 위치 확인중 - 중복 요청 무시");
            return;
        }

        Log.d(TAG, "앱 시작 근태 IN - 폴리곤 위치 확인 시작");
        startPolygonCheck(context, POLYGON_REASON_INITIAL);
    }


    /**
     * CheckGPS(GPS_CHECK_TYPE_POLYGON)로 현재 위치의 실제 폴리곤 판정 시작
     * 결과는 polygon_receiver 로 수신하여 handlePolygonResult 에서 처리
     */
    private void startPolygonCheck(Context context, String reason) {

        // 진행 중인 폴리곤 확인 중지 후 새로 시작
        stopPolygonCheck(context);

        // Reason and flag are set after stopPolygonCheck, which would otherwise reset them to null
        // and false.
        polygon_reason = reason;
        is_polygon_check_running = true;

        polygon_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context receiverContext, Intent intent) {

                if (intent == null) return;

                if (!"GPS_CHECK_TYPE_POLYGON".equals(intent.getAction())) return;

                // The flag is static and cleared by stopPolygonCheck, so a result that arrives
                // after its check was stopped or replaced is dropped here.
                if (!is_polygon_check_running) return;

                String polygonResult = intent.getStringExtra("GPS_POLYGON_RESULT");

                // A broadcast without GPS_POLYGON_RESULT is ignored, and the check keeps running.
                if (polygonResult == null) return;

                Log.d(TAG, "================================");
                Log.d(TAG, "POLYGON RESULT");
                Log.d(TAG, "reason : " + polygon_reason);
                Log.d(TAG, "result : " + polygonResult);
                Log.d(TAG, "================================");

                handlePolygonResult(receiverContext.getApplicationContext(), polygonResult);
            }
        };

        try {

            IntentFilter intentFilter = new IntentFilter("GPS_CHECK_TYPE_POLYGON");

            registerAppReceiver(context.getApplicationContext(), polygon_receiver, intentFilter);
        } catch (Exception e) {

            Log.e(TAG, "Polygon Receiver 등록 실패 : " + e.getMessage());
        }

        geofence_check_gps = new CheckGPS(context, "GPS_CHECK_TYPE_POLYGON");
        geofence_check_gps.startGpsService();
    }

    /**
     * 폴리곤 판정 결과 처리
     *
     * - 판단 기준
     * 1. GPS_RESULT_FAILED : 판정 실패, 상태 변경 안함
     * 2. NOT_CONTROL_SITE : 실제 폴리곤 외부
     * 3. 이외 값 : 실제 폴리곤 내부
     * 4. register / enter : 내부 + 근태 OUT 이면 gps/I 전송
     * 5. initial / exit : 외부 + 근태 IN 이면 gps/O 전송
     * 6. enter 인데 아직 외부면 위치 확인 계속
     */
    private void handlePolygonResult(Context context, String polygonResult) {

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) {

            stopPolygonCheck(context);
            return;
        }

        // MDM RELEASE 상태라면 처리 안함
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) {

            stopPolygonCheck(context);
            return;
        }

        // DQR/BLE 인증 Geofence 등록 중이면 처리 중단
        if (AUTH_LOCATION_REASON_REGISTER.equals(auth_location_reason)) {

            // Once a DQR/BLE flow has started, server polygon results are discarded, so only the
            // auth distance check can send gps/O.
            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 등록 중 - 기존 Polygon 결과 무시");

            stopPolygonCheck(context);
            return;
        }

        // DQR/BLE 인증 Geofence가 활성 상태라면 서버 폴리곤 결과 처리 중단
        if ("1".equals(userInfo.auth_geofence_active)) {

            Log.d(TAG_AUTH, "DQR/BLE 인증 Geofence 활성 상태 - 기존 Polygon 결과 무시");

            stopPolygonCheck(context);
            return;
        }

        // GPS 판정 실패 시 MDM / 근태 상태 변경 안함
        if ("GPS_RESULT_FAILED".equals(polygonResult)) {

            // A failed reading ends the check without retrying; the next geofence event or recheck
            // starts a new one.
            Log.d(TAG, "GPS 또는 폴리곤 판정 실패 - MDM/근태 상태 변경 안함");

            stopPolygonCheck(context);
            return;
        }

        // "NOT_CONTROL_SITE" 가 아니면 실제 폴리곤 내부
        boolean isRealInside = !"NOT_CONTROL_SITE".equals(polygonResult);

        // 서버 Geofence 등록 직후 실제 폴리곤 위치 확인
        if (POLYGON_REASON_REGISTER.equals(polygon_reason)) {

            // isRealInside is true for every result except NOT_CONTROL_SITE, so any other
            // non-failure value counts as inside.
            if (!isRealInside) {

                Log.d(TAG, "서버 Geofence 등록 직후 확인 - 실제 Polygon 외부");

                stopPolygonCheck(context);
                return;
            }

            Log.d(TAG, "서버 Geofence 등록 직후 확인 - 실제 Polygon 내부");

            // The check is stopped before reporting, so a second result from the same check cannot
            // report again.
            stopPolygonCheck(context);

            // 중복 입출문 방지를 위해 현재 근태 다시 확인, OUT 인 경우에만 gps/I 전송
            UserInfo getUserInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

            if (getUserInfo == null) return;

            if ("O".equals(getUserInfo.work_status)) {

                Log.d(TAG, "등록 직후 Polygon 내부 + 근태 OUT -> gps/I 전송");
                reportInout(context, POS_INTERNAL, METHOD_GPS, "I");
            } else {

                Log.d(TAG, "등록 직후 Polygon 내부 + 이미 IN -> REPORT_INOUT 생략");
            }
            return;
        }

        // 앱 시작 IN 상태 초기 폴리곤 확인 결과 처리
        if (POLYGON_REASON_INITIAL.equals(polygon_reason)) {

            if (isRealInside) {

                // 실제 폴리곤 내부 : IN 상태 유지
                Log.d(TAG, "앱 시작 최초 확인 - 실제 폴리곤 내부 / IN 상태 유지");

                stopPolygonCheck(context);
                return;
            }

            Log.d(TAG, "앱 시작 최초 확인 - 실제 폴리곤 외부");

            stopPolygonCheck(context);

            // 현재 근태 다시 확인, IN 인 경우에만 gps/O 전송
            UserInfo getUserInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

            if (getUserInfo == null) return;

            if ("I".equals(getUserInfo.work_status)) {

                Log.d(TAG, "앱 시작 폴리곤 외부 + 근태 IN -> gps/O 전송");
                reportInout(context, POS_INTERNAL, METHOD_GPS, "O");
            } else {

                Log.d(TAG, "앱 시작 폴리곤 외부 + 이미 OUT -> REPORT_INOUT 생략");
            }
            return;
        }

        // EXIT 후 실제 폴리곤 위치 확인
        if (POLYGON_REASON_EXIT.equals(polygon_reason)) {

            if (isRealInside) {

                // EXIT 이 발생했지만 실제 폴리곤 내부 : 출문 처리 안함
                Log.d(TAG, "GEOFENCE EXIT 발생했지만 실제 폴리곤 내부 - 출문 처리 안함");

                stopPolygonCheck(context);
                return;
            }

            Log.d(TAG, "GEOFENCE EXIT + 실제 폴리곤 외부 확인");

            stopPolygonCheck(context);

            // 현재 근태 다시 확인, IN 인 경우에만 gps/O 전송
            UserInfo getUserInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

            if (getUserInfo == null) return;

            if ("I".equals(getUserInfo.work_status)) {

                Log.d(TAG, "폴리곤 외부 + 근태 IN -> gps/O 전송");
                reportInout(context, POS_INTERNAL, METHOD_GPS, "O");
            } else {

                Log.d(TAG, "폴리곤 외부 + 이미 OUT -> REPORT_INOUT 생략");
            }
            return;
        }

        // ENTER 후 실제 폴리곤 위치 확인
        if (isRealInside) {

            // Reason enter is the only one left here, since register, initial and exit all
            // returned above.
            Log.d(TAG, "폴리곤 내부 확인");

            // ENTER 확인 중 모든 Geofence 에서 이탈했으면 입문 처리 취소
            if (POLYGON_REASON_ENTER.equals(polygon_reason) && active_geofence_ids.isEmpty()) {

                Log.d(TAG, "모든 Geofence 이탈 상태 - 폴리곤 ENTER 처리 취소");

                stopPolygonCheck(context);
                return;
            }

            // 폴리곤 체크 종료
            stopPolygonCheck(context);

            UserInfo getUserInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

            if (getUserInfo == null) return;

            if ("O".equals(getUserInfo.work_status)) {

                Log.d(TAG, "폴리곤 내부 + 근태 OUT -> gps/I 전송");
                reportInout(context, POS_INTERNAL, METHOD_GPS, "I");
            } else {

                Log.d(TAG, "폴리곤 내부 + 이미 IN -> REPORT_INOUT 생략");
            }
            // Past this return, the result is outside the polygon while checking an ENTER. The
            // check is left running, so results keep arriving until one is inside or something
            // stops the check.
            return;
        }

        // Geofence 에는 진입했지만 아직 실제 폴리곤 외부 : 폴리곤 체크 유지
        Log.d(TAG, "GEOFENCE ENTER 상태지만 아직 폴리곤 외부 - 위치 확인 계속");
    }

    /**
     * 폴리곤 위치 확인 종료
     * CheckGPS 중지, polygon_receiver 해제, 상태 초기화
     */
    private static void stopPolygonCheck(Context context) {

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
            } catch (Exception ignored) { }

            polygon_receiver = null;
        }

        // Unlike resetPolygonCheck, this keeps active_geofence_ids, so the record of which circles
        // the device is inside outlives a stopped check.
        polygon_reason = null;
        is_polygon_check_running = false;
    }


    /**
     * app_status 에 따라 MDM 적용
     *
     * - "0" : MDM ON (ControlStatusService 에 APP_STATUS true 전달)
     * - "1" : MDM OFF (ControlStatusService 에 APP_STATUS false 전달)
     */
    private void applyMdmControl(Context context, String appStatus) {

        if (context == null) return;

        Intent intent = new Intent(context, ControlStatusService.class);

        // Only "0" and "1" act; any other app_status leaves MDM untouched.
        if (UserInfo.STATE_MDM_ON.equals(appStatus)) {

            intent.putExtra(ControlStatusService.APP_STATUS, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // From Android 8 on, the ON path starts the service as a foreground service.
                context.startForegroundService(intent);
            } else {

                context.startService(intent);
            }

            Log.d(TAG, "실제 MDM ON 적용");
        } else if (UserInfo.STATE_MDM_OFF.equals(appStatus)) {

            intent.putExtra(ControlStatusService.APP_STATUS, false);
            context.startService(intent);

            Log.d(TAG, "실제 MDM OFF 적용");
        }
    }

    // 서버에 현재 app_status 전송
    private void updateStatus(Context context) {

        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        HashMap<String, String> params = new HashMap<>();
        params.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);
        params.put(JniManager.getInstance().getData("APP_STATUS"), userInfo.app_status);

        // No result is used; sendResult only logs the UPDATE_STATUS outcome.
        ApiManager.getInstance().callApiNoResult(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("UPDATE_STATUS"), "UPDATE_STATUS", this, params);
    }

    // Geofence 입출문 전송
    private void reportInout(Context context, String pos, String method, String status) {

        // 전송 중복 방지
        if (is_report_inout_sending) {

            // A second report while one is in flight is dropped, not queued.
            Log.d(TAG, "REPORT_INOUT 이미 처리중");
            return;
        }

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // Set only after the checks above pass, so an early return never leaves the busy flag set.
        is_report_inout_sending = true;

        currentReportPos = pos;
        currentReportMethod = method;
        currentReportStatus = status;
        // The event time is taken when the request is sent, and it goes with the report into the
        // pending store if sending fails.
        currentReportEventTime = getCurrentInoutDate();

        HashMap<String, String> params = new HashMap<>();
        params.put(JniManager.getInstance().getData("USER_NO"), userInfo.user_no);
        params.put(JniManager.getInstance().getData("POS"), currentReportPos);
        params.put(JniManager.getInstance().getData("METHOD"), currentReportMethod);
        params.put(JniManager.getInstance().getData("STATUS"), currentReportStatus);

        Log.d(TAG, "================================");
        Log.d(TAG, "REPORT_INOUT");
        Log.d(TAG, "pos : " + currentReportPos);
        Log.d(TAG, "method : " + currentReportMethod);
        Log.d(TAG, "status : " + currentReportStatus);
        Log.d(TAG, "event_time : " + currentReportEventTime);
        Log.d(TAG, "================================");

        // The response comes back through sendResult on this instance, which still holds the
        // currentReport values.
        ApiManager.getInstance().callApiGetResult(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("REPORT_INOUT"), "REPORT_INOUT", this, params);
    }


    // 서버 근태 상태 조회
    private void getStatus(Context context) {

        // 로그인 정보 확인
        UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

        if (userInfo == null) return;

        // MDM RELEASE 상태
        if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

        // DEVICE_NO 가 없으면 조회 안함
        if (userInfo.device_no == null || userInfo.device_no.isEmpty()) return;

        HashMap<String, String> params = new HashMap<>();
        params.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);

        ApiManager.getInstance().callApiGetResult(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("GET_STATUS"), "GET_STATUS", this, params);
    }

    // REPORT_INOUT 응답 처리, 실패 시 미전송 입출문으로 저장
    private void handleReportInout(int resultCode, Object... results) {

        // Without a context, nothing is applied or stored as pending; the report is only cleared.
        if (context == null) {

            clearCurrentReport();
            return;
        }

        if (resultCode == SUCCESS) {

            try {

                JSONObject jsonObject = new JSONObject(String.valueOf(results[0]));

                // getInt throws when error_code is missing, which falls into the catch and stores
                // the report as pending.
                int errorCode = jsonObject.getInt("error_code");

                // 서버 실패 응답
                if (errorCode != 0) {

                    Log.d(TAG, "REPORT_INOUT 서버 실패 error_code : " + errorCode);

                    LogDatabase.getInstance().insertPendingInout(context, currentReportPos, currentReportMethod, currentReportStatus, currentReportEventTime);
                    clearCurrentReport();
                    return;
                }

                String pos = currentReportPos;
                String status = currentReportStatus;
                String method = currentReportMethod;
                String eventTime = currentReportEventTime;

                // 로그인 정보 확인
                UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

                // With no logged-in user, an accepted report changes nothing locally and is not
                // stored as pending.
                if (userInfo == null) {

                    clearCurrentReport();
                    return;
                }

                Log.d(TAG, "================================");
                Log.d(TAG, "REPORT_INOUT 성공 error_code : 0");
                Log.d(TAG, "method : " + method);
                Log.d(TAG, "status : " + status);
                Log.d(TAG, "================================");

                // GPS 위치로 근태상태를 변경하는 경우
                if (METHOD_GPS.equals(method)) {

                    // The server accepted the report, so local work and app status change here,
                    // before MDM is applied and app_status is sent back.
                    if ("I".equals(status)) {

                        // 입문 처리 : 근태 IN + MDM ON
                        userInfo.work_status = "I";
                        userInfo.app_status = UserInfo.STATE_MDM_ON;
                        userInfo.work_pos = pos;
                    } else if ("O".equals(status)) {

                        // 출문 처리 : 근태 OUT + MDM OFF
                        userInfo.work_status = "O";
                        userInfo.app_status = UserInfo.STATE_MDM_OFF;
                        userInfo.work_pos = null;
                    }

                    // 변경된 데이터 저장
                    SharedPreferenceManager.getInstance(context).saveUserInfo(userInfo);

                    Log.d(TAG, "================================");
                    Log.d(TAG, "로컬 상태 선처리 완료");
                    Log.d(TAG, "work_status : " + userInfo.work_status);
                    Log.d(TAG, "app_status : " + userInfo.app_status);
                    Log.d(TAG, "================================");

                    // MDM 적용
                    applyMdmControl(context, userInfo.app_status);

                    // 서버에 app_status 전송
                    updateStatus(context);

                    // 출문 시 인증 Geofence 삭제
                    if ("O".equals(status)) {

                        // Only gps/O removes the auth geofence; gps/I leaves it as it is.
                        removeAuthGeofence(context);
                    }
                }

                // 입출문 알림 및 결과 브로드캐스트
                if (METHOD_GPS.equals(method)) {

                    if ("I".equals(status)) {

                        UtilManager.getInstance(context).sendNotification("EPMDM", "입문 처리되었습니다.", null, null);
                    } else if ("O".equals(status)) {

                        UtilManager.getInstance(context).sendNotification("EPMDM", "출문 처리되었습니다.", null, null);
                    }

                    // The in-app result carries the send-time event time, not the time the reply
                    // arrived.
                    sendGeofenceInoutResult(context, status, eventTime);
                }

                clearCurrentReport();
            } catch (Exception e) {

                Log.e(TAG, "REPORT_INOUT 응답 처리 실패 : " + e.getMessage());

                // 실패 시 미전송 입출문으로 저장
                LogDatabase.getInstance().insertPendingInout(context, currentReportPos, currentReportMethod, currentReportStatus, currentReportEventTime);
                clearCurrentReport();
            }
        } else {

            // A non-zero resultCode leaves local state untouched, and the report is kept as
            // pending with its original event time.
            Log.d(TAG, "REPORT_INOUT 통신 실패 - MDM/근태 상태 변경 안함");

            // 실패 시 미전송 입출문으로 저장
            LogDatabase.getInstance().insertPendingInout(context, currentReportPos, currentReportMethod, currentReportStatus, currentReportEventTime);
            clearCurrentReport();
        }
    }

    // GET_STATUS 응답 처리
    private void handleGetStatus(int resultCode, Object... results) {

        if (context == null) return;

        if (resultCode != SUCCESS) {

            Log.d(TAG, "GET_STATUS 실패");
            return;
        }

        try {

            JSONObject jsonObject = new JSONObject(String.valueOf(results[0]));

            // getString throws when status or inout is missing, so nothing is saved from a partial
            // reply.
            String serverStatus = jsonObject.getString("status");
            String serverInout = jsonObject.getString("inout");

            // 로그인 정보 확인
            UserInfo userInfo = SharedPreferenceManager.getInstance(context).getUserInfo();

            if (userInfo == null) return;

            // MDM RELEASE 상태
            if (UserInfo.STATE_MDM_RELEASE.equals(userInfo.app_status)) return;

            Log.d(TAG, "================================");
            Log.d(TAG, "GET_STATUS");
            Log.d(TAG, "server_status : " + serverStatus);
            Log.d(TAG, "local_status : " + userInfo.app_status);
            Log.d(TAG, "server_inout : " + serverInout);
            Log.d(TAG, "local_inout : " + userInfo.work_status);
            Log.d(TAG, "================================");

            // 서버 근태상태 저장
            userInfo.work_status = serverInout;
            // The server's inout value replaces the local work status exactly as received.
            SharedPreferenceManager.getInstance(context).saveUserInfo(userInfo);

            // 로컬 app_status 가 서버와 다르면 서버에 로컬 상태 전송
            if (userInfo.app_status != null && !userInfo.app_status.equals(serverStatus)) {

                // When the two disagree, the local app_status is what gets sent, so the server is
                // brought in line with the device.
                updateStatus(context);
            }
        } catch (Exception e) {

            Log.e(TAG, "GET_STATUS 파싱 실패 : " + e.getMessage());
        }
    }

    private void sendGeofenceInoutResult(Context context, String status, String eventTime) {

        if (context == null || status == null) return;

        // 앱 내부로만 입출문 결과 전달
        Intent intent = new Intent(ACTION_GEOFENCE_INOUT_RESULT);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_GEOFENCE_STATUS, status);
        intent.putExtra(EXTRA_GEOFENCE_EVENT_TIME, eventTime);

        context.sendBroadcast(intent);

        Log.d(TAG, "================================");
        Log.d(TAG, "GEOFENCE 결과 전달");
        Log.d(TAG, "status : " + status);
        Log.d(TAG, "event_time : " + eventTime);
        Log.d(TAG, "================================");
    }

    private void clearCurrentReport() {

        currentReportPos = null;
        currentReportMethod = null;
        currentReportStatus = null;
        currentReportEventTime = null;

        // This is the only place the static busy flag is reset, and every end of handleReportInout
        // passes through here.
        is_report_inout_sending = false;
    }

    private String getCurrentInoutDate() {

        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern gives local time on a 24-hour clock, with seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    @Override
    public void sendResult(String type, int resultCode, Object... results) {

        // These type strings must match the ones passed to ApiManager in reportInout, getStatus
        // and updateStatus.
        switch (type) {
            case "REPORT_INOUT":
                handleReportInout(resultCode, results);
                break;
            case "GET_STATUS":
                handleGetStatus(resultCode, results);
                break;
            case "UPDATE_STATUS":

                if (resultCode == SUCCESS) {

                    Log.d(TAG, "UPDATE_STATUS 성공");
                } else {

                    Log.d(TAG, "UPDATE_STATUS 실패");
                }
                break;
            default:
                break;
        }
    }
}
