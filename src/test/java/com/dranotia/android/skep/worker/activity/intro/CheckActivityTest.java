/*
 * Drives CheckActivity under Robolectric for a user saved as joined with app status 0 and work
 * status I, and checks what it starts first. With no active device admin, the first start is a
 * request to add one. Once DeviceAdminManager is already active, the activity moves on to the
 * licence step. This test expects that step to fail, which leads back to SplashActivity with a
 * toast.
 */
package com.dranotia.android.skep.worker.activity.intro;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.dranotia.android.skep.worker.control.DeviceAdminManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = device();
        joinedUser("0", "I");
    }

    @Test
    public void asksForDeviceAdminFirst() {
        Robolectric.buildActivity(CheckActivity.class).setup();
        // getNextStartedActivity reads and removes the next recorded start, so the setup's own
        // request is the one checked.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
    }

    @Test
    public void refusedKnoxLicenceReturnsToSplash() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // Marking the admin receiver component as active means the add-admin request checked in
        // the first test is not needed.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminManager.class));

        CheckActivity activity = Robolectric.buildActivity(CheckActivity.class).setup().get();
        // The licence result comes later than setup, so the test polls for a recorded start.
        // Peeking leaves that start in place for the assertion below.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Knox 라이선스 활성화에 실패했습니다"));
        assertTrue(activity.isFinishing());
    }
}
