/*
 * Scans BLE advertisements for a service UUID that equals one derived for a known pad from a
 * time-based one-time password and the pad's uid. The constructor parses pad JSON into PadInfo
 * entries, each holding an OTP key made from its uid. start() builds the expected UUID map and
 * runs an unfiltered low-latency scan with a 10-second timeout. Each scan result rebuilds the map
 * when the 30-second OTP step has changed, and the first match stops the scan and reports the pad.
 * Success, timeout and error reach the Listener on the main looper.
 */
package com.dranotia.android.skep.worker.util;

import android.annotation.SuppressLint;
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

import com.dranotia.android.skep.worker.util.otp.TOTP;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 설명 : 동적 UUID 스캔 클래스
 */

public class DynamicBLEScanner {
    private static final String TAG = "devlog_ble_scan";

    /**
     * Ten seconds in milliseconds; if nothing matches by then, the scan stops and onTimeout fires.
     */
    private static final long SCAN_TIMEOUT = 10 * 1000L;
    /**
     * OTP step length in seconds, used both for the OTP and for the step number that decides when
     * the map is rebuilt.
     */
    private static final int OTP_TIMESTEP = 30;

    private final Context context;
    /**
     * Main-looper handler: the timeout runs on it and every listener call is posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothAdapter bluetooth_adapter;
    private BluetoothLeScanner bluetooth_scanner;

    private final ArrayList<PadInfo> pad_info_list = new ArrayList<>();
    /**
     * Maps each UUID expected in the current OTP step to its pad; it is cleared and rebuilt, never
     * merged.
     */
    private final HashMap<UUID, PadInfo> expected_uuid_map = new HashMap<>();

    private Listener listener;

    /**
     * Guards against a double start and against callbacks that arrive after stop.
     */
    private boolean is_scanning = false;
    /**
     * -1 matches no real step, so the first refresh always rebuilds the map; start() resets it.
     */
    private long last_otp_step = -1;

    // BLE 서비스 UUID 필터 없이 스캔 후 수신된 serviceUUIDs만 검사
    private final ScanCallback scan_callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (!is_scanning || result == null) {
                return;
            }

            ScanRecord scan_record = result.getScanRecord();

            if (scan_record == null) {
                return;
            }

            List<ParcelUuid> service_uuids = scan_record.getServiceUuids();

            if (service_uuids == null || service_uuids.isEmpty()) {
                return;
            }

            // Rechecked for each result, so a scan spanning a step boundary switches to the new
            // UUIDs; once the step changes, UUIDs from the previous step no longer match.
            refreshExpectedUUIDs();

            if (expected_uuid_map.isEmpty()) {
                return;
            }

            for (ParcelUuid parcel_uuid : service_uuids) {
                if (parcel_uuid == null) {
                    continue;
                }

                UUID received_uuid = parcel_uuid.getUuid();

                Log.d(TAG, "수신 UUID : " + received_uuid + " / RSSI : " + result.getRssi());

                PadInfo pad_info = expected_uuid_map.get(received_uuid);

                if (pad_info == null) {
                    continue;
                }

                // The first matching UUID ends the loop; success stops the scan, so later results
                // are ignored.
                success(pad_info, received_uuid, result.getRssi());
                break;
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Log.e(TAG, "BLE Scan 실패 : " + errorCode);

            // Stops before notifying, so the listener sees isScanning() return false.
            stop();

            handler.post(() -> {
                if (listener != null) {
                    listener.onError("BLE Scan 실패 : " + errorCode);
                }
            });
        }
    };

    /**
     * Already running on the main looper, so the listener is called directly; the flag check
     * covers a scan that stopped first.
     */
    private final Runnable timeout_runnable = () -> {
        if (!is_scanning) {
            return;
        }

        Log.d(TAG, "BLE Scan Timeout");

        stop();

        Listener listener_ref = listener;

        if (listener_ref != null) {
            listener_ref.onTimeout();
        }
    };

    public interface Listener {
        void onSuccess(String pad_id, String uid, UUID matched_uuid, int rssi);

        void onTimeout();

        void onError(String message);
    }

    /**
     * Pad entry created only by parsePads; otp_key is derived from uid.
     */
    private static class PadInfo {
        String pad_id;
        String uid;
        String otp_key;

        PadInfo(String pad_id, String uid, String otp_key) {
            this.pad_id = pad_id;
            this.uid = uid;
            this.otp_key = otp_key;
        }
    }

    public DynamicBLEScanner(Context context, ArrayList<String> json_pad_list, Listener listener) {
        // The application context is kept so the scanner does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.listener = listener;

        BluetoothManager bluetooth_manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetooth_manager != null) {
            bluetooth_adapter = bluetooth_manager.getAdapter();
        }

        // The pad list is fixed after construction; there is no other call that changes it.
        parsePads(json_pad_list);
    }

    // JSON PAD 리스트 파싱 및 OTP 키 생성
    private void parsePads(ArrayList<String> json_pad_list) {
        // A null or empty string, a missing pad_id or uid, a failed OTP key or bad JSON skips just
        // that entry; for example, {"pad_id":"A"} has an empty uid and is skipped.
        pad_info_list.clear();

        if (json_pad_list == null || json_pad_list.isEmpty()) {
            Log.e(TAG, "ARRAY_PADS 없음");
            return;
        }

        for (String json_pad : json_pad_list) {
            if (json_pad == null || json_pad.isEmpty()) {
                continue;
            }

            try {
                JSONObject jsonObject = new JSONObject(json_pad);

                String pad_id = jsonObject.optString("pad_id", "");
                String uid = jsonObject.optString("uid", "");

                if (pad_id.isEmpty() || uid.isEmpty()) {
                    Log.e(TAG, "PAD 데이터 누락 : " + json_pad);
                    continue;
                }

                String otp_key = EncryptionData.makeOtpKey(uid);

                if (otp_key == null || otp_key.isEmpty()) {
                    Log.e(TAG, "OTP KEY 생성 실패 : " + pad_id);
                    continue;
                }

                pad_info_list.add(new PadInfo(pad_id, uid, otp_key));

                Log.d(TAG, "PAD 등록 : " + pad_id + " / uid : " + uid);
            } catch (Exception e) {
                Log.e(TAG, "PAD 데이터 파싱 실패 : " + json_pad, e);
            }
        }

        Log.d(TAG, "BLE 대상 PAD 수 : " + pad_info_list.size());
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // A second start while scanning is ignored without an error.
        if (is_scanning) {
            Log.d(TAG, "BLE Scan 이미 실행중");
            return;
        }

        // Each failed check posts onError and leaves is_scanning false.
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

            // Forces refreshExpectedUUIDs to rebuild instead of reusing a map left from an earlier
            // run in the same step.
            last_otp_step = -1;

            refreshExpectedUUIDs();

            if (expected_uuid_map.isEmpty()) {
                notifyError("BLE 인증 정보를 생성할 수 없습니다.");
                return;
            }

            Log.d(TAG, "================================");
            Log.d(TAG, "BLE Scan 시작");
            Log.d(TAG, "검색 PAD 수 : " + pad_info_list.size());
            Log.d(TAG, "Expected UUID 수 : " + expected_uuid_map.size());
            Log.d(TAG, "================================");

            ScanSettings scan_settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // Set before startScan so that results delivered at once are not dropped by the
            // callback's guard.
            is_scanning = true;

            // UUID 서비스 필터 없이 전체 BLE 광고를 수신
            bluetooth_scanner.startScan(null, scan_settings, scan_callback);

            // Removing first keeps exactly one timeout pending.
            handler.removeCallbacks(timeout_runnable);
            handler.postDelayed(timeout_runnable, SCAN_TIMEOUT);
        } catch (SecurityException e) {
            // Reset here because the flag was set before startScan, which may be what threw.
            is_scanning = false;
            Log.e(TAG, "BLE Scan 권한 오류", e);
            notifyError("BLE 권한이 없습니다.");
        } catch (Exception e) {
            is_scanning = false;
            Log.e(TAG, "BLE Scan 시작 실패", e);
            notifyError("BLE Scan 시작에 실패했습니다.");
        }
    }

    @SuppressLint("MissingPermission")
    public void stop() {
        // The timeout is removed even when no scan is running.
        handler.removeCallbacks(timeout_runnable);

        if (!is_scanning) {
            return;
        }

        // Cleared before stopScan so any result delivered meanwhile is ignored.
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

    public boolean isScanning() {
        return is_scanning;
    }

    // 현재 OTP 단계 기준으로 Expected UUID 생성
    private void refreshExpectedUUIDs() {
        long timestep_millis = TimeUnit.SECONDS.toMillis(OTP_TIMESTEP);
        // Step number is whole 30-second periods since the epoch; at 1,000,000 ms it is 1,000,000
        // / 30,000 = 33.
        long current_otp_step = System.currentTimeMillis() / timestep_millis;

        // An empty map is rebuilt on every call, so pads whose OTP or UUID failed are retried.
        if (last_otp_step == current_otp_step && !expected_uuid_map.isEmpty()) {
            return;
        }

        expected_uuid_map.clear();
        last_otp_step = current_otp_step;

        Log.d(TAG, "--------------------------------");
        Log.d(TAG, "Expected UUID 갱신");

        for (PadInfo pad_info : pad_info_list) {
            String otp = getOTP(pad_info.otp_key);

            if (otp == null || otp.isEmpty()) {
                Log.e(TAG, "OTP 생성 실패 : " + pad_info.pad_id);
                continue;
            }

            UUID expected_uuid = generateUUID(otp, pad_info.uid);

            if (expected_uuid == null) {
                Log.e(TAG, "UUID 생성 실패 : " + pad_info.pad_id);
                continue;
            }

            expected_uuid_map.put(expected_uuid, pad_info);

            Log.d(TAG, "pad_id : " + pad_info.pad_id);
            Log.d(TAG, "uid : " + pad_info.uid);
            Log.d(TAG, "expected_uuid : " + expected_uuid);
        }

        Log.d(TAG, "Expected UUID 수 : " + expected_uuid_map.size());
        Log.d(TAG, "--------------------------------");
    }

    private UUID generateUUID(String otp, String uid) {
        try {
            // The plaintext joins the OTP and uid with an underscore, so "123456" and "U1" give
            // "123456_U1".
            String raw_value = otp + "_" + uid;
            String encrypted = EncryptionData.encode_AES256(raw_value);

            // Line breaks are stripped from the Base64 text before decoding.
            String cleaned = encrypted
                    .replace("\n", "")
                    .replace("\r", "");

            byte[] encrypted_bytes = Base64.decode(cleaned, Base64.DEFAULT);

            // A result under 16 bytes yields null, and the pad gets no expected UUID for this
            // step.
            if (encrypted_bytes.length < 16) {
                Log.e(TAG, "AES 결과가 16byte보다 작음 : " + uid);
                return null;
            }

            // Uses the last 16 bytes; for 32 bytes of output that is bytes 16 to 31, read
            // big-endian as two longs.
            ByteBuffer buffer = ByteBuffer.wrap(
                    encrypted_bytes,
                    encrypted_bytes.length - 16,
                    16
            );

            long most_sig_bits = buffer.getLong();
            long least_sig_bits = buffer.getLong();

            return new UUID(most_sig_bits, least_sig_bits);
        } catch (Exception e) {
            Log.e(TAG, "Expected UUID 생성 실패 : " + uid, e);
            return null;
        }
    }

    private String getOTP(String otp_key) {
        try {
            // Six-digit HMAC-SHA1 TOTP with the 30-second step; any exception yields null, so the
            // pad is skipped.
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

    // 인증 성공 처리
    private void success(PadInfo pad_info, UUID matched_uuid, int rssi) {
        // Ignores a match found after the scan has already stopped.
        if (!is_scanning) {
            return;
        }

        Log.d(TAG, "================================");
        Log.d(TAG, "BLE 인증 UUID 일치");
        Log.d(TAG, "pad_id : " + pad_info.pad_id);
        Log.d(TAG, "uid : " + pad_info.uid);
        Log.d(TAG, "uuid : " + matched_uuid);
        Log.d(TAG, "rssi : " + rssi);
        Log.d(TAG, "================================");

        stop();

        handler.post(() -> {
            Listener listener_ref = listener;

            if (listener_ref != null) {
                listener_ref.onSuccess(pad_info.pad_id, pad_info.uid, matched_uuid, rssi);
            }
        });
    }

    /**
     * Always posts, so onError runs after the current call returns, even when start() is on the
     * main thread.
     */
    private void notifyError(String message) {
        handler.post(() -> {
            Listener listener_ref = listener;

            if (listener_ref != null) {
                listener_ref.onError(message);
            }
        });
    }
}
