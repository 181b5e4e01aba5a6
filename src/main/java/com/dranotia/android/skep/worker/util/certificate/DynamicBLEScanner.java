package com.dranotia.android.skep.worker.util.certificate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import com.dranotia.android.skep.worker.util.EncryptionData;
import com.dranotia.android.skep.worker.util.otp.TOTP;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * BLE 인증 스캐너.
 *
 * PAD별 OTP key와 uid를 기반으로 Expected UUID 목록을 생성하고,
 * BLE Scan 중 응답 UUID가 Expected UUID와 일치하는지 확인한다.
 */
public class DynamicBLEScanner {

    private static final String TAG = "dev_ble_scan";

    /**
     * A scan ends after 10,000 ms (10 s) unless a matching UUID arrives first.
     */
    private static final long SCAN_TIMEOUT = 10000L;
    /**
     * Expected UUIDs change every 30 seconds. Both getOTP and the step number in
     * refreshExpectedUUIDs use this value.
     */
    private static final int OTP_TIMESTEP = 30;

    private final Context context;
    /**
     * Listener callbacks and the timeout all run on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ArrayList<PadInfo> pad_info_list = new ArrayList<>();
    /**
     * Maps the UUID each PAD should advertise in the current OTP step to that PAD. It is rebuilt
     * whenever the step changes.
     */
    private final HashMap<UUID, PadInfo> expected_uuid_map = new HashMap<>();

    private BluetoothAdapter bluetooth_adapter;
    private BluetoothLeScanner bluetooth_scanner;
    private Listener listener;

    private boolean is_scanning = false;
    /**
     * -1 is never a real step number, because the current time is positive. Setting it forces the
     * next refresh to rebuild the map.
     */
    private long last_otp_step = -1;

    public interface Listener {
        void onSuccess(String pad_id, String uid, UUID uuid, int rssi);
        void onTimeout();
        void onError(String message);
    }

    /**
     * 콜백 결과를 전달하기 위한 PAD 내부 정보.
     */
    private static class PadInfo {
        String pad_id;      // 응답 결과에 돌려줄 PAD ID
        String uid;         // BLE UUID 생성에 사용하는 사용자 ID
        String otp_key;     // TOTP 생성에 사용하는 key

        PadInfo(String pad_id, String uid, String otp_key) {
            this.pad_id = pad_id;
            this.uid = uid;
            this.otp_key = otp_key;
        }
    }

    public DynamicBLEScanner(Context context, ArrayList<String> array_pads, Listener listener) {
        // Only the application context is kept, so the scanner does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.listener = listener;

        BluetoothManager bluetooth_manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetooth_manager != null) {
            this.bluetooth_adapter = bluetooth_manager.getAdapter();
        }

        // Pads are parsed once, here. Calling start() again reuses this list.
        parsePads(array_pads);
    }

    /**
     * ARRAY_PADS에 포함된 PAD 목록을 파싱해 OTP key를 준비한다.
     */
    private void parsePads(ArrayList<String> array_pads) {
        pad_info_list.clear();

        if (array_pads == null || array_pads.isEmpty()) {
            Log.e(TAG, "ARRAY_PADS 없음");
            return;
        }

        // Skips null or empty entries, invalid JSON, a missing pad_id or uid, and an empty OTP
        // key. A bad entry is logged and does not stop the rest.
        for (String str_pad : array_pads) {
            if (str_pad == null || str_pad.isEmpty()) {
                continue;
            }

            try {
                // pad_id, uid 정보를 담은 JSON 문자열을 JSONObject로 변환한다.
                JSONObject json_pad = new JSONObject(str_pad);

                // PAD 단말기 고유 ID
                String pad_id = json_pad.optString("pad_id", "");
                // 사용자 uid. BLE UUID 생성에 사용.
                String uid = json_pad.optString("uid", "");

                if (pad_id.isEmpty() || uid.isEmpty()) {
                    Log.e(TAG, "PAD 데이터 누락 : " + str_pad);
                    continue;
                }

                // uid로 OTP key를 생성
                String otp_key = EncryptionData.makeOtpKey(uid);
                if (otp_key == null || otp_key.isEmpty()) {
                    Log.e(TAG, "OTP KEY 생성 실패 : " + pad_id);
                    continue;
                }
                
                // pad_id, uid, otp_key 정보를 저장
                pad_info_list.add(new PadInfo(pad_id, uid, otp_key));
                Log.d(TAG, "PAD 등록 : " + pad_id + " / uid : " + uid);
            } catch (Exception e) {
                Log.e(TAG, "PAD 데이터 파싱 실패 : " + str_pad, e);
            }
        }

        Log.d(TAG, "BLE 대상 PAD 수 : " + pad_info_list.size());
    }

    /**
     * BLE 인증 스캔 시작.
     */
    public void start() {
        if (is_scanning) {
            Log.d(TAG, "BLE Scan 이미 실행중");
            return; // 중복 실행 방지
        }

        // Failures in start() are reported through onError, posted to the main looper, and are
        // never thrown.
        if (pad_info_list.isEmpty()) {
            notifyError("BLE 기기 정보가 없습니다.");
            return;
        }

        if (bluetooth_adapter == null) {
            notifyError("BluetoothAdapter를 사용할 수 없습니다.");
            return;
        }

        try {
            if (!bluetooth_adapter.isEnabled()) {
                notifyError("블루투스가 꺼져 있습니다.");
                return;
            }

            bluetooth_scanner = bluetooth_adapter.getBluetoothLeScanner();
            if (bluetooth_scanner == null) {
                notifyError("BLE Scanner를 사용할 수 없습니다.");
                return;
            }

            // 초기 상태 설정
            last_otp_step = -1;

            // PAD별 OTP_KEY + uid 값으로 예상
            // 응답 UUID 목록 생성
            refreshExpectedUUIDs();
            // The map is empty only when no pad could produce an OTP and a UUID for the current
            // step.
            if (expected_uuid_map.isEmpty()) {
                notifyError("BLE 인증 정보를 생성할 수 없습니다.");

                return;
            }

            Log.d(TAG, "================================");
            Log.d(TAG, "BLE Scan 시작");
            Log.d(TAG, "검색 PAD 수 : " + pad_info_list.size());
            Log.d(TAG, "Expected UUID 수 : " + expected_uuid_map.size());
            Log.d(TAG, "================================");

            // 저지연 스캔 모드
            ScanSettings scan_settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Set before startScan so a result that arrives at once passes the is_scanning check.
            // Both catch blocks reset it.
            is_scanning = true;

            // ScanFilter를 사용하지 않고 주변 BLE 신호를 전체 수신한 뒤 scan_callback에서 Expected UUID를 직접 비교함
            bluetooth_scanner.startScan(null, scan_settings, scan_callback);

            // 10초 후 BLE 스캔이 타임아웃됨.
            handler.removeCallbacks(timeout_runnable);
            // Removing first keeps at most one timeout pending when start() runs again.
            handler.postDelayed(timeout_runnable, SCAN_TIMEOUT);

        } catch (SecurityException e) {
            is_scanning = false;
            Log.e(TAG, "BLE Scan 권한 오류", e);
            notifyError("BLE 권한이 없습니다.");
        } catch (Exception e) {
            is_scanning = false;
            Log.e(TAG, "BLE Scan 시작 실패", e);
            notifyError("BLE Scan 시작에 실패했습니다.");
        }
    }

    /**
     * BLE Scan 중지.
     */
    public void stop() {
        // 예약된 Scan 종료 타이머 제거
        handler.removeCallbacks(timeout_runnable);

        // The timer is removed even when no scan is running, so a leftover timeout cannot fire
        // later.
        if (!is_scanning) {
            return;
        }

        // Cleared before stopScan, so results still in flight are dropped by onScanResult and
        // success.
        is_scanning = false;

        try {
            if (bluetooth_scanner != null) {
                bluetooth_scanner.stopScan(scan_callback);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "BLE Scan 종료 권한 오류", e);
        } catch (Exception e) {
            Log.e(TAG, "BLE Scan 종료 실패", e);
        }

        Log.d(TAG, "BLE Scan 종료");
    }

    /**
     * 현재 스캔 중인지 여부 반환.
     */
    public boolean isScanning() {
        return is_scanning;
    }

    /**
     * 현재 OTP 시간 step 기준으로 BLE Scan 단계의 Expected UUID를 다시 계산한다.
     */
    private void refreshExpectedUUIDs() {
        // Integer division gives the step number. For example, 1,000,000,000,000 ms / 30,000 =
        // 33,333,333, and the value stays the same for the whole 30-second window.
        long otp_step = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(OTP_TIMESTEP);

        // OTP 시간 step이 바뀌지 않았고 기존 UUID 목록이 있으면 재생성하지 않음.
        if (last_otp_step == otp_step && !expected_uuid_map.isEmpty()) {
            // An empty map is always rebuilt, even within the same step. If every pad failed last
            // time, the next call retries.
            return;
        }

        // The clear comes before the rebuild, so UUIDs from the previous step stop matching
        // immediately. If two pads produce the same UUID, the later pad replaces the earlier one.
        expected_uuid_map.clear();
        last_otp_step = otp_step;

        Log.d(TAG, "--------------------------------");
        Log.d(TAG, "Expected UUID 갱신");

        for (PadInfo pad_info : pad_info_list) {
            // PAD의 OTP key로 현재 OTP 생성
            String otp = getOTP(pad_info.otp_key);
            // OTP 생성 실패 시 건너뜀
            if (otp == null || otp.isEmpty()) {
                Log.e(TAG, "OTP 생성 실패 : " + pad_info.pad_id);
                continue;
            }

            // OTP와 uid를 이용하여 BLE UUID 생성
            UUID expected_uuid = generateUUID(otp, pad_info.uid);
            // UUID 생성 실패 시 건너뜀
            if (expected_uuid == null) {
                Log.e(TAG, "UUID 생성 실패 : " + pad_info.pad_id);
                continue;
            }

            // Expected UUID를 PAD에 매핑함. 수신한 응답 uuid가 정해진 uuid와 일치하면 success(pad, uid, uuid, rssi) 호출
            expected_uuid_map.put(expected_uuid, pad_info);

            Log.d(TAG, "pad_id : " + pad_info.pad_id);
            Log.d(TAG, "uid : " + pad_info.uid);
            Log.d(TAG, "expected_uuid : " + expected_uuid);
        }

        Log.d(TAG, "Expected UUID 수 : " + expected_uuid_map.size());
        Log.d(TAG, "--------------------------------");
    }

    /**
     * OTP와 uid 값을 결합해 PAD가 광고할 것으로 기대하는 BLE UUID를 생성.
     *
     * BLE 광고 데이터로 실제 사용하는 UUID는 16byte로 구성되며,
     * AES 암호화 결과의 마지막 16byte를 UUID 값으로 사용한다.
     */
    private UUID generateUUID(String otp, String uuid) {
        try {
            // OTP값과 uid 값을 AES 암호화
            String aes = EncryptionData.encode_AES256(otp + "_" + uuid);
            // Line breaks in the Base64 text are removed before decoding.
            aes = aes.replace("\n", "").replace("\r", "");

            // Base64 디코딩
            byte[] uuid_byte = Base64.decode(aes, Base64.DEFAULT);

            // Fewer than 16 bytes cannot fill the two 64-bit halves of a UUID.
            if (uuid_byte.length < 16) {
                Log.e(TAG, "AES 결과가 16byte보다 작음 : " + uuid);
                return null;
            }

            // BLE 광고 데이터로 받는 UUID는 16byte 값이고,
            // AES 결과의 마지막 16byte의 값을 UUID 값으로 활용함.
            ByteBuffer bb = ByteBuffer.wrap(uuid_byte, uuid_byte.length - 16, 16);
            // ByteBuffer reads big-endian. For a 32-byte result, bytes 16–23 become the most
            // significant half and bytes 24–31 the least significant half.
            long high = bb.getLong();
            long low = bb.getLong();

            return new UUID(high, low);
        } catch (Exception e) {
            Log.e(TAG, "Expected UUID 생성 실패 : " + uuid, e);
            return null;
        }
    }

    /**
     * 30초 단위 TOTP OTP 생성.
     */
    private String getOTP(String otp_key) {
        try {
            return TOTP.key(otp_key, false)
                    .timeStep(TimeUnit.SECONDS.toMillis(OTP_TIMESTEP))
                    .digits(6)
                    .hmacSha1()
                    .build()
                    .value();
        } catch (Exception e) {
            Log.e(TAG, "OTP 생성 실패", e);
            return null;
        }
    }

    /**
     * BLE Scan 성공 처리.
     */
    private void success(PadInfo pad_info, UUID expected_uuid, int rssi) {
        // After stop() has run, any further match is ignored, so onSuccess fires at most once per
        // scan.
        if (!is_scanning) {
            return;
        }

        Log.d(TAG, "================================");
        Log.d(TAG, "BLE 인증 UUID 일치");
        Log.d(TAG, "pad_id : " + pad_info.pad_id);
        Log.d(TAG, "uid : " + pad_info.uid);
        Log.d(TAG, "uuid : " + expected_uuid);
        Log.d(TAG, "rssi : " + rssi);
        Log.d(TAG, "================================");

        // Stops before posting the callback, so later results cannot trigger a second success.
        stop();

        handler.post(() -> {
            if (listener != null) {
                listener.onSuccess(pad_info.pad_id, pad_info.uid, expected_uuid, rssi);
            }
        });
    }

    /**
     * 오류 메시지를 리스너에 전달.
     */
    private void notifyError(String message) {
        handler.post(() -> {
            if (listener != null) {
                listener.onError(message);
            }
        });
    }

    /**
     * BLE Scan 콜백.
     * 스캔 결과의 ServiceUUID를 Expected UUID와 비교. 
     */
    private final ScanCallback scan_callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results delivered after stop or timeout are dropped here.
            if (!is_scanning || result == null) {
                return;
            }

            ScanRecord scan_record = result.getScanRecord();

            if (scan_record == null) {
                return;
            }

            // Only advertised service UUIDs are compared. Records without them return before the
            // refresh, so the expected map is rebuilt only when there is something to compare.
            List<ParcelUuid> service_uuids = scan_record.getServiceUuids();
            if (service_uuids == null || service_uuids.isEmpty()) {
                return;
            }
            
            // OTP 시간 step이 바뀌었으면 예상 UUID 갱신
            refreshExpectedUUIDs();
            // 예상 UUID 목록이 없으면 BLE 인증이 진행될 수 없으므로 종료
            if (expected_uuid_map.isEmpty()) {
                return;
            }

            // 스캔 중 수신한 모든 Service UUID를 하나씩 비교
            for (ParcelUuid parcel_uuid : service_uuids) {
                if (parcel_uuid == null) {
                    continue;
                }
                // 스캔 중 수신한 UUID
                UUID received_uuid = parcel_uuid.getUuid();

                Log.d(TAG, "수신 UUID : " + received_uuid + " / RSSI : " + result.getRssi());

                // The lookup matches when both 64-bit halves of the UUID are equal.
                PadInfo pad_info = expected_uuid_map.get(received_uuid);
                if (pad_info == null) {
                    continue;
                }

                // BLE 스캔에서 받은 UUID 값과 예상 UUID 값과 일치했을 때
                // 인증 성공 처리하고 스캔 중지
                success(pad_info, received_uuid, result.getRssi());
                // The first matching service UUID ends the scan. Any remaining UUIDs in the record
                // are not checked.
                return;
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Log.e(TAG, "BLE Scan 실패 : " + errorCode);
            // Scanning stops before the error is posted, so the timeout and any late results are
            // discarded.
            stop();
            handler.post(() -> {
                if (listener != null) {
                    listener.onError("BLE Scan 실패 : " + errorCode);
                }
            });
        }
    };

    /**
     * BLE Scan Timeout 처리.
     */
    private final Runnable timeout_runnable = () -> {
        // Does nothing if success or stop already ended the scan.
        if (!is_scanning) {
            return;
        }

        Log.d(TAG, "BLE Scan Timeout");

        stop();

        // Called directly rather than posted, because this runnable already runs on the main
        // looper.
        if (listener != null) {
            listener.onTimeout();
        }
    };
}
