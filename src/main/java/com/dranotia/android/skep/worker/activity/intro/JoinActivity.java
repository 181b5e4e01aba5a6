/*
 * Runs the worker sign-up screen: it collects a name, a yyyyMMdd birth date and a phone number,
 * enables Next only when all three are present, and can prefill the phone number from the device
 * once phone permissions are granted. Confirming the entries, with the GPS provider on, fetches an
 * FCM token, saves a new UserInfo through SharedPreferenceManager and calls REGISTER_USER.
 * sendResult then chains REGISTER_DEVICE, after which a polygon GPS check is started and its
 * broadcast is handled by a receiver. An outside, failed or missing polygon result stores the
 * outside state and opens CheckActivity, while an inside result sends REPORT_INOUT, and only a
 * successful reply stores the inside state and opens CheckActivity. The stored UserInfo is the
 * shared record that each step reads back and extends, and is_initial_inout_sending keeps a single
 * REPORT_INOUT in flight.
 */
package com.dranotia.android.skep.worker.activity.intro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.dialog.ResultDialog;
import com.dranotia.android.skep.worker.util.ActivityStackManager;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.certificate.CheckGPS;
import com.dranotia.android.skep.worker.util.network.ApiManager;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API replies arrive through sendResult, which switches on the same name strings passed as the
 * second argument of each callApiGetResult call here.
 */
public class JoinActivity extends BaseActivity {

    // 클래스 기본 TAG 지정한다.
    private static final String TAG = "JoinActivity";

    /**
     * Both constants are sent as the METHOD and POS values of the first REPORT_INOUT, and
     * POS_INTERNAL is also stored as work_pos when that report succeeds.
     */
    private static final String METHOD_GPS = "gps";
    private static final String POS_INTERNAL = "0";

    private EditText edit_name, edit_phone;

    private Button button_next_join;

    private TextView text_birth;

    //USAGE : 선택된 생년월일
    private final Calendar selectedBirthDate = Calendar.getInstance();

    //USAGE : 생년월일 선택 여부
    private boolean isBirthSelected = false;

    /**
     * Created only after REGISTER_DEVICE succeeds and made non-cancelable; it is dismissed before
     * either move to CheckActivity and again in onDestroy.
     */
    private ProgressDialog dialog_progress;

    //USAGE : 안내 다이얼로그
    private MessageDialog dialog_message;

    //USAGE : 가입 실패 안내 다이얼로그
    private ResultDialog dialog_result;

    /**
     * Replaced with a new instance on each start; the previous one is stopped first in
     * restartGpsCheck, the receiver stops it after the first result, and onDestroy stops it as
     * well.
     */
    private CheckGPS gps_check;
    /**
     * Non-null means the receiver is registered: registerReceiver returns early in that case, and
     * onDestroy unregisters it and sets it back to null.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * True from the moment reportInitialIn sends REPORT_INOUT until its reply is handled; while
     * true the receiver ignores further polygon broadcasts, and while false handleInitialInout
     * ignores REPORT_INOUT replies.
     */
    private boolean is_initial_inout_sending = false;

    //USAGE : 전화번호 권한 요청 Permission
    private static final int PERMISSION_RESULT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_join);

        // 입력 컴포넌트 초기화
        edit_name = findViewById(R.id.edit_name);
        edit_phone = findViewById(R.id.edit_phone);
        text_birth = findViewById(R.id.text_birth);
        button_next_join = findViewById(R.id.button_next_join);

        // USAGE : 저장된 사용자 정보를 불러옴.
        UserInfo original = SharedPreferenceManager.getInstance(JoinActivity.this).getUserInfo();

        // USAGE : 가입 화면 재진입 시에도 이전 입력값 유지.
        if (original != null) {
            // These restored values are set before the TextWatcher is attached, so they do not
            // trigger updateNextButton; the call at the end of onCreate sets the initial button
            // state.
            edit_name.setText(original.user_name);
            edit_phone.setText(original.phone_num);

            // A blank or null stored birth leaves the label at its layout text and isBirthSelected
            // false.
            if (original.user_birth != null && !original.user_birth.trim().isEmpty()) {
                text_birth.setText(original.user_birth);

                // Only an 8-character value is parsed back, for example "19950307" gives year
                // 1995, month index 2 and day 7; any other non-blank value is shown but leaves
                // isBirthSelected false, so Next stays disabled until a date is picked.
                if (original.user_birth.length() == 8) {
                    try {
                        // All three parses run before any set call, so a non-numeric part throws
                        // before selectedBirthDate is changed.
                        int year = Integer.parseInt(original.user_birth.substring(0, 4));
                        // Calendar months are zero-based, so "03" becomes 2 here and
                        // getBirthDateText adds 1 back.
                        int month = Integer.parseInt(original.user_birth.substring(4, 6)) - 1;
                        int day = Integer.parseInt(original.user_birth.substring(6, 8));

                        selectedBirthDate.set(Calendar.YEAR, year);
                        selectedBirthDate.set(Calendar.MONTH, month);
                        selectedBirthDate.set(Calendar.DAY_OF_MONTH, day);

                        isBirthSelected = true;
                    } catch (Exception e) {
                        Log.e(TAG, "저장된 생년월일 파싱 실패 : " + original.user_birth, e);
                        // The parse failed, so the text is still shown but the picker opens at its
                        // default date and Next stays disabled.
                        isBirthSelected = false;
                    }
                }
            }
        }

        //USAGE : 뒤로 가기 버튼 클릭
        findViewById(R.id.button_back_join).setOnClickListener(v -> {
            // USAGE : 약관 → 입력 화면 복귀 후 뒤로가기 누를 때 다시 입력 화면이 아니라 약관 화면으로 이동하게 함.
            ActivityStackManager.getInstance().popStack();
            // The stack entry is popped before moving so that a later back press from the terms
            // screen does not return here.
            moveActivity(TermsActivity.class);
        });

        //USAGE : 생년월일 선택
        findViewById(R.id.layout_birth).setOnClickListener(v -> showBirthDatePicker());

        // One watcher is shared by the name and phone fields; only onTextChanged is used, to
        // recompute the Next button on every edit.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        edit_name.addTextChangedListener(textWatcher);
        edit_phone.addTextChangedListener(textWatcher);

        //USAGE : 전화 권한 체크
        checkPhonePermission();

        //USAGE : 다음 버튼 클릭
        button_next_join.setOnClickListener(v -> dialogShow());

        // Sets the button state for the restored values, since the setText calls above ran before
        // the watcher existed.
        updateNextButton();
    }

    // USAGE : 전호번호 수집 권한 확인
    private void checkPhonePermission() {
        // When permission is missing, the explanation is shown first and the system request is
        // made only from its button; the outcome arrives in onRequestPermissionsResult under
        // PERMISSION_RESULT.
        if (!hasPhonePermission()) {
            dialog_message = new MessageDialog(JoinActivity.this, MessageDialog.BUTTON_ONE,
                    "전화 권한", "전화 권한을 허용 하면 전화번호가 자동으로 입력됩니다. "
                    + "허용받은 권한은 전화번호 수집 이외의 용도로는 사용되지 않습니다.", "확인");

            dialog_message.setSingleListener(v -> {
                dialog_message.dismiss();
                ActivityCompat.requestPermissions(
                        JoinActivity.this,
                        getPhonePermissions(),
                        PERMISSION_RESULT
                );
            });

            // Set while the permission flow is pending and cleared in onRequestPermissionsResult
            // whatever the outcome.
            bool_move = true;

            dialog_message.show();
        } else {
            // 권한허용
            setPhoneNumber();
        }
    }

    // USAGE : 단말 버전마다 다른 전화번호 권한 정책 처리
    private boolean hasPhonePermission() {
        // On API 26 and above both READ_PHONE_STATE and READ_PHONE_NUMBERS must be granted; below
        // that only READ_PHONE_STATE is checked.
        boolean phoneStateGranted = ActivityCompat.checkSelfPermission(
                JoinActivity.this,
                Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED;

        // Android 8.0 이상은 READ_PHONE_NUMBERS 권한도 필요할 수 있음
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean phoneNumbersGranted = ActivityCompat.checkSelfPermission(
                    JoinActivity.this,
                    Manifest.permission.READ_PHONE_NUMBERS
            ) == PackageManager.PERMISSION_GRANTED;

            return phoneStateGranted && phoneNumbersGranted;
        }

        return phoneStateGranted;
    }

    // USAGE : 요청 권한 구성
    private String[] getPhonePermissions() {
        // Requests exactly the permissions hasPhonePermission checks for the running API level, so
        // granting all of them satisfies that check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS
            };
        }

        return new String[]{
                Manifest.permission.READ_PHONE_STATE
        };
    }

    //USAGE : 기기에서 전화번호 조회해서 자동 입력
    private void setPhoneNumber() {
        try {
            TelephonyManager tm =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (tm == null) {
                Log.e(TAG, "TelephonyManager is null");
                return;
            }

            // Both callers reach this only after the phone permissions are confirmed: the granted
            // branch of checkPhonePermission or a fully granted request result.
            @SuppressLint("MissingPermission")
            String unProcessedPhoneNumber = tm.getLine1Number();

            //USAGE : 디바이스에서 핸드폰 번호 조회 불가능 한 경우
            if (unProcessedPhoneNumber == null || unProcessedPhoneNumber.trim().isEmpty()) {
                Log.d(TAG, "전화번호를 불러올 수 없습니다.");
                return;
            }

            //USAGE : 한국 번호가 +82 형태로 들어오는 경우 0으로 변환
            if (unProcessedPhoneNumber.startsWith("+82")) {
                // The escaped regex replaces only the leading country code, for example
                // "+821012345678" becomes "01012345678".
                unProcessedPhoneNumber = unProcessedPhoneNumber.replaceFirst("\\+82", "0");
            }

            // Setting the text fires the TextWatcher, so the Next button is re-evaluated.
            edit_phone.setText(unProcessedPhoneNumber);

        } catch (SecurityException | NullPointerException e) {
            // A missing permission or a null inside the telephony call is only logged; the phone
            // field is left unchanged.
            Log.e(TAG, "전화번호 조회 실패", e);
        }
    }

    /**
     * Runs in two phases: it only prompts for location settings when GPS is off, and otherwise
     * asks the user to confirm the entries before registration starts.
     */
    private void dialogShow() {
        LocationManager lm =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // A missing LocationManager is treated like a disabled GPS provider.
        if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // 1. GPS 비활성: 안내 후 위치 설정 화면으로 이동
            dialog_message = new MessageDialog(JoinActivity.this, MessageDialog.BUTTON_ONE,
                    "위치 서비스 활성화", "현재 위치를 확인하기 위해 " +
                    "위치 서비스를 활성화 해주세요. 위치 정보 [사용]으로 변경", "활성화 시키기");

            dialog_message.show();

            dialog_message.setSingleListener(v -> {
                dialog_message.dismiss();
                Intent moveSetting = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                );
                startActivity(moveSetting);
            });

            // Registration does not continue after returning from settings; the user must tap Next
            // again.
            return;
        }

        // 2. 입력 내용 확인
        dialog_message = new MessageDialog(JoinActivity.this, MessageDialog.BUTTON_TWO,
                "입력 확인", "입력한 내용이 맞으시면 '확인' 버튼을 눌러주세요.\n" +
                "이름 : " + edit_name.getText().toString() +
                "\n생년월일 : " + text_birth.getText().toString() +
                "\n핸드폰 번호 : " + PhoneNumberUtils.formatNumber(edit_phone.getText().toString()),
                "확인", "수정");
        dialog_message.show();

        // Confirming builds a new UserInfo instead of editing the restored one, so fields not set
        // here, such as user_no, stay at UserInfo's defaults until a server reply fills them.
        dialog_message.setConfirmListener(v -> {
            dialog_message.dismiss();

            UserInfo userInfo = new UserInfo();
            userInfo.user_name = edit_name.getText().toString().trim();
            // Takes the displayed text, which is the getBirthDateText result after a pick or the
            // restored stored value.
            userInfo.user_birth = text_birth.getText().toString();
            userInfo.phone_num = edit_phone.getText().toString().trim();
            userInfo.user_type = "0";
            userInfo.app_status = UserInfo.STATE_MDM_RELEASE;
            userInfo.app_version = UtilManager.getInstance(JoinActivity.this).getAppVersion();
            userInfo.os_type = "0";
            userInfo.os_version = Build.VERSION.RELEASE;
            userInfo.device_model = Build.MODEL;

            // Token retrieval is asynchronous; nothing is saved or sent until it completes, and on
            // failure the user stays on this screen and can confirm again.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.e(TAG, "FCM 토큰 조회 실패", task.getException());
                    Toast.makeText(JoinActivity.this, "기기 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String token = task.getResult();
                // An empty token is handled like a failed task, so no record is saved without an
                // FCM token.
                if (token == null || token.trim().isEmpty()) {
                    Log.e(TAG, "FCM 토큰이 비어 있습니다.");
                    Toast.makeText(JoinActivity.this, "기기 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                userInfo.fcm_token = token;
                // Saved before REGISTER_USER because the REGISTER_USER reply handler reads this
                // record back to add user_no, company and otp_key, and REGISTER_DEVICE sends
                // fcm_token and the device fields from it.
                SharedPreferenceManager.getInstance(JoinActivity.this).saveUserInfo(userInfo);

                HashMap<String, String> params = new HashMap<>();
                // Parameter names are looked up through JniManager rather than written here; the
                // birth string is sent under the name looked up with "USER_ID".
                params.put(JniManager.getInstance().getData("USER_NAME"), userInfo.user_name);
                params.put(JniManager.getInstance().getData("USER_ID"), userInfo.user_birth);
                params.put(JniManager.getInstance().getData("USER_TYPE"), userInfo.user_type);
                Log.d("trace_api", params.toString());
                // The reply comes back to sendResult under "REGISTER_USER".
                ApiManager.getInstance().callApiGetResult(
                        ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("REGISTER_USER"),
                        "REGISTER_USER",
                        (Context) JoinActivity.this,
                        params
                );
            });
        });

        // Cancel only closes the dialog and leaves the form as it was for editing.
        dialog_message.setCancelListener(v -> dialog_message.dismiss());
    }

    private void showBirthDatePicker() {
        // Works on a separate Calendar, so closing the picker without choosing leaves
        // selectedBirthDate unchanged.
        Calendar calendar = Calendar.getInstance();

        if (isBirthSelected) {
            // Reopens the picker on the previously chosen or restored date.
            calendar.setTimeInMillis(selectedBirthDate.getTimeInMillis());
        } else {
            // USAGE : 생년월일 최초 선택 시에도 2000년대 연도부터 보여줌
            calendar.set(2001, Calendar.JANUARY, 1);
        }

        // These three values are only the picker's starting position; the chosen date arrives in
        // the callback.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    // The picker's month is zero-based like Calendar's, so it can be stored
                    // without adjustment.
                    selectedBirthDate.set(Calendar.YEAR, selectedYear);
                    selectedBirthDate.set(Calendar.MONTH, selectedMonth);
                    selectedBirthDate.set(Calendar.DAY_OF_MONTH, selectedDay);

                    isBirthSelected = true;
                    // For example picking 5 January 2001 gives year 2001, month index 0 and day 5,
                    // shown as "20010105".
                    text_birth.setText(getBirthDateText());

                    //USAGE : 생년월일이 선택되면 resource값으로 검은색으로 변경
                    text_birth.setTextColor(getResources().getColor(R.color.black));

                    // Picking a date does not touch the text fields, so the TextWatcher would not
                    // fire; the button is recomputed here.
                    updateNextButton();
                },
                year,
                month,
                day
        );

        // Dates after the current time cannot be selected.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

        datePickerDialog.show();
    }

    private void updateNextButton() {
        // Whitespace-only text counts as empty, matching the trimming applied when the UserInfo is
        // built.
        boolean hasName = !edit_name.getText().toString().trim().isEmpty();
        boolean hasBirth = isBirthSelected;
        boolean hasPhone = !edit_phone.getText().toString().trim().isEmpty();

        boolean canNext = hasName && hasBirth && hasPhone;

        button_next_join.setEnabled(canNext);
        // A disabled button is drawn at 40% opacity.
        button_next_join.setAlpha(canNext ? 1.0f : 0.4f);
    }

    private String getBirthDateText() {
        // A four-digit year is printed in full by %02d, so the result is 8 digits, yyyyMMdd, which
        // is the length onCreate parses back.
        return String.format(
                Locale.getDefault(),
                "%02d%02d%02d",
                selectedBirthDate.get(Calendar.YEAR),
                selectedBirthDate.get(Calendar.MONTH) + 1,
                selectedBirthDate.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Shown by sendResult when REGISTER_USER or REGISTER_DEVICE reports a non-zero status.
     */
    private void showRegisterFailDialog() {
        // USAGE : 화면이 이미 종료 중이면 인증 실패 다이얼로그를 띄우지 않음.
        if (isFinishing()) {
            return;
        }

        // USAGE : 이전 가입 실패 다이얼로그가 남아 있으면 중복 표시/Window leak 방지
        if (dialog_result != null && dialog_result.isShowing()) {
            // The old dialog is dismissed before the reference is replaced so it is not left
            // showing.
            dialog_result.dismiss();
        }

        dialog_result = new ResultDialog(
                JoinActivity.this,
                R.drawable.icon_fail,
                "인증 실패",
                null,
                "입력하신 정보가 등록 정보와 다릅니다.\n" +
                        "문제가 계속되면 담당자에게 문의해 주세요.",
                null,
                null,
                "다시 입력",
                null
        );
        // The form is not cleared, so the user can correct the entries and confirm again.
        dialog_result.show();
    }

    // 역할 : 최초 설치 직후 현재 GPS 체크 결과를 기준으로 REPORT_INOUT을 전송한다.
    // 요청 시점 : DEVICE_NO 저장 후 GPS_CHECK_TYPE_POLYGON 최초 응답이 들어온 경우
    // 응답 시점 : REPORT_INOUT 성공/실패 API 응답을 받았을 때
    private void reportInitialIn() {
        // USAGE : GPS 최초 체크가 중복 호출되어도 REPORT_INOUT은 한 번만 전송한다.
        if (is_initial_inout_sending) {
            // A REPORT_INOUT is already waiting for its reply.
            Log.d("trace_gps", "최초 입문 REPORT_INOUT 이미 처리중");
            return;
        }

        // Read from storage because user_no is only present after the REGISTER_USER reply was
        // saved there.
        UserInfo original = SharedPreferenceManager.getInstance(JoinActivity.this).getUserInfo();

        // USAGE : 사용자 기본 정보가 없으면 서버 전송을 수행할 수 없다.
        if (original == null) {
            Log.e("trace_gps", "최초 입문 처리 - userInfo 없음");
            return;
        }

        // USAGE : 최초 입문 서버 전송에 필요한 user_no는 회원가입 완료 후 저장된다.
        if (original.user_no == null || original.user_no.isEmpty()) {
            Log.e("trace_gps", "최초 입문 처리 - user_no 없음");
            return;
        }

        // FLOW : 최초 설치 완료 후 현재 GPS가 공사현장 폴리곤 안에 있는 경우
        // 1. 최초 실행 시점도 REPORT_INOUT으로 입문 처리한다.
        // 2. work_status/app_status 저장과 CheckActivity 이동은 REPORT_INOUT 성공 응답 후 수행한다.
        is_initial_inout_sending = true;

        // Sends user_no with POS "0", METHOD "gps" and STATUS "I"; the in-flight flag was set just
        // before, so further polygon broadcasts are ignored from here on.
        HashMap<String, String> param = new HashMap<>();
        param.put(JniManager.getInstance().getData("USER_NO"), original.user_no);
        param.put(JniManager.getInstance().getData("POS"), POS_INTERNAL);
        param.put(JniManager.getInstance().getData("METHOD"), METHOD_GPS);
        param.put(JniManager.getInstance().getData("STATUS"), "I");

        Log.d("trace_gps", "================================");
        Log.d("trace_gps", "최초 설치 폴리곤 내부");
        Log.d("trace_gps", "REPORT_INOUT gps/I 전송");
        Log.d("trace_gps", "user_no : " + original.user_no);
        Log.d("trace_gps", "pos : " + POS_INTERNAL);
        Log.d("trace_gps", "method : " + METHOD_GPS);
        Log.d("trace_gps", "status : I");
        Log.d("trace_gps", "================================");

        // The reply is routed by sendResult's "REPORT_INOUT" case into handleInitialInout.
        ApiManager.getInstance().callApiGetResult(
                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("REPORT_INOUT"),
                "REPORT_INOUT",
                (Context) JoinActivity.this,
                param
        );
    }

    // 역할 : 최초 설치 직후 보낸 GPS 입문 REPORT_INOUT 결과를 처리한다.
    // 응답 성공 : SharedPreference 상태를 정상 입문 상태로 저장한 뒤 CheckActivity로 이동한다.
    // 응답 실패 : 입문 처리 실패 안내 후 GPS 체크를 다시 시작한다.
    private void handleInitialInout(int status, Object... object) {
        // Ignores a REPORT_INOUT reply when no initial report is in flight, for example one
        // already handled.
        if (!is_initial_inout_sending) return;

        // A non-zero status is treated as a transport failure, separate from a server error_code
        // inside a successful reply.
        if (status != 0) {
            // USAGE : 최초 입문 REPORT_INOUT 네트워크 실패 시 다시 GPS 체크 가능하도록 초기화한다.
            Log.d("trace_gps", "최초 입문 REPORT_INOUT 통신 실패");

            // The flag is cleared before restarting so that the next polygon broadcast, received
            // by the still-registered receiver, can send the report again.
            is_initial_inout_sending = false;

            Toast.makeText(JoinActivity.this, "입문 처리에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();

            restartGpsCheck();

            return;
        }

        try {
            // The first extra is parsed as JSON; a missing error_code makes getInt throw and ends
            // in the catch below, which retries the same way.
            JSONObject jsonObject = new JSONObject(String.valueOf(object[0]));

            int errorCode = jsonObject.getInt("error_code");

            Log.d("trace_gps", "최초 입문 REPORT_INOUT error_code : " + errorCode);

            // A non-zero error_code changes no stored state and retries through a new GPS check.
            if (errorCode != 0) {
                // USAGE : 서버 입문 처리 실패 시 로컬 상태를 변경하지 않고 GPS 체크를 다시 시작한다.
                is_initial_inout_sending = false;

                Toast.makeText(JoinActivity.this, "입문 처리에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();

                restartGpsCheck();

                return;
            }

            // FLOW : REPORT_INOUT 성공 시
            // 1. 현재 폴리곤 내부에 있으므로 app_status는 정상 입문 상태인 0으로 저장한다.
            // 2. work_pos는 내부(0)로 저장한다.
            // 3. 두 값이 저장된 뒤 CheckActivity로 이동한다.
            UserInfo original = SharedPreferenceManager.getInstance(JoinActivity.this).getUserInfo();

            // USAGE : 성공 응답 처리 중 사용자 정보가 사라진 경우 상태 저장과 화면 이동을 진행하지 않는다.
            if (original == null) {
                // Without a stored record there is nothing to update, so the flag is cleared and
                // the screen stays open.
                is_initial_inout_sending = false;
                return;
            }

            // RESULT : 최초 실행 시 상태값 변경 지점이다.
            original.app_status = UserInfo.STATE_MDM_ON;
            // These values mark the inside state, the counterpart of "O" with a null work_pos in
            // the receiver's outside branch.
            original.work_status = "I";
            original.work_pos = POS_INTERNAL;

            SharedPreferenceManager.getInstance(JoinActivity.this).saveUserInfo(original);
            // BOOL_JOIN is set to true only after the state fields are saved, in both this branch
            // and the outside branch of the receiver.
            SharedPreferenceManager.getInstance(JoinActivity.this).saveData(SharedPreferenceManager.BOOL_JOIN, true);

            Log.d("trace_gps", "================================");
            Log.d("trace_gps", "최초 입문 REPORT_INOUT 성공");
            Log.d("trace_gps", "work_status : " + original.work_status);
            Log.d("trace_gps", "app_status : " + original.app_status);
            Log.d("trace_gps", "================================");

            // Cleared before leaving so any late REPORT_INOUT reply is ignored.
            is_initial_inout_sending = false;

            if (dialog_progress != null && dialog_progress.isShowing()) {
                dialog_progress.dismiss();
            }

            // Reached only after a successful reply with error_code 0 and the state saved.
            moveActivity(CheckActivity.class);
        } catch (Exception e) {
            // Covers JSON errors and a missing first extra; the state is left unchanged and the
            // check restarts.
            Log.e("trace_gps", "최초 입문 REPORT_INOUT 응답 처리 실패", e);

            is_initial_inout_sending = false;

            Toast.makeText(JoinActivity.this, "입문 처리에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();

            restartGpsCheck();
        }
    }

    // 역할 : 최초 입문 처리 실패 이후 GPS 체크 서비스를 다시 시작한다.
    // 사용 목적 : GPS 폴리곤 최초 체크 중 REPORT_INOUT 실패가 발생되었을 때 재시도할 수 있도록 상태를 복구한다.
    private void restartGpsCheck() {
        // USAGE : 이미 Finish된 Activity에 재시작을 요청하지 않음.
        if (isFinishing()) {
            // No new GPS service is started for a screen that is closing.
            return;
        }

        // The earlier instance is stopped before being replaced so it is not left running without
        // a reference.
        if (gps_check != null) {
            try {
                gps_check.stopGpsService();
            } catch (Exception e) {
                Log.e(TAG, "GPS 재시작 전 종료 실패", e);
            }
        }

        // Uses the same check type as the first start in the REGISTER_DEVICE handler, so its
        // result reaches the same receiver action.
        gps_check = new CheckGPS(JoinActivity.this, "GPS_CHECK_TYPE_POLYGON");
        gps_check.startGpsService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_RESULT:
                // Starts true only for a non-empty result array, so an interrupted request with no
                // results counts as denied; any single denial below also counts as denied.
                boolean isGranted = grantResults.length > 0;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }

                // Cleared on both outcomes; the phone number is filled in only when every
                // requested permission was granted.
                bool_move = false;

                // 권한허용
                if (isGranted) setPhoneNumber();

                break;

            default:
                break;
        }
    }

    @Override
    public void sendResult(String _api_name, int status, Object... object) {
        switch (_api_name) {
            case "REGISTER_USER":
                // Status 0 means the call succeeded; anything else shows the fail dialog.
                if (status == 0) {
                    try {
                        // The first extra is parsed as JSON and read with names looked up through
                        // JniManager.
                        JSONObject json = new JSONObject(String.valueOf(object[0]));

                        // Reads back the record saved in dialogShow and adds the server-assigned
                        // fields before saving it again.
                        UserInfo userInfo = SharedPreferenceManager.getInstance(JoinActivity.this).getUserInfo();
                        userInfo.user_no = json.getString(JniManager.getInstance().getData("USER_NO"));
                        userInfo.user_company = json.getString(JniManager.getInstance().getData("COMPANY"));
                        userInfo.otp_key = json.getString(JniManager.getInstance().getData("OTP_KEY"));
                        SharedPreferenceManager.getInstance(JoinActivity.this).saveUserInfo(userInfo);

                        // Every REGISTER_DEVICE value comes from that saved record, including the
                        // FCM token and app_status set when the entries were confirmed.
                        HashMap<String, String> param = new HashMap<>();
                        param.put(JniManager.getInstance().getData("USER_NO"), userInfo.user_no);
                        param.put(JniManager.getInstance().getData("FCM_TOKEN"), userInfo.fcm_token);
                        param.put(JniManager.getInstance().getData("USER_PHONE"), userInfo.phone_num);
                        param.put(JniManager.getInstance().getData("DEVICE_MODEL"), userInfo.device_model);
                        param.put(JniManager.getInstance().getData("APP_VERSION"), userInfo.app_version);
                        param.put(JniManager.getInstance().getData("OS_TYPE"), userInfo.os_type);
                        param.put(JniManager.getInstance().getData("OS_VERSION"), userInfo.os_version);
                        param.put(JniManager.getInstance().getData("APP_STATUS"), userInfo.app_status);
                        // The reply returns to this method's "REGISTER_DEVICE" case.
                        ApiManager.getInstance().callApiGetResult(
                                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("REGISTER_DEVICE"),
                                "REGISTER_DEVICE",
                                (Context) JoinActivity.this,
                                param
                        );
                        Log.d("trace_api", "REGISTER_USER: "+  param);
                    } catch (JSONException e) {
                        // A malformed reply is only logged; no dialog is shown and the user stays
                        // on the form.
                        Log.e(TAG, "REGISTER_USER 응답 처리 실패", e);
                    }
                } else {
                    Log.d("trace_api", "REGISTER_USER FAIL");
                    // The first extra is logged only when one was passed.
                    if (object != null && object.length > 0) {
                        Log.d("trace_api", "REGISTER_USER FAIL RESPONSE : " + object[0]);
                    }

                    // USAGE : 등록 실패 시 인증 실패 다이얼로그를 띄우고, 재입력하도록 유도함.
                    showRegisterFailDialog();
                }
                break;

            case "REGISTER_DEVICE":
                if (status == 0) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(object[0]));

                        UserInfo userInfo = SharedPreferenceManager.getInstance(JoinActivity.this).getUserInfo();
                        // The device number is read with the literal name "device_no", not through
                        // JniManager.
                        userInfo.device_no = json.getString("device_no");
                        SharedPreferenceManager.getInstance(JoinActivity.this).saveUserInfo(userInfo);

                        // Blocks the screen until the first polygon result is handled; it is
                        // dismissed before moving to CheckActivity.
                        dialog_progress = new ProgressDialog(JoinActivity.this, 5);
                        dialog_progress.setCancelable(false);
                        dialog_progress.setMessage("제어 상태 체크 중 입니다...");
                        dialog_progress.show();

                        // USAGE : 기기 등록 완료 후 GPS 체크 결과를 받을 리시버를 등록하고 GPS 체크 서비스를 시작함.
                        registerReceiver();

                        // The receiver is registered on the line above before the service starts,
                        // so the first result broadcast has a listener.
                        gps_check = new CheckGPS(JoinActivity.this, "GPS_CHECK_TYPE_POLYGON");
                        gps_check.startGpsService();
                    } catch (JSONException e) {
                        Log.e(TAG, "REGISTER_DEVICE 응답 처리 실패", e);
                    }
                } else {
                    // Logged like the REGISTER_USER failure and handled with the same fail dialog.
                    Log.d("trace_api", "REGISTER_DEVICE FAIL");
                    if (object != null && object.length > 0) {
                        Log.d("trace_api", "REGISTER_DEVICE FAIL RESPONSE : " + object[0]);
                    }

                    // USAGE : 등록 실패 시 인증 실패 다이얼로그를 띄우고, 재입력하도록 유도함.
                    showRegisterFailDialog();
                }
                break;

            // 최초 설치 후 폴리곤 내부에서 보낸 입문 결과
            case "REPORT_INOUT":
                // Passes the status and extras through; handleInitialInout decides whether a
                // report is in flight.
                handleInitialInout(status, object);
                break;
        }
    }

    private void registerReceiver() {
        // USAGE : 기기 등록 완료 후 GPS 결과 콜백을 한 번만 등록한다.
        if (broadcastReceiver != null) return;

        // Listens only for the GPS_CHECK_TYPE_POLYGON action.
        IntentFilter intentFilter = new IntentFilter();
        // USAGE : GPS 체크 결과를 받기 위해 GPS_CHECK_TYPE_POLYGON action을 등록한다.
        intentFilter.addAction("GPS_CHECK_TYPE_POLYGON");

        // Handles the first polygon result after device registration and decides between the
        // outside path and the REPORT_INOUT path.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any other action reaching the receiver is ignored.
                if (!"GPS_CHECK_TYPE_POLYGON".equals(intent.getAction())) return;

                // USAGE : 최초 폴리곤 체크 결과가 여러 번 들어와도 한 번만 처리한다.
                if (is_initial_inout_sending) return;

                // Without a stored record neither path can save state, so the broadcast is
                // dropped.
                UserInfo original = SharedPreferenceManager.getInstance(JoinActivity.this).getUserInfo();

                if (original == null) {
                    return;
                }

                // A missing extra is treated the same as NOT_CONTROL_SITE or GPS_RESULT_FAILED.
                String gpsPolygonResult = intent.getStringExtra("GPS_POLYGON_RESULT");

                // FLOW : 최초 설치 완료 후 GPS 최초 체크
                // 1. 폴리곤 내부면 REPORT_INOUT gps/I를 전송한다.
                // 2. 폴리곤 외부/미지정/실패면 app_status를 외부로 저장하고 CheckActivity로 이동한다.
                // 3. 두 경우 모두 GPS 체크를 종료한다.
                if (gpsPolygonResult == null
                        || "NOT_CONTROL_SITE".equals(gpsPolygonResult)
                        || "GPS_RESULT_FAILED".equals(gpsPolygonResult)) {
                    // The GPS check is stopped in both branches, so only the first handled result
                    // decides the outcome.
                    if (gps_check != null) {
                        try {
                            gps_check.stopGpsService();
                        } catch (Exception e) {
                            Log.e(TAG, "GPS 종료 실패", e);
                        }
                    }

                    // USAGE : 최초 실행이 외부/미지정/실패 상태로 판단되면 외부 상태로 저장한다.
                    original.app_status = UserInfo.STATE_MDM_OFF;
                    // Outside is stored as work_status "O" with no work_pos, and app_status
                    // STATE_MDM_OFF.
                    original.work_status = "O";
                    original.work_pos = null;

                    // BOOL_JOIN is set to true only after the outside state is saved.
                    SharedPreferenceManager.getInstance(JoinActivity.this).saveUserInfo(original);
                    SharedPreferenceManager.getInstance(JoinActivity.this).saveData(SharedPreferenceManager.BOOL_JOIN, true);

                    Log.d("trace_gps", "================================");
                    Log.d("trace_gps", "최초 설치 폴리곤 외부");
                    Log.d("trace_gps", "work_status : " + original.work_status);
                    Log.d("trace_gps", "app_status : " + original.app_status);
                    Log.d("trace_gps", "================================");

                    if (dialog_progress != null && dialog_progress.isShowing()) {
                        dialog_progress.dismiss();
                    }

                    // The outside path moves on without any server call.
                    moveActivity(CheckActivity.class);

                    return;
                }

                // Any other non-null result is treated as being inside a site polygon.
                Log.d("trace_gps", "현재 지오펜스 : " + gpsPolygonResult);

                // Stopped before reporting; a failed report starts a new check through
                // restartGpsCheck.
                if (gps_check != null) {
                    try {
                        gps_check.stopGpsService();
                    } catch (Exception e) {
                        Log.e(TAG, "GPS 종료 실패", e);
                    }
                }

                // USAGE : 최초 실행 시 내부 입문을 전송한다. 중복 전송은 reportInitialIn에서 막는다.
                reportInitialIn();
            }
        };

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(
                JoinActivity.this,
                broadcastReceiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    protected void onDestroy() {
        // Stops the GPS check if one was started.
        if (gps_check != null) {
            gps_check.stopGpsService();
        }

        // USAGE : JoinActivity 종료 시 GPS 최초 체크 콜백 리시버를 해제한다.
        if (broadcastReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that is logged and cleanup continues.
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "BroadcastReceiver 해제 실패", e);
            }

            // Cleared so a later registerReceiver call would register a new receiver.
            broadcastReceiver = null;
        }

        // Each dialog still showing is dismissed before the activity goes away.
        if (dialog_progress != null && dialog_progress.isShowing()) {
            dialog_progress.dismiss();
        }

        if (dialog_message != null && dialog_message.isShowing()) {
            dialog_message.dismiss();
        }

        if (dialog_result != null && dialog_result.isShowing()) {
            dialog_result.dismiss();
        }

        // USAGE : JoinActivity 종료 시 인증 실패 다이얼로그 참조를 정리함.
        dialog_result = null;

        // The superclass is called last, after the service, receiver and dialogs are cleaned up.
        super.onDestroy();
    }
}
