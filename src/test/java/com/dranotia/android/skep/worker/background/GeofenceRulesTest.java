/*
 * Robolectric tests of GeofenceReceiver's in/out decisions. Each test delivers a geofence event, a
 * recheck action or a location-mode broadcast, then feeds GPS fixes through fixesAt until the
 * receiver's running check ends. It then asserts on REPORT_INOUT and UPDATE_STATUS requests, saved
 * user info, started services, broadcasts and notifications. The running checks are static fields
 * on the receiver (geofence_check_gps, auth_location_check_gps) read by reflection, set while a
 * check runs and null once it ends, and fixesAt depends on that. Tests that start with
 * joinedInside move from past that call's requests so only their own reports match.
 */
package com.dranotia.android.skep.worker.background;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;

import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;
import com.dranotia.android.skep.worker.util.network.LogDatabase;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

/** GeofenceReceiver's rules: site EXIT, the rechecks, the auth geofence's 100 m, location off and on. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {
    /**
     * INSIDE and OUTSIDE differ only in longitude, by 0.011 degrees, about 970 m at this latitude,
     * and lie inside and outside the site polygon saved by savedSitesAndPads.
     */
    private static final double[] INSIDE = {37.5667, 126.9780};
    private static final double[] OUTSIDE = {37.5667, 126.9670};

    private Application app;
    private int from;

    @Before
    public void setUp() throws Exception {
        app = device();
        savedSitesAndPads();
        from = server().requests().size();
    }

    /**
     * Re-read from preferences on every call, so polls inside waitUntil see values written later.
     */
    private UserInfo saved() {
        return SharedPreferenceManager.getInstance(app).getUserInfo();
    }

    private void deliver(Intent intent) {
        new GeofenceReceiver().onReceive(app, intent);
    }

    /**
     * A null action is a plain site geofence event; the auth geofence is reached with its own
     * action string and id "AUTH_500M".
     */
    private void event(String action, int transition, String id) {
        Intent intent = new Intent(app, GeofenceReceiver.class).setAction(action)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Collections.singletonList(id)));
        deliver(intent);
    }

    /** Reports fixes at the place until the receiver's running location check has ended. */
    private void fixesAt(double[] place, String checkField) {
        // Waiting for the field to be set first keeps fixes from being reported before the check
        // listens; after that a fix is reported on each poll until the check clears the field.
        waitUntil(() -> ReflectionHelpers.getStaticField(GeofenceReceiver.class, checkField) != null);
        waitUntil(() -> {
            reportLocation(place[0], place[1]);
            return ReflectionHelpers.getStaticField(GeofenceReceiver.class, checkField) == null;
        });
    }

    /** Half a second for anything the last step set going to reach the server. */
    private static void settle() {
        // For asserting that something did not happen, where there is no condition to wait for.
        long until = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void aSiteExitIsReportedOnlyOutsideThePolygonAndAFailedReportIsKeptPending() throws Exception {
        joinedInside("0");
        // Reset after joinedInside so its own requests are not counted.
        from = server().requests().size();
        event(null, Geofence.GEOFENCE_TRANSITION_EXIT, "1_0");
        fixesAt(INSIDE, "geofence_check_gps");
        settle();
        // Fixes inside the polygon cancel the EXIT, so nothing is reported.
        assertTrue(requests("REPORT_INOUT", from).isEmpty());

        withServerUnreachable(() -> {
            event(null, Geofence.GEOFENCE_TRANSITION_EXIT, "1_0");
            fixesAt(OUTSIDE, "geofence_check_gps");
            // emptyCheckPendingInout turns true once the failed exit is stored as pending, and
            // work_status stays "I" because the server never confirmed it.
            waitUntil(() -> LogDatabase.getInstance().emptyCheckPendingInout(app));
        });
        assertEquals("I", saved().work_status);

        event(null, Geofence.GEOFENCE_TRANSITION_EXIT, "1_0");
        fixesAt(OUTSIDE, "geofence_check_gps");
        // Once the server answers, the exit saves work_status "O" and app_status "1", starts the
        // control service and reports the new app_status; get(0) is this exit's report since the
        // unreachable attempt never reached the server.
        waitUntil(() -> "O".equals(saved().work_status));
        assertEquals("gps", requests("REPORT_INOUT", from).get(0).params.get("METHOD"));
        assertEquals("O", requests("REPORT_INOUT", from).get(0).params.get("STATUS"));
        assertEquals("1", saved().app_status);
        assertEquals(ControlStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitUntil(() -> !requests("UPDATE_STATUS", from).isEmpty());
        assertEquals("1", requests("UPDATE_STATUS", from).get(0).params.get("APP_STATUS"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                GeofenceReceiver.ACTION_GEOFENCE_INOUT_RESULT.equals(i.getAction()) && "O".equals(i.getStringExtra("geofence_status"))));
    }

    @Test
    public void theRegisterRecheckEntersInsideAndTheStartRecheckExitsOutside() throws Exception {
        joinedUser("1", "O");
        // A register recheck with fixes at INSIDE and work_status "O" reports an entry; the
        // initial-status recheck that follows, with fixes at OUTSIDE, gives the second
        // REPORT_INOUT, an exit.
        deliver(new Intent(GeofenceReceiver.ACTION_REGISTER_STATUS_RECHECK));
        fixesAt(INSIDE, "geofence_check_gps");
        waitUntil(() -> "I".equals(saved().work_status));
        assertEquals("I", requests("REPORT_INOUT", from).get(0).params.get("STATUS"));

        deliver(new Intent(GeofenceReceiver.ACTION_INITIAL_STATUS_RECHECK));
        fixesAt(OUTSIDE, "geofence_check_gps");
        waitUntil(() -> "O".equals(saved().work_status));
        assertEquals("O", requests("REPORT_INOUT", from).get(1).params.get("STATUS"));
    }

    @Test
    public void theAuthGeofenceOfABleEntryReportsAnExitOnlyAHundredMetresFromItsPoint() throws Exception {
        joinedInside("0");
        from = server().requests().size();
        GeofenceReceiver.startAuthGeofence(app, "BLE");
        fixesAt(new double[]{37.5661, 126.9771}, "auth_location_check_gps");
        waitUntil(() -> "1".equals(saved().auth_geofence_active));
        // The fix taken after the BLE entry becomes the auth point: auth_method is stored in lower
        // case and the latitude as reported.
        assertEquals("ble", saved().auth_method);
        assertEquals("37.5661", saved().auth_latitude);

        // A server site EXIT is left to the auth geofence while it is active.
        event(null, Geofence.GEOFENCE_TRANSITION_EXIT, "1_0");
        // While the auth geofence is active a site EXIT starts no GPS check, so the field stays
        // null.
        assertTrue(ReflectionHelpers.getStaticField(GeofenceReceiver.class, "geofence_check_gps") == null);

        event("com.dranotia.android.skep.worker.action.AUTH_GEOFENCE", Geofence.GEOFENCE_TRANSITION_EXIT, "AUTH_500M");
        // 0.000625 degrees of longitude is about 55 m here (0.000625 × 111,320 m × cos 37.5661° ≈
        // 55), under the 100 m limit, so nothing is reported and the auth geofence stays active.
        fixesAt(new double[]{37.5661, 126.9771 - 0.000625}, "auth_location_check_gps");
        settle();
        assertTrue(requests("REPORT_INOUT", from).isEmpty());
        assertEquals("1", saved().auth_geofence_active);

        event("com.dranotia.android.skep.worker.action.AUTH_GEOFENCE", Geofence.GEOFENCE_TRANSITION_EXIT, "AUTH_500M");
        waitUntil(() -> ReflectionHelpers.getStaticField(GeofenceReceiver.class, "auth_location_check_gps") != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61)); // no fix: the check times out
        // This fix is about 145 m north and 159 m east of the auth point, roughly 215 m away, so a
        // GPS exit is reported and auth_geofence_active returns to "0"; fixesAt first needs the
        // check field set again, so the test relies on a new check starting after the timed-out
        // one.
        fixesAt(new double[]{37.5674, 126.9789}, "auth_location_check_gps");
        waitUntil(() -> "O".equals(saved().work_status));
        assertEquals("gps", requests("REPORT_INOUT", from).get(0).params.get("METHOD"));
        assertEquals("0", saved().auth_geofence_active);
    }

    @Test
    public void locationOffShowsTheAlertAndLocationOnRechecksWhereTheWorkerIs() throws Exception {
        joinedInside("0");
        from = server().requests().size();
        LocationManager locations = app.getSystemService(LocationManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Robolectric.buildService(ControlStatusService.class, new Intent().putExtra(ControlStatusService.APP_STATUS, true))
                .create().startCommand(0, 1);

        shadowOf(locations).setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        // Runs the main looper so the mode-change broadcast is handled before notifications are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "위치 서비스를 활성화해주세요.".equals(shadowOf(n).getContentTitle().toString())));

        shadowOf(locations).setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        // Switching location back on starts a recheck; fixes at OUTSIDE end it with an exit, and
        // the location alert is gone by then.
        fixesAt(OUTSIDE, "geofence_check_gps");
        assertTrue(shadowOf(notifications).getAllNotifications().stream().noneMatch(n ->
                "위치 서비스를 활성화해주세요.".equals(shadowOf(n).getContentTitle().toString())));
        waitUntil(() -> "O".equals(saved().work_status));
    }
}
