/*
 * Runs the startup checks as a chain before the main screen opens: device admin activation, then
 * Samsung Knox license activation, then, for a joined user only, whether this app's blocking
 * accessibility service is enabled. Each step calls the next only on success: checkDeviceAdmin
 * leads to activateKnoxLicense, the license broadcast reaches handleKnoxLicenseResult, which calls
 * checkAccessibility, which ends in completeCheck. Any failure goes through
 * showErrorAndMoveSplash. Both endings set checkCompleted, so every guarded method and onResume
 * stop acting. The waiting flags record which settings screen was opened, so onActivityResult and
 * onResume can resume the chain on return.
 */
package com.dranotia.android.skep.worker.activity.intro;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.main.MainActivity;
import com.dranotia.android.skep.worker.control.AccessibilityBlockService;
import com.dranotia.android.skep.worker.control.DeviceAdminManager;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.dialog.AccessibilityGuideDialog;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;
import java.util.List;

public class CheckActivity extends BaseActivity {

    private static final String TAG = "CheckActivity";

    // 접근성 설정 화면에서 복귀했는지 확인하기 위한 preference
    private static final String ACCESSIBILITY_PREF = "accessibility";
    /**
     * Written true just before the accessibility settings screen opens, and reset to false on
     * create, on any successful or skipped accessibility check, and on error; nothing in this
     * class reads it back.
     */
    private static final String ACCESSIBILITY_RETURN = "return_skep";

    // DeviceAdminReceiver 컴포넌트
    public static ComponentName componentName;

    // 기기 관리자 활성화 요청 코드
    private static final int REQ_DEVICE_POLICY_MANAGER = 1001;

    /**
     * May be null when the system service is unavailable, so each use checks it first.
     */
    private DevicePolicyManager devicePolicyManager;

    // 기기 관리자 활성화 화면으로 이동했는지 확인하는 변수
    private boolean waitingDeviceAdmin = false;

    // Knox 라이선스 활성화 중인지 확인하는 변수
    private boolean activatingKnox = false;

    // 시작 전 확인 과정이 끝났는지 체크 - 기기관리자 활성화, Knox 라이선스 활성화, 접근성 확인이 모두 완료된 상태
    private boolean checkCompleted = false;

    // Knox receiver 등록 여부
    private boolean knoxReceiverRegistered = false;

    // 접근성 설정 화면으로 이동한 후 복귀했는지 확인하기 위한 변수
    private boolean waitingAccessibility = false;

    // 접근성 안내 팝업창
    private AccessibilityGuideDialog accessibilityGuideDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        
        TextView version = findViewById(R.id.text_version);
        version.setText(UtilManager.getInstance(this).getAppVersion());

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Must be set before checkDeviceAdmin, which passes it to isAdminActive and to the
        // add-admin intent.
        componentName = new ComponentName(this, DeviceAdminManager.class);

        // Registered before any license request so the result broadcast cannot arrive before the
        // receiver exists; the stored return flag is then reset so a previous run leaves no stale
        // value.
        registerKnoxLicenseReceiver();
        clearAccessibilityReturn();

        // 기기 관리자 활성화 확인 시작
        checkDeviceAdmin();
    }

    private boolean isJoined() {
        // Defaults to false when nothing is stored, so a fresh install counts as not joined and
        // skips the accessibility step.
        return SharedPreferenceManager.getInstance(this).getBool(SharedPreferenceManager.BOOL_JOIN, false);
    }

    /**
     * Reached only after a successful Knox license result; when the service is off, the guide
     * dialog is shown and the chain continues later in onResume.
     */
    private void checkAccessibility() {
        // 접근성은 가입 이후에만 필요하므로 미가입 상태에서는 건너뜀
        if (!isJoined()) {
            waitingAccessibility = false;
            clearAccessibilityReturn();
            completeCheck();
            return;
        }

        if (isAccessibilityEnabled()) {
            waitingAccessibility = false;
            clearAccessibilityReturn();
            completeCheck();
        } else {
            showAccessibilityGuide();
        }

    }

    private void showAccessibilityGuide() {
        // A finished screen or completed check must not open a new dialog, and the second guard
        // stops a second dialog from stacking when onResume and checkAccessibility both try to
        // show it.
        if (isFinishing() || checkCompleted) return;
        if (accessibilityGuideDialog != null && accessibilityGuideDialog.isShowing()) return;

        accessibilityGuideDialog = new AccessibilityGuideDialog(this);

        // 확인 클릭하면 접근성 설정 화면으로 이동한 사실을 저장한다.
        // 화면을 다시 들어오면 이 값을 보고 접근성 설정 확인이 됐는지 검사할 수 있다.
        accessibilityGuideDialog.setConfirmListener(v -> {
            accessibilityGuideDialog.dismiss();
            accessibilityGuideDialog = null;

            // Set before startActivity so that when the user comes back, onResume sees
            // waitingAccessibility and re-checks the service instead of doing nothing.
            waitingAccessibility = true;
            bool_move = true;

            getSharedPreferences(ACCESSIBILITY_PREF, MODE_PRIVATE).edit().putBoolean(ACCESSIBILITY_RETURN, true).apply();

            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
        });

        accessibilityGuideDialog.show();
    }

    private void clearAccessibilityReturn() {
        getSharedPreferences(ACCESSIBILITY_PREF, MODE_PRIVATE).edit().putBoolean(ACCESSIBILITY_RETURN, false).apply();
    }

    private boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (accessibilityManager == null) {
            return false;
        }

        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so the match below
        // does not depend on how the block service declares its feedback.
        List<AccessibilityServiceInfo> services = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        for (AccessibilityServiceInfo service : services) {
            // Entries without resolve or service info cannot be matched by package and class, so
            // they are skipped rather than dereferenced.
            if (service.getResolveInfo() == null || service.getResolveInfo().serviceInfo == null) {
                continue;
            }

            String packageName = service.getResolveInfo().serviceInfo.packageName;
            String className = service.getResolveInfo().serviceInfo.name;

            // 우리 앱의 차단 접근성 서비스가 켜져 있으면 true
            if (getPackageName().equals(packageName) && AccessibilityBlockService.class.getName().equals(className)) {
                return true;
            }
        }

        return false;
    }

    private void registerKnoxLicenseReceiver() {
        // Guarded by the flag because activateKnoxLicense calls this again and a second
        // registration of the same receiver is not wanted.
        if (knoxReceiverRegistered) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");

        try {
            // 라이선스 결과는 시스템에서만 전달되므로 다른 앱에는 노출하지 않는다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered with an explicit not-exported flag; older
                // versions use the two-argument form. On failure the flag stays false, so
                // activateKnoxLicense will try again.
                registerReceiver(knoxLicenseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(knoxLicenseReceiver, filter);
            }
            knoxReceiverRegistered = true;
            Log.d(TAG, "Knox 라이선스 Receiver 등록");
        } catch (Exception e) {
            Log.e(TAG, "Knox 라이선스 Receiver 등록 실패", e);
        }
    }

    private void unregisterKnoxLicenseReceiver() {
        // The flag is cleared even when unregisterReceiver throws, so onDestroy never retries a
        // failed unregistration.
        if (!knoxReceiverRegistered) return;

        try {
            unregisterReceiver(knoxLicenseReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Knox 라이선스 Receiver 해제 실패", e);
        }

        knoxReceiverRegistered = false;
    }

    private void checkDeviceAdmin() {
        // A null DevicePolicyManager ends the chain at the splash screen instead of throwing on
        // isAdminActive.
        if (checkCompleted || isFinishing()) return;

        if (devicePolicyManager == null) {
            showErrorAndMoveSplash("기기 관리자 서비스를 사용할 수 없습니다.");
            return;
        }

        if (devicePolicyManager.isAdminActive(componentName)) {
            Log.d(TAG, "기기관리자 이미 활성화됨");
            activateKnoxLicense();
        } else {
            Log.d(TAG, "기기관리자 비활성화 - 활성화 요청");
            requestDeviceAdmin();
        }
    }

    /**
     * 기기 관리자 권한 요청 화면을 띄운다.
     * 결과는 onActivityResult에서 받는다.
     */
    private void requestDeviceAdmin() {
        if (checkCompleted || isFinishing()) return;

        // Set before launching so that onResume can continue once the admin is active;
        // onActivityResult clears it first, and the activatingKnox guard turns any repeated
        // activateKnoxLicense call into a no-op.
        waitingDeviceAdmin = true;
        bool_move = true;

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        intent.putExtra( DevicePolicyManager.EXTRA_ADD_EXPLANATION, "기기 관리자 권한이 필요합니다.");

        startActivityForResult(intent, REQ_DEVICE_POLICY_MANAGER);
    }

    /**
     * 기기관리자 활성화가 끝난 뒤 Knox 라이선스를 활성화한다.
     * SAMSUNG Knox 장치에서만 동작하도록 먼저 제한한다.
     */
    private void activateKnoxLicense() {
        if (activatingKnox || checkCompleted || isFinishing()) return;

        // Compared case-insensitively, so "Samsung" or "SAMSUNG" also pass; any other manufacturer
        // stops before Knox classes are used.
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            showErrorAndMoveSplash("삼성 Knox를 지원하지 않는 기기입니다.");
            return;
        }

        String licenseKey = JniManager.getInstance().getData("KNOX_COM_KEY");

        // A null key or one of only spaces, such as "  ", trims to empty and stops the chain.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            showErrorAndMoveSplash("Knox 라이선스 키를 확인할 수 없습니다.");
            return;
        }

        KnoxEnterpriseLicenseManager manager;

        // Both a thrown exception and a null instance lead to the same error message and the
        // splash screen.
        try {
            manager = KnoxEnterpriseLicenseManager.getInstance(this);
        } catch (Exception e) {
            Log.e(TAG, "KnoxEnterpriseLicenseManager 생성 실패", e);
            showErrorAndMoveSplash("Knox 라이선스 관리자를 실행할 수 없습니다.");
            return;
        }

        if (manager == null) {
            showErrorAndMoveSplash("Knox 라이선스 관리자를 실행할 수 없습니다.");
            return;
        }

        // Knox 라이선스 결과 수신이 필요하므로 요청 직전에도 receiver 등록 상태를 한 번 확인한다.
        if (!knoxReceiverRegistered) {
            registerKnoxLicenseReceiver();
        }

        // Set before the request so the receiver accepts the result; if the request throws, it is
        // reset before going to the splash screen.
        activatingKnox = true;
        bool_move = true;

        try {
            Log.d(TAG, "Knox 라이선스 활성화 요청");
            // The outcome is taken from the broadcast handled by knoxLicenseReceiver, not from
            // this call, so the chain pauses here until that broadcast arrives.
            manager.activateLicense(licenseKey);
        } catch (Exception e) {
            Log.e(TAG, "Knox 라이선스 활성화 요청 실패", e);
            activatingKnox = false;
            showErrorAndMoveSplash("Knox 라이선스 활성화 요청에 실패했습니다.");
        }
    }

    /**
     * Knox 라이선스 결과 브로드캐스트를 받는 영역이다.
     */
    private final BroadcastReceiver knoxLicenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (!"com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(action)) return;

            // Missing extras default to -1, so a broadcast without a result type is ignored below
            // and one without an error code counts as a failure.
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);

            int resultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", -1);

            String licenseStatus =
                    intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");

            ArrayList<String> permissions =
                    intent.getStringArrayListExtra("com.samsung.android.knox.intent.extra.LICENSE_GRANTED_PERMISSIONS");

            // Logged for every matching broadcast, including those ignored by the checks below.
            Log.d(TAG, "Knox 실제 부여 권한 : " + permissions);
            Log.d(TAG, "Knox 라이선스 결과 status : " + licenseStatus + ", errorCode : " + errorCode + ", resultType : " + resultType);

            // 활성화 요청 중일 때만 처리하고, 결과 타입 800(활성화 결과)만 처리
            if (!activatingKnox || checkCompleted) return;

            if (resultType != 800) {
                Log.d(TAG, "Knox 라이선스 활성화 결과가 아니므로 무시 : " + resultType);
                return;
            }

            handleKnoxLicenseResult(errorCode);
        }
    };

    private void handleKnoxLicenseResult(int errorCode) {
        if (checkCompleted || isFinishing()) return;

        // Cleared before branching, so any later license broadcast is dropped by the receiver's
        // activatingKnox check. For example, errorCode 0 continues to checkAccessibility, while -1
        // ends at the splash screen with "-1" in the message.
        activatingKnox = false;

        // Knox 라이선스 활성화 성공 시 오류 코드는 0
        if (errorCode == 0) {
            Log.d(TAG, "Knox 라이선스 활성화 성공");
            checkAccessibility();
        } else {
            Log.e(TAG, "Knox 라이선스 활성화 실패 : " + errorCode);
            showErrorAndMoveSplash("Knox 라이선스 활성화에 실패했습니다.\n오류 코드: " + errorCode);
        }
    }

    // 모든 시작 전 확인 과정이 끝났을 때만 호출한다.
    private void completeCheck() {
        // Reached from checkAccessibility and from onResume; the guard keeps a second call from
        // opening the main screen twice.
        if (checkCompleted || isFinishing()) return;

        Log.d(TAG, "기기관리자 / Knox / 접근성 확인 완료");

        // Runs before checkCompleted is set and before navigation; its failures are only logged,
        // so they never block reaching the main screen.
        setAdminNotRemovable();

        checkCompleted = true;
        bool_move = false;

        moveActivity(MainActivity.class);
    }

    /**
     * Knox EnterpriseDeviceManager 기능을 사용해서 관리자 앱 제거 방지를 설정한다.
     *
     * 사용자가 직접 관리자 권한을 제거하지 못하도록 한다.
     * Knox 라이선스가 정상 활성화된 상태에서만 사용한다.
     */
    private void setAdminNotRemovable() {
        // Non-Samsung devices return silently here, unlike activateKnoxLicense, which shows an
        // error.
        if (!"samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            return;
        }

        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(this);

            if (enterpriseDeviceManager == null) {
                Log.e(TAG, "EnterpriseDeviceManager null");
                return;
            }

            // The returned value is only logged; nothing depends on it.
            boolean result = enterpriseDeviceManager.setAdminRemovable(false);
            Log.d(TAG, "setAdminRemovable(false) result : " + result);

        } catch (Exception e) {
            Log.e(TAG, "setAdminRemovable(false) 실패", e);
        }
    }

    private void showErrorAndMoveSplash(String message) {
        // Only the first failure shows a toast; errors after completion are ignored.
        if (checkCompleted || isFinishing()) return;

        // 에러 이후 다시 진입했을 때 이전 상태가 꼬이지 않게 상태값들을 초기화
        activatingKnox = false;
        waitingDeviceAdmin = false;
        waitingAccessibility = false;
        // Marks the chain as finished, so this instance stops reacting to results and resumes; a
        // new check starts from onCreate.
        checkCompleted = true;
        bool_move = false;

        clearAccessibilityReturn();

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        moveActivity(SplashActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of other requests are ignored here.
        if (requestCode != REQ_DEVICE_POLICY_MANAGER) return;

        // On return, onActivityResult runs before onResume, so clearing waitingDeviceAdmin here
        // keeps onResume from repeating the admin check.
        waitingDeviceAdmin = false;
        bool_move = false;

        // The result code is not examined; only the actual admin state decides, so a cancelled
        // screen with the admin still inactive leads to the error.
        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(componentName)) {
            Log.d(TAG, "기기관리자 활성화 완료");
            activateKnoxLicense();
        } else {
            Log.d(TAG, "기기관리자 활성화 안됨");
            showErrorAndMoveSplash("기기 관리자 권한이 필요합니다.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After completion or an error, returning to this screen starts nothing.
        if (checkCompleted) return;

        // 접근성 설정 화면으로 보냈다가 복귀한 경우. 가입 전이면 접근성이 아직 의미 없으므로 바로 메인으로 넘어간다.
        if (waitingAccessibility) {

            if (!isJoined()) {
                waitingAccessibility = false;
                bool_move = false;
                clearAccessibilityReturn();
                completeCheck();
                return;
            }

            // Either way the waiting state is cleared; if the service is still off, the guide is
            // shown again, so the user returns to it after each settings visit until the service
            // is enabled.
            if (isAccessibilityEnabled()) {
                Log.d(TAG, "접근성 권한 활성화 완료");
                waitingAccessibility = false;
                bool_move = false;
                clearAccessibilityReturn();
                completeCheck();
            } else {
                Log.d(TAG, "접근성 권한 아직 비활성화");
                waitingAccessibility = false;
                bool_move = false;
                clearAccessibilityReturn();
                showAccessibilityGuide();
            }
            return;
        }

        // 기기관리자 설정 화면에서 복귀한 경우 다시 활성화 상태를 확인한다.
        if (waitingDeviceAdmin) {
            // If the admin is still inactive, nothing happens here; the failure is handled in
            // onActivityResult.
            if (devicePolicyManager != null && devicePolicyManager.isAdminActive(componentName)) {
                Log.d(TAG, "onResume - 기기관리자 활성화 확인");
                waitingDeviceAdmin = false;
                bool_move = false;
                activateKnoxLicense();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed and the receiver unregistered before super.onDestroy, so neither
        // outlives the activity.
        if (accessibilityGuideDialog != null && accessibilityGuideDialog.isShowing()) {
            accessibilityGuideDialog.dismiss();
        }
        accessibilityGuideDialog = null;

        unregisterKnoxLicenseReceiver();
        super.onDestroy();
    }
}
