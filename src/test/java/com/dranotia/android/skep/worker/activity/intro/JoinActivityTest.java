/*
 * Fills in JoinActivity's form and follows the join through the stub server. setUp first stores
 * sites and pads, then records how many requests the server has already seen, and only then builds
 * the activity. That order means requests(name, from) counts everything the activity sends. fillIn
 * walks the form in order and checks that the next button stays disabled until name, birth date
 * and phone are all set. It then reports a fix inside a site and confirms. The two tests differ
 * only in the name they type, and the server accepts one and refuses the other.
 */
package com.dranotia.android.skep.worker.activity.intro;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.reportLocation;
import static com.dranotia.android.skep.worker.TestSupport.requests;
import static com.dranotia.android.skep.worker.TestSupport.savedSitesAndPads;
import static com.dranotia.android.skep.worker.TestSupport.server;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.EditText;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.ActivityStackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JoinActivityTest {
    private Application app;
    private JoinActivity activity;
    private int from;

    @Before
    public void setUp() throws Exception {
        app = device();
        savedSitesAndPads();
        ActivityStackManager.getInstance().makeStack();
        // Taken before the activity is built, so the activity's start-up requests also fall after
        // this index.
        from = server().requests().size();
        activity = Robolectric.buildActivity(JoinActivity.class).setup().get();
    }

    private void fillIn(String name) {
        ((EditText) activity.findViewById(R.id.edit_name)).setText(name);
        // A name alone must not enable the next button.
        assertFalse(activity.findViewById(R.id.button_next_join).isEnabled());
        activity.findViewById(R.id.layout_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 here is the third month, which is why the
        // USER_ID expected by the first test carries 03.
        picker.updateDate(1990, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The positive button's date callback runs through the main looper, so idling delivers the
        // date to the form before the button state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.button_next_join).isEnabled());
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("01012345678");
        // The phone number is the last missing field, so only now does the button become enabled.
        assertTrue(activity.findViewById(R.id.button_next_join).isEnabled());
        // A fix at the site is reported before the tap, so the join has a location to work from.
        reportLocation(37.5667, 126.9780);
        activity.findViewById(R.id.button_next_join).performClick();
        // Confirms the dialog that the next button opens; this is what sends the registration.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
    }

    @Test
    public void joinInsideASiteReportsEntryAndGoesToCheck() {
        fillIn("홍길동");
        // The refusal test shows that no REGISTER_DEVICE follows a refused user, so once this
        // request appears the REGISTER_USER checked next has been sent.
        waitUntil(() -> !requests("REGISTER_DEVICE", from).isEmpty());
        assertEquals("19900307", requests("REGISTER_USER", from).get(0).params.get("USER_ID"));
        // The fix is sent again on every poll, so whenever the app asks for a location after
        // joining, a fix inside the site is there.
        waitUntil(() -> {
            reportLocation(37.5667, 126.9780);
            return !requests("REPORT_INOUT", from).isEmpty();
        });
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        StubServer.Request report = requests("REPORT_INOUT", from).get(0);
        assertEquals("I", report.params.get("STATUS"));
        assertEquals("gps", report.params.get("METHOD"));
        UserInfo saved = SharedPreferenceManager.getInstance(app).getUserInfo();
        assertEquals("I", saved.work_status);
        assertEquals("0", saved.app_status);
        assertTrue(SharedPreferenceManager.getInstance(app).getBool(SharedPreferenceManager.BOOL_JOIN));
        assertEquals(CheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverRefusalShowsAuthenticationFailed() {
        fillIn("임꺽정");
        // The refusal arrives later, so the test polls until the latest dialog is showing a title
        // that contains the authentication-failed text.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_title) != null
                && String.valueOf(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_title)).getText()).contains("인증 실패"));
        // A refused user registration is not followed by device registration.
        assertTrue(requests("REGISTER_DEVICE", from).isEmpty());
    }
}
