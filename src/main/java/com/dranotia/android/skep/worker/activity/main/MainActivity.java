/*
 * Hosts the history, home and settings tabs in one fragment container and runs background checks
 * while shown. onCreate opens the settings tab when the launching intent carries MAIN_TAB equal to
 * SETTING, and home otherwise. It also wires the tab clicks, subscribes to the notice messaging
 * topic and starts ControlStatusService with the stored app status. Each tab switch pairs
 * replaceFragment with setTabSelected so the container and the highlight agree. onResume re-checks
 * location services each time, and dialog_location is the one prompt shared by that check and
 * onDestroy.
 */
package com.dranotia.android.skep.worker.activity.main;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends BaseActivity {
    private LinearLayout tab_history; //출입내역
    private LinearLayout tab_home; //홈
    private LinearLayout tab_setting; //설정

    private ImageView img_tab_history;
    private ImageView img_tab_home;
    private ImageView img_tab_setting;

    private TextView text_tab_history;
    private TextView text_tab_home;
    private TextView text_tab_setting;

    private MessageDialog dialog_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tab_history = findViewById(R.id.tab_history);
        tab_home = findViewById(R.id.tab_home);
        tab_setting = findViewById(R.id.tab_setting);

        img_tab_history = findViewById(R.id.img_tab_history);
        img_tab_home = findViewById(R.id.img_tab_home);
        img_tab_setting = findViewById(R.id.img_tab_setting);

        text_tab_history = findViewById(R.id.text_tab_history);
        text_tab_home = findViewById(R.id.text_tab_home);
        text_tab_setting = findViewById(R.id.text_tab_setting);

        Intent intent = getIntent();
        String main_tab = intent.getStringExtra("MAIN_TAB");

        // OtpActivity passes MAIN_TAB with SETTING when going back; any other or missing value
        // opens home.
        if ("SETTING".equals(main_tab)) {
            showSetting();
        } else {
            showHome();
        }

        tab_history.setOnClickListener(v -> showHistory());
        tab_home.setOnClickListener(v -> showHome());
        tab_setting.setOnClickListener(v -> showSetting());

        FirebaseMessaging.getInstance().subscribeToTopic("notice");

        UserInfo user_info = SharedPreferenceManager.getInstance(this).getUserInfo();
        // Without a stored user, the service is not started. APP_STATUS is true only when
        // app_status equals STATE_MDM_ON; any other value, null included, sends false.
        if (user_info != null) {
            Log.d("junho_control", "APP_STATE : " + user_info.app_status);
            Intent i = new Intent(MainActivity.this, ControlStatusService.class);
            if (UserInfo.STATE_MDM_ON.equals(user_info.app_status)) {
                i.putExtra(ControlStatusService.APP_STATUS, true);
            } else {
                i.putExtra(ControlStatusService.APP_STATUS, false);
            }
            startService(i);
        }
    }

    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            return;
        }

        boolean is_location_on;

        // isLocationEnabled exists from API 28. On older versions, location counts as on when
        // either the GPS provider or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            is_location_on = locationManager.isLocationEnabled();
        } else {
            is_location_on =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        // Once location is on, a prompt left from an earlier resume is closed and the field
        // cleared, so the next off state builds a fresh dialog.
        if (is_location_on) {
            if (dialog_location != null && dialog_location.isShowing()) {
                dialog_location.dismiss();
            }

            dialog_location = null;
            return;
        }

        // Keeps a second prompt from stacking when the activity resumes while one is still
        // visible.
        if (dialog_location != null && dialog_location.isShowing()) {
            return;
        }

        dialog_location = new MessageDialog(
                MainActivity.this,
                MessageDialog.BUTTON_ONE,
                "위치 서비스 활성화",
                "출입 상태 확인을 위해 위치 서비스를 활성화 해주세요.",
                "활성화 시키기"
        );

        // The button only closes the prompt and opens system settings. The outcome is checked
        // again by onResume when the user returns.
        dialog_location.setSingleListener(v -> {
            dialog_location.dismiss();

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });

        dialog_location.show();
    }

    /**
     * A new fragment is made on every switch, so HistoryFragment requests its data again each time
     * this tab opens.
     */
    private void showHistory() {
        replaceFragment(new HistoryFragment());
        setTabSelected(0);
    }

    private void showHome() {
        replaceFragment(new HomeFragment());
        setTabSelected(1);
    }

    private void showSetting() {
        replaceFragment(new SettingFragment());
        setTabSelected(2);
    }

    /**
     * Committed without addToBackStack, so the back key does not step back through tabs.
     */
    private void replaceFragment(Fragment fragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    /**
     * 0 is history, 1 is home and 2 is settings. A tab gets its enable icon and dark text only
     * when its index matches, so exactly one tab is highlighted for 0 to 2 and none for other
     * values.
     */
    private void setTabSelected(int selected_index) {
        // 기록
        if (selected_index == 0) {
            img_tab_history.setImageResource(R.drawable.icon_history_enable);
            text_tab_history.setTextColor(Color.parseColor("#111111"));
        } else {
            img_tab_history.setImageResource(R.drawable.icon_history_disable);
            text_tab_history.setTextColor(Color.parseColor("#AAAAAA"));
        }

        // 홈
        if (selected_index == 1) {
            img_tab_home.setImageResource(R.drawable.icon_home_enable);
            text_tab_home.setTextColor(Color.parseColor("#111111"));
        } else {
            img_tab_home.setImageResource(R.drawable.icon_home_disable);
            text_tab_home.setTextColor(Color.parseColor("#AAAAAA"));
        }

        // 설정
        if (selected_index == 2) {
            img_tab_setting.setImageResource(R.drawable.icon_setting_enable);
            text_tab_setting.setTextColor(Color.parseColor("#111111"));
        } else {
            img_tab_setting.setImageResource(R.drawable.icon_setting_disable);
            text_tab_setting.setTextColor(Color.parseColor("#AAAAAA"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkLocationService();
    }

    /**
     * The prompt is dismissed before super.onDestroy so it is not left attached to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (dialog_location != null && dialog_location.isShowing()) {
            dialog_location.dismiss();
        }

        dialog_location = null;

        super.onDestroy();
    }
}
