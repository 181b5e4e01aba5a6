/*
 * Checks the rules MainActivity applies to in/out reports by pressing its buttons and feeding
 * location fixes. homeInside waits for GeofenceReceiver's static polygon-check flag to turn on,
 * then feeds fixes until it turns off, so a test starts after the start-up check has finished.
 * manualCheckAt clears earlier dialogs, taps the direct button and confirms. It then feeds one
 * position until either a ResultDialog refuses the check or a REPORT_INOUT reaches the server. The
 * point 37.5667, 126.9780 lies inside a site, while a longitude 0.01 below 126.9770 lies outside
 * the sites.
 */
package com.dranotia.android.skep.worker.activity.main;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedInside;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static com.dranotia.android.skep.worker.TestSupport.reportLocation;
import static com.dranotia.android.skep.worker.TestSupport.requests;
import static com.dranotia.android.skep.worker.TestSupport.savedSitesAndPads;
import static com.dranotia.android.skep.worker.TestSupport.server;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static com.dranotia.android.skep.worker.TestSupport.withServerUnreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.ConfirmDialog;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.dialog.ResultDialog;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;
import com.dranotia.android.skep.worker.util.network.LogDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The rules behind Home's in/out jobs: the state a report saves, the auth point's 100 m, pending reports, BLE retry. */
@RunWith(RobolectricTestRunner.class)
public class HomeInoutRulesTest {
    private Application app;
    private int from;

    @Before
    public void setUp() throws Exception {
        app = device();
        savedSitesAndPads();
        // This baseline lets requests() see only this test's traffic. Tests that save a user
        // through joinedInside take the count again afterwards.
        from = server().requests().size();
    }

    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Home for a user who is in, once the start's polygon recheck has found them inside. */
    private MainActivity homeInside() {
        MainActivity activity = home();
        // Waiting for the flag to turn on first stops the next wait from passing before the check
        // has even begun.
        waitUntil(() -> ReflectionHelpers.<Boolean>getStaticField(GeofenceReceiver.class, "is_polygon_check_running"));
        waitUntil(() -> {
            // A fix at the site is reported on every poll until the check ends.
            reportLocation(37.5667, 126.9780);
            return !ReflectionHelpers.<Boolean>getStaticField(GeofenceReceiver.class, "is_polygon_check_running");
        });
        return activity;
    }

    /** Taps the direct in/out button, confirms, and reports fixes at the place until the check ends. */
    private void manualCheckAt(MainActivity activity, double latitude, double longitude) {
        // The reset stops getLatestDialog from returning a ResultDialog left over from an earlier
        // attempt.
        ShadowDialog.reset();
        activity.findViewById(R.id.button_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
        // The count is taken after the confirm, so only a report sent by this attempt ends the
        // wait.
        int sent = server().requests().size();
        waitUntil(() -> {
            reportLocation(latitude, longitude);
            // Either outcome ends the loop: a refusal dialog, or a report reaching the server.
            return ShadowDialog.getLatestDialog() instanceof ResultDialog || !requests("REPORT_INOUT", sent).isEmpty();
        });
    }

    private static String resultMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResultDialog);
        return ((TextView) dialog.findViewById(R.id.text_dialog_message)).getText().toString();
    }

    private UserInfo saved() {
        return SharedPreferenceManager.getInstance(app).getUserInfo();
    }

    @Test
    public void manualExitOutsideTheSitesReportsTheSavedWorkPosAndEndsTheControl() throws Exception {
        joinedInside("0");
        // Taken again after joinedInside, so nothing it sends is mistaken for the activity's
        // report.
        from = server().requests().size();
        MainActivity activity = homeInside();

        // The fix is at longitude 126.9670, which lies outside the sites.
        manualCheckAt(activity, 37.5667, 126.9770 - 0.01);
        // The saved state changes only after the report, so the test waits for it.
        waitUntil(() -> "O".equals(saved().work_status));
        List<stubserver.StubServer.Request> reports = requests("REPORT_INOUT", from);
        assertEquals("O", reports.get(0).params.get("STATUS"));
        // POS carries the saved work position 0 even though the fix is outside. After the exit,
        // app status is 1 and the work position is cleared.
        assertEquals("0", reports.get(0).params.get("POS"));
        assertEquals("manual", reports.get(0).params.get("METHOD"));
        assertEquals("1", saved().app_status);
        assertNull(saved().work_pos);
    }

    @Test
    public void manualChecksOnTheWrongSideOfTheSiteAreRefused() throws Exception {
        joinedUser("0", "O");
        MainActivity activity = home();
        // The user is out and the fix is outside, so the check is refused with the message to try
        // again inside a site.
        manualCheckAt(activity, 37.5667, 126.9770 - 0.01);
        assertEquals("작업장 내부에서 다시 시도해 주세요.", resultMessage());

        // The user is now saved as inside but with no work position, so the exit cannot tell which
        // site it leaves.
        joinedInside(null);
        from = server().requests().size();
        activity = homeInside();
        manualCheckAt(activity, 37.5667, 126.9770 - 0.01);
        assertEquals("현재 작업장 정보를 확인할 수 없습니다.", resultMessage());

        // At the site itself, an exit is refused until the user leaves. None of the three refused
        // attempts sent a report.
        manualCheckAt(activity, 37.5667, 126.9780);
        assertEquals("작업장을 벗어난 후 다시 시도해 주세요.", resultMessage());
        assertTrue(requests("REPORT_INOUT", from).isEmpty());
    }

    @Test
    public void withAnAuthPointAManualExitNeedsAHundredMetresFromItWhateverThePolygonSays() throws Exception {
        UserInfo user = joinedInside("0");
        from = server().requests().size();
        // Turns on an auth point for BLE at these coordinates and saves the user again, so the
        // activity built next reads it.
        user.auth_geofence_active = "1";
        user.auth_method = "BLE";
        user.auth_latitude = "37.5661";
        user.auth_longitude = "126.9771";
        SharedPreferenceManager.getInstance(app).saveUserInfo(user);
        MainActivity activity = home();

        // About 55 m from the auth point, and outside every site.
        manualCheckAt(activity, 37.5661, 126.9771 - 0.000625);
        // 55 m is under the 100 m limit, so the exit is refused even though the fix is outside
        // every site.
        assertEquals("인증 위치 100m 영역 안에서는 출문할 수 없습니다.", resultMessage());
        assertTrue(requests("REPORT_INOUT", from).isEmpty());

        // About 215 m from it, still inside site 1.
        manualCheckAt(activity, 37.5674, 126.9789);
        waitUntil(() -> "O".equals(saved().work_status));
        // 215 m clears the limit, so the exit is reported with POS 1 even though the fix is inside
        // that site.
        assertEquals("1", requests("REPORT_INOUT", from).get(0).params.get("POS"));
        assertEquals("manual", requests("REPORT_INOUT", from).get(0).params.get("METHOD"));
    }

    @Test
    public void aReportTheServerCannotReceiveIsStoredAsPendingWithAToast() throws Exception {
        joinedUser("0", "O");
        MainActivity activity = home();
        // The server cannot be reached inside this block, so the wait is for the report to land in
        // the pending table instead.
        withServerUnreachable(() -> {
            activity.findViewById(R.id.button_out).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
            waitUntil(() -> {
                reportLocation(37.5667, 126.9780);
                return LogDatabase.getInstance().getPendingInoutList(app).size() == 1;
            });
        });
        // The stored row keeps the report's method, status and position: a manual entry at site 0.
        LogDatabase.PendingInout pending = LogDatabase.getInstance().getPendingInoutList(app).get(0);
        assertEquals("manual", pending.method);
        assertEquals("I", pending.status);
        assertEquals("0", pending.pos);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("네트워크 연결 후 출입 기록을 다시 전송합니다.", ShadowToast.getTextOfLatestToast());
        // The saved work status stays O, so an entry that was not delivered does not change it.
        assertEquals("O", saved().work_status);
    }

    @Test
    public void aBleScanThatFindsNoPadTimesOutIntoARetryThatScansAgain() throws Exception {
        joinedUser("0", "O");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth must be on, or the BLE button leads to the Bluetooth-off dialog instead of a
        // scan.
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = home();
        activity.findViewById(R.id.button_ble).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
        // Confirming starts one scan, which registers exactly one callback.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // Eleven seconds of main-looper time pass with no advertisement, so the scan times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry instanceof ConfirmDialog);
        assertEquals("연결에 실패했습니다.\n기기 근처에서 다시 시도해주세요.",
                ((TextView) retry.findViewById(R.id.text_dialog_message)).getText().toString());
        // The timeout stops the scan and removes its callback before the retry is offered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        retry.findViewById(R.id.button_dialog_confirm).performClick();
        // Confirming the retry starts a new scan, again with one callback.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void locationOffAsksToTurnItOnAndTheDialogClosesOnceItIsOn() throws Exception {
        joinedUser("0", "O");
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Location services are turned off before the activity starts, so setup shows the location
        // request dialog.
        shadowOf(locations).setLocationEnabled(false);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog);
        assertEquals("위치 서비스 활성화", ((TextView) dialog.findViewById(R.id.text_dialog_title)).getText().toString());

        shadowOf(locations).setLocationEnabled(true);
        // Pausing and resuming makes the activity check location again and close the dialog, now
        // that location is on.
        controller.pause().resume();
        assertTrue(!dialog.isShowing());
    }
}
