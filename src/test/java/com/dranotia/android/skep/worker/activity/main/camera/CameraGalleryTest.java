package com.dranotia.android.skep.worker.activity.main.camera;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static com.dranotia.android.skep.worker.TestSupport.requests;
import static com.dranotia.android.skep.worker.TestSupport.server;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.control.DeviceAdminManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.util.EncryptionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraGalleryTest {
    private Application app;
    private UserInfo user;
    private File photos;
    private int from;

    @Before
    public void setUp() throws Exception {
        app = device();
        user = joinedUser("0", "I");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        photos = new File(app.getFilesDir(), "SKEP");
        photos.mkdirs();
        from = server().requests().size();
    }

    @Test
    public void cameraLiftsTheBlockWhileOpenAndRestoresItOnLeaving() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setCameraDisabled(admin, true);

        Intent intent = new Intent(app, CameraActivity.class).putExtra("GUIDE_SHOW", false);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        assertFalse(dpm.getCameraDisabled(admin));

        controller.pause();
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void aCapturedFrameIsWatermarkedEncryptedAndNamedAndOldPhotosArePurged() throws Exception {
        File old = new File(photos, "20200101000000000-001-" + user.user_no + "-X.skepenc");
        EncryptionData.encryptBytesToFile_GCM(new byte[]{1}, old);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertFalse(old.exists());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ReflectionHelpers.callInstanceMethod(activity, "onImageCaptured",
                ReflectionHelpers.ClassParameter.from(byte[].class, jpeg.toByteArray()),
                ReflectionHelpers.ClassParameter.from(int.class, 90));
        waitUntil(() -> photos.list().length == 1);

        String name = photos.list()[0];
        assertTrue(name, name.matches("[0-9]{17}-[0-9]{3}-" + user.user_no + "-홍\\*동_010\\*\\*\\*\\*5678_[0-9A-F]{12}\\.skepenc"));
        assertTrue(EncryptionData.decryptFileToBytes_GCM(new File(photos, name)).length > 0);
    }

    @Test
    public void galleryUploadsTheSelectedPhotosAndRemovesThemLocally() throws Exception {
        String base = "20991231235959000-001-" + user.user_no + "-홍*동_010****5678_ABCDEF123456";
        EncryptionData.encryptBytesToFile_GCM(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, new File(photos, base + ".skepenc"));
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_gallery);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);

        activity.findViewById(R.id.button_all).performClick();
        activity.findViewById(R.id.button_upload).performClick();
        waitUntil(() -> !requests("UPLOAD_IMG", from).isEmpty());
        assertEquals(user.device_no, requests("UPLOAD_IMG", from).get(0).params.get("DEVICE_NO"));
        assertEquals(base + ".jpg", requests("UPLOAD_IMG", from).get(0).params.get("UPLOADED_FILE.name"));
        waitUntil(() -> !new File(photos, base + ".skepenc").exists());
    }

    @Test
    public void imageViewerWithoutAPathGoesBackToTheGallery() {
        Robolectric.buildActivity(ImageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
