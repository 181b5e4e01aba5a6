/*
 * Robolectric tests of three screens: the OTP screen, the in-app web page with its JavaScript
 * bridge, and the dialog that releases or uninstalls the app. Each test builds the screen with
 * Robolectric and drives it by a click or a bridge call. It then checks the results through the
 * shadow application: the next started activity and its extras, the sent broadcasts, the stopped
 * services, and the stored preferences. A fresh application from device() is set up before each
 * test, so shadow queues start empty.
 */
package com.dranotia.android.skep.worker.activity.main;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.intro.SplashActivity;
import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.control.DeviceAdminManager;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.util.otp.TOTP;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtpWebViewReleaseTest {
    /**
     * Shadowed through shadowOf(app) to read the activities, broadcasts and services the code
     * under test started or stopped.
     */
    private Application app;

    @Before
    public void setUp() {
        app = device();
    }

    @Test
    public void otpShowsTheStoredKeysCodeInTwoGroupsAndBackGoesToSettings() throws Exception {
        UserInfo user = joinedUser("0", "O");
        OtpActivity activity = Robolectric.buildActivity(OtpActivity.class).setup().get();
        // Lets one second of main-looper time pass, so any delayed work the activity scheduled to
        // show the code has run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Recomputes the expected code from the same stored key, with a 60000 ms time step, 6
        // digits and HMAC-SHA1, so a change to any of these parameters in the activity makes the
        // assertion fail.
        String code = TOTP.key(user.otp_key).timeStep(60000).digits(6).hmacSha1().build().value();
        String shown = ((TextView) activity.findViewById(R.id.text_otp)).getText().toString();
        // The code is split after its third digit: for example, "123456" must be displayed as "123
        // 456".
        assertEquals(code.substring(0, 3) + " " + code.substring(3), shown);

        activity.findViewById(R.id.button_back).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Back goes to MainActivity with MAIN_TAB set to SETTING rather than just finishing.
        assertEquals("SETTING", back.getStringExtra("MAIN_TAB"));
    }

    @Test
    public void noticePageHidesTheHeaderAndItsBridgeClosesIt() throws Exception {
        joinedUser("0", "O");
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("TITLE", "공지사항").putExtra("URL", "http://127.0.0.1:18080/NOTICES");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        // The URL extra is loaded unchanged.
        assertEquals("http://127.0.0.1:18080/NOTICES", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_header).getVisibility());

        // The bridge is read back under the name "Android" and called by reflection, as the page's
        // script would call it.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        bridge.getClass().getMethod("closeWebView").invoke(bridge);
        // Runs any work the bridge call posted to the main thread before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SETTING", shadowOf(app).getNextStartedActivity().getStringExtra("MAIN_TAB"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void releaseClearsTheJoinLiftsControlAndRestartsSplash() throws Exception {
        joinedUser("2", "O");
        // Sets up state for the release to undo: an active device admin and a subscription to the
        // "notice" topic.
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        FirebaseMessaging.getInstance().subscribeToTopic("notice");
        DeleteDialog dialog = Robolectric.buildActivity(DeleteDialog.class).setup().get();

        dialog.findViewById(R.id.button_release).performClick();

        // Each assertion covers one release step: admin removed, user and join flag cleared,
        // accessibility-disable broadcast sent, topic dropped, ControlStatusService stopped,
        // SplashActivity started.
        assertFalse(dpm.isAdminActive(admin));
        assertNull(SharedPreferenceManager.getInstance(app).getUserInfo());
        assertFalse(SharedPreferenceManager.getInstance(app).getBool(SharedPreferenceManager.BOOL_JOIN));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dranotia.android.skep.worker.ACTION_DISABLE_ACCESSIBILITY".equals(i.getAction())));
        assertFalse(ReflectionHelpers.<java.util.Set<String>>getField(FirebaseMessaging.getInstance(), "topics").contains("notice"));
        assertEquals(ControlStatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second dialog instance checks the delete button, which starts ACTION_DELETE on this
        // app's package URI, the system uninstall request.
        DeleteDialog again = Robolectric.buildActivity(DeleteDialog.class).setup().get();
        again.findViewById(R.id.button_delete).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.dranotia.android.skep.worker", uninstall.getDataString());
    }
}
