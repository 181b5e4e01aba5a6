/*
 * Robolectric tests that feed the app's background entry points and check the results on the
 * emulated device. The inputs are Firebase push intents into FCMService, geofence intents into
 * GeofenceReceiver, start commands into ControlStatusService, admin callbacks into
 * DeviceAdminManager, and calls into ApiManager and LogDatabase. The checks cover stored user
 * info, started services and activities, notifications, toasts, camera policy and the requests the
 * test server received. Each test builds its own joined user through TestSupport, and setUp
 * records a request count so later lookups skip what setup sent. Work that reaches the server off
 * the calling thread is awaited with waitUntil rather than asserted at once.
 */
package com.dranotia.android.skep.worker.background;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static com.dranotia.android.skep.worker.TestSupport.reportLocation;
import static com.dranotia.android.skep.worker.TestSupport.requests;
import static com.dranotia.android.skep.worker.TestSupport.savedSitesAndPads;
import static com.dranotia.android.skep.worker.TestSupport.server;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static com.dranotia.android.skep.worker.TestSupport.withServerUnreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.control.DeviceAdminManager;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.util.certificate.GeofenceReceiver;
import com.dranotia.android.skep.worker.util.network.ApiManager;
import com.dranotia.android.skep.worker.util.network.FCMService;
import com.dranotia.android.skep.worker.util.network.LogDatabase;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BackgroundHandlersTest {
    private Application app;
    /**
     * Count of test-server requests at the end of setUp, passed to requests(name, from) as the
     * starting point so lookups skip what setup sent.
     */
    private int from;

    @Before
    public void setUp() throws Exception {
        app = device();
        savedSitesAndPads();
        // Taken after savedSitesAndPads, so anything that step sent stays before the mark.
        from = server().requests().size();
    }

    /**
     * Builds a Firebase messaging intent from alternating extra names and values and runs
     * FCMService's create and start command with it, e.g. push("action", "turn_on", "push_id",
     * "77") puts action=turn_on and push_id=77; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private void push(String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void turnOnPushStoresTheStatusStartsControlReportsAndConfirms() throws Exception {
        UserInfo user = joinedUser("1", "O");
        push("action", "turn_on", "push_id", "77");

        // turn_on leaves the stored app_status at "0", the value the control service treats as on,
        // as the null-intent restore in the camera test also shows.
        assertEquals("0", SharedPreferenceManager.getInstance(app).getUserInfo().app_status);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ControlStatusService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(ControlStatusService.APP_STATUS, false));
        // Both requests go out asynchronously with no fixed order, so the wait covers both before
        // either is read; each lookup takes the first match after from.
        waitUntil(() -> !requests("PUSH_CONFIRM", from).isEmpty() && !requests("UPDATE_STATUS", from).isEmpty());
        assertEquals("0", requests("UPDATE_STATUS", from).get(0).params.get("APP_STATUS"));
        assertEquals("77", requests("PUSH_CONFIRM", from).get(0).params.get("PUSH_ID"));
        // The confirmation carries the device_no of the user saved by joinedUser alongside the
        // echoed push id.
        assertEquals(user.device_no, requests("PUSH_CONFIRM", from).get(0).params.get("DEVICE_NO"));
    }

    @Test
    public void pushActionsInoutUninstallAndMessage() throws Exception {
        joinedUser("0", "O");
        // An inout push with "I" sets the stored work_status; time and method are passed too but
        // only the status is checked here.
        push("action", "inout", "inout", "I", "inout_time", "2026-12-01 08:00:00", "inout_method", "gps", "push_id", "1");
        assertEquals("I", SharedPreferenceManager.getInstance(app).getUserInfo().work_status);

        push("action", "message", "title", "공지사항 안내", "body", "안전 교육", "no", "3", "push_id", "2");
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The message push's "no" extra comes back as NOTICE_NO on the notification's content
        // intent, so a tap opens that notice.
        assertEquals("3", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("NOTICE_NO"));

        push("action", "uninstall", "push_id", "3");
        // uninstall stores app_status "2", the same value that makes ControlStatusService stop
        // itself in releasedOrNotJoinedStopsTheControlService, and opens DeleteDialog.
        assertEquals("2", SharedPreferenceManager.getInstance(app).getUserInfo().app_status);
        assertEquals(DeleteDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nothingRunsForAUserNotJoined() {
        // Without joinedUser nothing is saved, so the push starts no service and getUserInfo stays
        // null.
        push("action", "turn_on", "push_id", "9");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(SharedPreferenceManager.getInstance(app).getUserInfo());
    }

    @Test
    public void siteEnterInsideThePolygonReportsGpsEntryAndNotifies() throws Exception {
        joinedUser("1", "O");
        // A site ENTER for geofence id "1_0", built the way a geofencing event reaches the
        // receiver's intent.
        Intent event = new Intent(app, GeofenceReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Collections.singletonList("1_0")));
        new GeofenceReceiver().onReceive(app, event);
        waitUntil(() -> {
            // The fix is re-sent on every poll because the receiver's location check may not be
            // listening yet when the first one arrives; these coordinates equal
            // GeofenceRulesTest's INSIDE point.
            reportLocation(37.5667, 126.9780);
            return !requests("REPORT_INOUT", from).isEmpty();
        });
        assertEquals("gps", requests("REPORT_INOUT", from).get(0).params.get("METHOD"));
        assertEquals("I", requests("REPORT_INOUT", from).get(0).params.get("STATUS"));
        // work_status changes only after the server answers, so it is awaited separately from the
        // request.
        waitUntil(() -> "I".equals(SharedPreferenceManager.getInstance(app).getUserInfo().work_status));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> GeofenceReceiver.ACTION_GEOFENCE_INOUT_RESULT.equals(i.getAction())));
    }

    @Test
    public void controlServiceLocksTheCameraWhenOnAndLiftsItWhenOff() throws Exception {
        joinedUser("0", "I");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        // The component is made an active admin before the service starts, so the camera policy
        // the service sets is held for it.
        shadowOf(dpm).setActiveAdmin(admin);

        ControlStatusService service = Robolectric.buildService(ControlStatusService.class,
                new Intent().putExtra(ControlStatusService.APP_STATUS, true)).create().startCommand(0, 1).get();
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals("MDM 제어중...", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
        assertTrue(SharedPreferenceManager.getInstance(app).getBool(SharedPreferenceManager.BOOL_CONTROL_STATE));

        // A second start command on the same instance with APP_STATUS false lifts the lock.
        service.onStartCommand(new Intent().putExtra(ControlStatusService.APP_STATUS, false), 0, 2);
        assertFalse(dpm.getCameraDisabled(admin));

        // A null intent, as Android passes when it restarts a sticky service, makes the service
        // fall back to the saved app_status "0", which locks the camera again.
        service.onStartCommand(null, 0, 3);
        assertTrue("no extra restores the saved app_status 0", dpm.getCameraDisabled(admin));
    }

    @Test
    public void controlServicesTurnOnWithAChannelNotificationEvenWithoutALauncher() throws Exception {
        joinedUser("0", "I");
        Intent on = new Intent().putExtra(ControlStatusService.APP_STATUS, true);
        // The service-package ControlStatusService is a separate class from the control-package
        // one; its foreground notification's content intent must be immutable.
        com.dranotia.android.skep.worker.service.ControlStatusService copy = Robolectric.buildService(
                com.dranotia.android.skep.worker.service.ControlStatusService.class, on).create().startCommand(0, 1).get();
        assertTrue(shadowOf(copy).getLastForegroundNotification().contentIntent.isImmutable());

        // Clearing SplashActivity's intent filters leaves no launcher activity; the
        // control-package service must still post its foreground notification on its channel.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName(app, com.dranotia.android.skep.worker.activity.intro.SplashActivity.class));
        ControlStatusService service = Robolectric.buildService(ControlStatusService.class, on).create().startCommand(0, 1).get();
        assertEquals("worker_foreground_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void releasedOrNotJoinedStopsTheControlService() throws Exception {
        // app_status "2" is the released state that the uninstall push also stores; a start with
        // APP_STATUS true still ends in stopSelf.
        joinedUser("2", "O");
        ControlStatusService service = Robolectric.buildService(ControlStatusService.class,
                new Intent().putExtra(ControlStatusService.APP_STATUS, true)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void deviceAdminStateReachesCameraControlAndItsReleaseIsLogged() throws Exception {
        joinedUser("0", "I");
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        // The service starts before the component is an admin, so the later camera lock can only
        // come from the onEnabled broadcast.
        Robolectric.buildService(ControlStatusService.class, new Intent().putExtra(ControlStatusService.APP_STATUS, true)).create().startCommand(0, 1);

        shadowOf(dpm).setActiveAdmin(admin);
        new DeviceAdminManager().onEnabled(app, new Intent());
        // Runs the main looper so the broadcast sent by onEnabled is delivered before the camera
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("the admin-state broadcast makes CameraControl lock the camera", dpm.getCameraDisabled(admin));

        new DeviceAdminManager().onDisabled(app, new Intent());
        // onDisabled both shows a toast and sends a LOGGING request; the request is awaited
        // because it goes out asynchronously.
        assertEquals("디바이스 관리자 해제", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !requests("LOGGING", from).isEmpty());
        assertEquals("디바이스 관리자 임의 해제", requests("LOGGING", from).get(0).params.get("CONTENT"));
        // onDisableRequested returns the delete warning string, which Android shows the user
        // before the admin is removed.
        assertEquals(app.getString(R.string.warning_message_for_delete), new DeviceAdminManager().onDisableRequested(app, new Intent()));
    }

    @Test
    public void offlineLogsAndPendingReportsAreKeptUntilSent() throws Exception {
        UserInfo user = joinedUser("0", "I");
        HashMap<String, String> log = new HashMap<>();
        log.put("CONTENT", "루팅 감지");
        // The call goes to a loopback address instead of the test server; the wait below shows the
        // failed log is then stored.
        ApiManager.getInstance().callApiGetResult("http://127.0.0.1:1/LOGGING", "LOGGING", app, log);
        // emptyCheckDatabase turns true once a log row is stored and false after sendAll has sent
        // it, as the later wait shows.
        waitUntil(() -> LogDatabase.getInstance().emptyCheckDatabase(app));
        LogDatabase.getInstance().insertPendingInout(app, "0", "gps", "O", "2026-12-01 18:00:00");
        // Inserting the same pending in/out twice keeps a single entry, as the size check
        // confirms.
        LogDatabase.getInstance().insertPendingInout(app, "0", "gps", "O", "2026-12-01 18:00:00");
        assertTrue(LogDatabase.getInstance().emptyCheckDatabase(app));
        assertEquals(1, LogDatabase.getInstance().getPendingInoutList(app).size());

        // With the server unreachable, sendAll keeps the stored log for the next try.
        withServerUnreachable(() -> LogDatabase.getInstance().sendAll(app, user));
        // A GET_PADS request reaching the server shows it answers again before sendAll is retried.
        ApiManager.getInstance().callApiGetResult(ApiManager.getInstance().getServerSite() + "GET_PADS", "GET_PADS", app, null);
        waitUntil(() -> !requests("GET_PADS", from).isEmpty());
        LogDatabase.getInstance().sendAll(app, user);
        waitUntil(() -> !requests("LOGGING", from).isEmpty());
        // Logs sent from the offline store carry the "[DATA 단절모드] " prefix before their original
        // content.
        assertEquals("[DATA 단절모드] 루팅 감지", requests("LOGGING", from).get(0).params.get("CONTENT"));
        waitUntil(() -> !LogDatabase.getInstance().emptyCheckDatabase(app));
        // The pending in/out entry is still listed after sendAll; it leaves the list only when
        // deleted by its id.
        LogDatabase.getInstance().deletePendingInout(app, LogDatabase.getInstance().getPendingInoutList(app).get(0).id);
        assertTrue(LogDatabase.getInstance().getPendingInoutList(app).isEmpty());
    }
}
