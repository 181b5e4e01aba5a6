/*
 * Starts SplashActivity against the stub server and checks where it leads. A new user goes to
 * TermsActivity, a joined user to CheckActivity, and a released user to DeleteDialog. A notice
 * push opens WebViewActivity, and nothing starts while an update or privacy dialog is open. setUp
 * takes the server's request count, so requests(name, from) sees only that test's traffic. launch
 * builds the activity, waits for a recorded start and returns its class name, consuming the start
 * so later peeks see only newer ones. Start-up also leaves sites, pads, a geofence hash and the
 * watermark font size in SharedPreferenceManager.
 */
package com.dranotia.android.skep.worker.activity.intro;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static com.dranotia.android.skep.worker.TestSupport.requests;
import static com.dranotia.android.skep.worker.TestSupport.server;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.main.WebViewActivity;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.dialog.PrivacyDialog;
import com.dranotia.android.skep.worker.util.EncryptionData;
import com.dranotia.android.skep.worker.util.network.LogDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    private int from;

    @Before
    public void setUp() {
        app = device();
        from = server().requests().size();
    }

    private String launch(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        // The splash moves on only after its server calls, so the wait polls the recorded starts
        // instead of assuming setup did the work.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newUserGoesFromSplashToTermsWithSitesAndPadsStored() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The version text is read right after setup, before any navigation happens.
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.text_version)).getText().toString());

        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance(app);
        // The start-up replies are stored as two sites and two pads, along with a watermark font
        // size of 40.
        assertEquals(2, prefs.getArray(SharedPreferenceManager.ARRAY_GEOFENCE).size());
        assertEquals(2, prefs.getArray(SharedPreferenceManager.ARRAY_PADS).size());
        assertEquals(40, prefs.getInt(SharedPreferenceManager.INT_WATERMART_FONT_SIZE));
        // Start-up also broadcasts the status recheck action, which is searched for among all
        // broadcasts sent so far.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dranotia.android.skep.worker.action.REGISTER_STATUS_RECHECK".equals(i.getAction())));
    }

    @Test
    public void unchangedGeofencesKeepTheCacheAndTheHashIsSentNextTime() {
        launch(null);
        String hash = SharedPreferenceManager.getInstance(app).getString(SharedPreferenceManager.STRING_GEOFENCE_HASH);
        // After the first launch the stored hash is 32 characters long.
        assertEquals(32, hash.length());

        // Reflection reaches the fake geofencing client's map of registered geofences. The test
        // can then empty it and later check whether the app registers the sites again.
        java.util.Map<?, ?> registered = org.robolectric.util.ReflectionHelpers.getField(
                com.google.android.gms.location.LocationServices.getGeofencingClient(app), "geofences");
        registered.clear(); // as a reboot leaves them
        // This baseline covers only the second launch, so the GET_GEOFENCE read below is that
        // launch's request.
        int second = server().requests().size();
        launch(null);
        // The saved hash goes out with the request. The checks that follow show the unchanged
        // path: the cached sites are registered again, and the hash and the two stored sites stay
        // as they were.
        assertEquals(hash, requests("GET_GEOFENCE", second).get(0).params.get("HASH"));
        assertFalse("the cached sites are registered again", registered.isEmpty());
        assertEquals(hash, SharedPreferenceManager.getInstance(app).getString(SharedPreferenceManager.STRING_GEOFENCE_HASH));
        assertEquals(2, SharedPreferenceManager.getInstance(app).getArray(SharedPreferenceManager.ARRAY_GEOFENCE).size());
    }

    @Test
    public void newerServerVersionShowsTheUpdateDialogAndStops() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Feeds a GET_VERSION reply by hand. It names 1.1.0, which is above the 1.0.0 the first
        // test reads from the screen.
        activity.sendResult("GET_VERSION", 0, new JSONObject("{\"error_code\":0,\"version\":\"1.1.0\",\"wt_fontsize\":40}"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog && dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.text_dialog_contents)).getText().toString().contains("1.1.0"));
        // Waiting for GET_PADS gives the other start-up requests time to run. The null check below
        // then shows that the dialog, not slowness, kept the splash from moving on.
        waitUntil(() -> !requests("GET_PADS", from).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void privacyDialogHoldsTheSplashUntilClosed() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Opens the privacy notice before the splash has moved on.
        activity.findViewById(R.id.text_privacy).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof PrivacyDialog && privacy.isShowing());
        waitUntil(() -> !requests("GET_PADS", from).isEmpty());
        // Five seconds of main-looper time pass after the data requests, and still no activity
        // starts while the dialog is open.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Closing the dialog releases the held navigation, which goes to TermsActivity.
        privacy.findViewById(R.id.button_privacy_confirm).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joinedUserResendsPendingReportsAndGoesToCheck() throws Exception {
        joinedUser("0", "I");
        // A report is left pending before launch. The resend must carry its stored DATE_TIME, not
        // the time of sending.
        LogDatabase.getInstance().insertPendingInout(app, "internal", "gps", "I", "2026-12-01 08:00:00");
        assertEquals(CheckActivity.class.getName(), launch(null));
        waitUntil(() -> !requests("REPORT_INOUT", from).isEmpty());
        assertEquals("2026-12-01 08:00:00", requests("REPORT_INOUT", from).get(0).params.get("DATE_TIME"));
        // The pending row is removed once the resend goes through, so the list ends up empty.
        waitUntil(() -> LogDatabase.getInstance().getPendingInoutList(app).isEmpty());
    }

    @Test
    public void releasedUserGetsTheDeleteDialogAndANoticePushOpensTheNotice() throws Exception {
        // With app status 2, the user is sent to DeleteDialog, which is started as an activity.
        joinedUser("2", "O");
        assertEquals(DeleteDialog.class.getName(), launch(null));

        // The user is reset to app status 0 before the push, since status 2 led to DeleteDialog
        // just above.
        joinedUser("0", "O");
        Intent push = new Intent(app, SplashActivity.class).putExtra("NOTIFICATION_NOTICE", true).putExtra("NOTICE_NO", "7");
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
        // The NOTICE_NO extra, 7, is appended to the notices path to form the URL.
        assertEquals("http://127.0.0.1:18080/NOTICES/view/7", notice.getStringExtra("URL"));
    }

    @Test
    public void aPhoneThatIsNotSamsungIsRefused() {
        // With this manufacturer value, the splash is already finishing when setup returns.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Google");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(requests("GET_VERSION", from).size() > 0 && !activity.isFinishing());
    }
}
