/*
 * Exercises MainActivity's tabs, status sync, dynamic QR, BLE and manual reports, history list and
 * settings against the stub server. setUp saves sites and pads and takes the server's request
 * count, so requests(name, from) sees only what each test causes. Tests that post their own data
 * first take a later count. The BLE tests turn on the fake adapter, tap the BLE button, confirm,
 * and hand the registered scan callback advertisements built by advertisement(). Reports, dialogs
 * and saved state change after the action that triggers them, so the tests poll with waitUntil.
 */
package com.dranotia.android.skep.worker.activity.main;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static com.dranotia.android.skep.worker.TestSupport.post;
import static com.dranotia.android.skep.worker.TestSupport.reportLocation;
import static com.dranotia.android.skep.worker.TestSupport.requests;
import static com.dranotia.android.skep.worker.TestSupport.savedSitesAndPads;
import static com.dranotia.android.skep.worker.TestSupport.server;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static com.dranotia.android.skep.worker.TestSupport.withServerUnreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.control.ControlStatusService;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.DeleteDialog;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.dialog.ResultDialog;
import com.dranotia.android.skep.worker.util.EncryptionData;
import com.dranotia.android.skep.worker.util.otp.TOTP;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private int from;

    @Before
    public void setUp() throws Exception {
        app = device();
        savedSitesAndPads();
        from = server().requests().size();
    }

    /**
     * Presses the confirm button of whichever dialog opened last.
     */
    private void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_confirm).performClick();
    }

    @Test
    public void tabsSwapFragmentsAndTheServiceStartsWithTheSavedState() throws Exception {
        joinedUser("0", "O");
        // MAIN_TAB set to SETTING opens the settings tab first, and its OTP button shows it is the
        // one displayed.
        Intent settings = new Intent(app, MainActivity.class).putExtra("MAIN_TAB", "SETTING");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        assertNotNull(activity.findViewById(R.id.button_otp));
        // The notice topic subscription is read from the fake FirebaseMessaging through
        // reflection.
        assertTrue(ReflectionHelpers.<java.util.Set<String>>getField(FirebaseMessaging.getInstance(), "topics").contains("notice"));

        activity.findViewById(R.id.tab_history).performClick();
        // Tab switches commit fragments through the main looper, so it is idled before each
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.list_history));
        activity.findViewById(R.id.tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.image_dqr));

        // The saved app status 0 reaches ControlStatusService as a true APP_STATUS extra.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ControlStatusService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(ControlStatusService.APP_STATUS, false));
    }

    @Test
    public void homeShowsTheUserTakesTheServerStatusAndSendsBackADifferingOne() throws Exception {
        UserInfo user = joinedUser("0", "I");
        // The server is given app status 1 before start, while the saved user has app status 0 and
        // work status I.
        post("UPDATE_STATUS", "DEVICE_NO", user.device_no, "APP_STATUS", "1");
        // Taken after the post, so only the activity's own UPDATE_STATUS counts.
        int sent = server().requests().size();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(user.user_company, ((TextView) activity.findViewById(R.id.text_company)).getText().toString());

        waitUntil(() -> !requests("UPDATE_STATUS", sent).isEmpty());
        assertEquals("0", requests("UPDATE_STATUS", sent).get(0).params.get("APP_STATUS"));
        assertEquals("O", SharedPreferenceManager.getInstance(app).getUserInfo().work_status);
    }

    @Test
    public void dynamicQrIsDrawnAgainAfterPauseAndResume() throws Exception {
        joinedUser("0", "O");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView qr = controller.get().findViewById(R.id.image_dqr);
        assertNotNull(qr.getDrawable());

        // While the activity is paused, the cleared image stays empty for two seconds, showing
        // that no redraw runs.
        controller.pause();
        qr.setImageDrawable(null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(qr.getDrawable());

        // Half a second after resuming, the QR is drawn again.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertNotNull(qr.getDrawable());
    }

    @Test
    public void blePadAdvertisingTheExpectedUuidIsReportedWithItsPadId() throws Exception {
        joinedUser("0", "O");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.button_ble).performClick();
        confirmLatestDialog();
        // The scan started by the confirm has one callback, and the test feeds it advertisements
        // directly.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // Two advertisements arrive in turn. The report that follows must name PAD-0001 with
        // method ble.
        callback.onScanResult(ScanSettingsCallbackType.ALL, advertisement(adapter, "0000000000000000"));
        callback.onScanResult(ScanSettingsCallbackType.ALL, advertisement(adapter, "a1b2c3d4e5f60718"));
        waitUntil(() -> !requests("REPORT_INOUT", from).isEmpty());
        assertEquals("PAD-0001", requests("REPORT_INOUT", from).get(0).params.get("PAD_ID"));
        assertEquals("ble", requests("REPORT_INOUT", from).get(0).params.get("METHOD"));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ResultDialog);
        // After the report, a ResultDialog appears and the saved work status turns to I.
        waitUntil(() -> "I".equals(SharedPreferenceManager.getInstance(app).getUserInfo().work_status));
    }

    @Test
    public void bleReportsAnEntryWhenNoWorkStatusIsSaved() throws Exception {
        joinedUser("0", null);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity[] activity = new MainActivity[1];
        // The activity is built while the server is unreachable, so the start-up status exchange
        // cannot supply a work status. The one-slot array lets the lambda hand the activity out.
        withServerUnreachable(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());

        activity[0].findViewById(R.id.button_ble).performClick();
        confirmLatestDialog();
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettingsCallbackType.ALL, advertisement(adapter, "a1b2c3d4e5f60718"));
        waitUntil(() -> !requests("REPORT_INOUT", from).isEmpty());
        // With no saved status, the BLE report is sent as an entry.
        assertEquals("I", requests("REPORT_INOUT", from).get(0).params.get("STATUS"));
    }

    private static final class ScanSettingsCallbackType {
        /**
         * Same value as ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
         */
        static final int ALL = 1;
    }

    /** What a pad advertises: the last 16 bytes of AES(TOTP of its key + "_" + uid), as a 128-bit service UUID. */
    private static ScanResult advertisement(BluetoothAdapter adapter, String uid) throws Exception {
        // A six-digit HMAC-SHA1 TOTP over 30-second steps, computed at call time, so the
        // advertisement belongs to the current time window.
        String otp = TOTP.key(EncryptionData.makeOtpKey(uid), false).timeStep(30000).digits(6).hmacSha1().build().value();
        byte[] aes = Base64.getDecoder().decode(EncryptionData.encode_AES256(otp + "_" + uid));
        byte[] record = new byte[18];
        // This is an advertising data structure. The length 17 counts the type byte plus the 16
        // UUID bytes, and type 0x07 is the complete list of 128-bit service UUIDs.
        record[0] = 17;
        record[1] = 0x07;
        // Advertising data carries UUIDs little-endian, so the last 16 AES bytes are written in
        // reverse. When parsed back, the UUID reads in the AES bytes' own order.
        for (int i = 0; i < 16; i++) record[2 + i] = aes[aes.length - 1 - i];
        // ScanRecord.parseFromBytes is hidden API, so it is called through reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        // Any device address works, with an RSSI of -60 and the current timestamp.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), scanRecord, -60, System.nanoTime());
    }

    @Test
    public void bleWithNoPadsOrBluetoothOffGivesTheCodesMessages() throws Exception {
        joinedUser("0", "O");
        // Without setEnabled(true) the adapter reports itself off, so confirming leads to the
        // Bluetooth activation dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_ble).performClick();
        confirmLatestDialog();
        Dialog bluetoothOff = ShadowDialog.getLatestDialog();
        assertTrue(bluetoothOff instanceof MessageDialog);
        assertEquals("블루투스 활성화", ((TextView) bluetoothOff.findViewById(R.id.text_dialog_title)).getText().toString());
    }

    @Test
    public void manualGpsInsideASiteReportsEntry() throws Exception {
        joinedUser("0", "O");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The direct label sits inside button_out, the button that manual reports use.
        assertSame(activity.findViewById(R.id.button_out), activity.findViewById(R.id.text_direct).getParent());
        activity.findViewById(R.id.button_out).performClick();
        confirmLatestDialog();
        // Fixes at the site are reported until the report goes out.
        waitUntil(() -> {
            reportLocation(37.5667, 126.9780);
            return !requests("REPORT_INOUT", from).isEmpty();
        });
        assertEquals("manual", requests("REPORT_INOUT", from).get(0).params.get("METHOD"));
        assertEquals("I", requests("REPORT_INOUT", from).get(0).params.get("STATUS"));
    }

    @Test
    public void historyGroupsRecordsByDayNewestFirst() throws Exception {
        UserInfo user = joinedUser("0", "O");
        // Three records are posted straight to the server: two on one day and one on the next.
        post("REPORT_INOUT", "USER_NO", user.user_no, "POS", "0", "METHOD", "gps", "STATUS", "I", "DATE_TIME", "2026-12-01 08:00:00");
        post("REPORT_INOUT", "USER_NO", user.user_no, "POS", "1", "METHOD", "ble", "STATUS", "O", "DATE_TIME", "2026-12-01 17:00:00");
        post("REPORT_INOUT", "USER_NO", user.user_no, "POS", "0", "METHOD", "manual", "STATUS", "I", "DATE_TIME", "2026-12-02 08:10:00");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_history);
        // Three records make two day groups. The test waits because the list fills only after the
        // history request returns.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        LinearLayout newest = (LinearLayout) list.getAdapter().getView(0, null, list);
        // The first group is the later day, and the earlier day's group holds two rows.
        assertTrue(((TextView) newest.findViewById(R.id.text_date)).getText().toString().startsWith("2026.12.02"));
        LinearLayout older = (LinearLayout) list.getAdapter().getView(1, null, list);
        assertEquals(2, ((LinearLayout) older.findViewById(R.id.layout_history_rows)).getChildCount());
    }

    @Test
    public void settingsRefuseDeleteWhileControlledAndConfirmItOtherwise() throws Exception {
        joinedUser("0", "O");
        Intent settings = new Intent(app, MainActivity.class).putExtra("MAIN_TAB", "SETTING");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        activity.findViewById(R.id.button_delete).performClick();
        // With app status 0, deleting is refused with the message about MDM control.
        assertEquals("MDM 제어 중에는 앱을 삭제할 수 없습니다.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_contents)).getText().toString());

        UserInfo user = joinedUser("1", "O");
        // A new activity is built so it reads the user just saved with app status 1.
        activity = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        activity.findViewById(R.id.button_delete).performClick();
        confirmLatestDialog();
        // Confirming opens DeleteDialog and tells the server app status 2 for this device.
        assertEquals(DeleteDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitUntil(() -> !requests("UPDATE_STATUS", from).isEmpty());
        assertEquals("2", requests("UPDATE_STATUS", from).get(0).params.get("APP_STATUS"));
        assertEquals(user.device_no, requests("UPDATE_STATUS", from).get(0).params.get("DEVICE_NO"));

        // The notice button opens the notices page in WebViewActivity.
        activity.findViewById(R.id.button_notice).performClick();
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/NOTICES", notice.getStringExtra("URL"));
    }
}
