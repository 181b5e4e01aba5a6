/*
 * Shows a six-digit time-based one-time password built from the stored user's otp_key and keeps it
 * current while the screen is visible. onResume reloads the user, drops any pending refresh, runs
 * updateOtp at once and then schedules otpRunnable. otpRunnable reruns updateOtp and reposts
 * itself each second. onPause and onDestroy remove it, so polling stops while the screen is
 * hidden. Back, from the button or the system key, returns to MainActivity on its settings tab.
 */
package com.dranotia.android.skep.worker.activity.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.otp.TOTP;

import java.util.concurrent.TimeUnit;

public class OtpActivity extends BaseActivity {
    private static final String TAG = "OtpActivity";

    /**
     * Seconds per code. It is converted to milliseconds for the TOTP builder, so each code covers
     * a 60-second window.
     */
    private static final int OTP_TIMESTEP = 60;

    private ImageView button_back;
    private TextView text_otp;
    private TextView text_description;

    private Handler handler = new Handler();

    private UserInfo user_info;

    private String current_otp = "";

    private final Runnable otpRunnable = new Runnable() {
        @Override
        public void run() {
            updateOtp();

            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        button_back = findViewById(R.id.button_back);
        text_otp = findViewById(R.id.text_otp);
        text_description = findViewById(R.id.text_description);

        button_back.setOnClickListener(v -> moveSetting());

        setDescription();
    }

    @Override
    protected void onResume() {
        super.onResume();

        user_info = SharedPreferenceManager.getInstance(this).getUserInfo();

        // Removing first keeps only one self-reposting runnable queued, even if onResume runs
        // twice without onPause.
        handler.removeCallbacks(otpRunnable);

        updateOtp();

        handler.postDelayed(otpRunnable, 1000);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(otpRunnable);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(otpRunnable);

        super.onDestroy();
    }

    private void updateOtp() {
        // A null, empty or blank key clears the display instead of building a code.
        if (user_info == null || user_info.otp_key == null || user_info.otp_key.trim().isEmpty()) {
            text_otp.setText("");

            Log.d(TAG, "OTP KEY 없음");
            return;
        }

        try {
            String new_otp = TOTP.key(user_info.otp_key)
                    .timeStep(TimeUnit.SECONDS.toMillis(OTP_TIMESTEP))
                    .digits(6)
                    .hmacSha1()
                    .build()
                    .value();

            // Polling runs every second, but the view is redrawn only when the value changes, at
            // most once per 60-second step.
            if (!new_otp.equals(current_otp)) {
                current_otp = new_otp;
                text_otp.setText(formatOtp(new_otp));

                Log.d(TAG, "OTP 갱신");
            }

        } catch (Exception e) {
            Log.e(TAG, "OTP 생성 실패", e);
            text_otp.setText("");
        }
    }

    /**
     * Splits a six-digit code in half for reading, e.g. 123456 becomes 123 456. Any other length,
     * or null, is returned unchanged.
     */
    private String formatOtp(String otp) {
        if (otp == null || otp.length() != 6) {
            return otp;
        }

        return otp.substring(0, 3) + " " + otp.substring(3);
    }

    private void setDescription() {
        String str_description = "관리자 권한 계정 로그인 시\n위 OTP 코드를 입력하세요.";

        SpannableString spannable_description = new SpannableString(str_description);
        // Offsets 18 to 24 cover the OTP 코드 words in the text above, so they must change together
        // with the text.
        spannable_description.setSpan(
                new StyleSpan(Typeface.BOLD),
                18,
                24,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        text_description.setText(spannable_description);
    }

    private void moveSetting() {
        Bundle bundle = new Bundle();
        bundle.putString("MAIN_TAB", "SETTING");
        moveActivity(MainActivity.class, bundle);
    }

    @Override
    public void onBackPressed() {
        moveSetting();
    }
}
