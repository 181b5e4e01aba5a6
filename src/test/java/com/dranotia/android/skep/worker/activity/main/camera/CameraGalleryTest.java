/*
 * Robolectric tests of the camera screen, the photo gallery and the single-photo viewer. Setup
 * joins a user, enables the camera feature and empties the SKEP photo folder under the files
 * directory. It also records the server's request count, so requests(..., from) sees only requests
 * made during the test. Photos are GCM-encrypted with EncryptionData and named with a .skepenc
 * suffix; the photo() helper makes them. The tests then check capture, purge, listing, upload and
 * deletion on disk. Camera tests add fake camera2 devices and send synthetic pinch gestures
 * through pinch() and touch(). Asynchronous work is awaited with waitUntil or by advancing the
 * main looper.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.joinedUser;
import static com.dranotia.android.skep.worker.TestSupport.requests;
import static com.dranotia.android.skep.worker.TestSupport.server;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static com.dranotia.android.skep.worker.TestSupport.withServerUnreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.main.MainActivity;
import com.dranotia.android.skep.worker.control.DeviceAdminManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.util.EncryptionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraGalleryTest {
    private Application app;
    /**
     * The joined user whose user_no and device_no must appear in photo names and upload
     * parameters.
     */
    private UserInfo user;
    private File photos;
    /**
     * Index into the server's request log at setup, used as the start point for requests(...)
     * lookups.
     */
    private int from;

    @Before
    public void setUp() throws Exception {
        app = device();
        user = joinedUser("0", "I");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        photos = new File(app.getFilesDir(), "SKEP");
        photos.mkdirs();
        // Removes files left by earlier tests, so each test starts with an empty folder and exact
        // file counts hold.
        for (File left : photos.listFiles()) left.delete();
        from = server().requests().size();
    }

    @Test
    public void cameraLiftsTheBlockWhileOpenAndRestoresItOnLeaving() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdminManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        // Camera starts disabled by policy; the activity must lift this while it is in front.
        dpm.setCameraDisabled(admin, true);

        Intent intent = new Intent(app, CameraActivity.class).putExtra("GUIDE_SHOW", false);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        assertFalse(dpm.getCameraDisabled(admin));

        // Pausing alone must put the block back; the activity does not need to be destroyed.
        controller.pause();
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void aCapturedFrameIsWatermarkedEncryptedAndNamedAndOldPhotosArePurged() throws Exception {
        // A photo whose leading 17-digit stamp is far older than any other stamp in these tests;
        // opening the camera must purge it.
        File old = new File(photos, "20200101000000000-001-" + user.user_no + "-X.skepenc");
        EncryptionData.encryptBytesToFile_GCM(new byte[]{1}, old);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertFalse(old.exists());
        ImageView thumbnail = activity.findViewById(R.id.button_gallery);
        Drawable placeholder = thumbnail.getDrawable();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Feeds a real 640x480 JPEG with rotation 90 straight into the capture callback by
        // reflection, so no camera hardware is needed.
        ReflectionHelpers.callInstanceMethod(activity, "onImageCaptured",
                ReflectionHelpers.ClassParameter.from(byte[].class, jpeg.toByteArray()),
                ReflectionHelpers.ClassParameter.from(int.class, 90));
        // Saving runs asynchronously, so the test polls until exactly one file appears.
        waitUntil(() -> photos.list().length == 1);

        String name = photos.list()[0];
        // Expected name: 17 digits, dash, 3 digits, dash, user_no, dash, a fixed masked segment,
        // underscore, 12 uppercase hex characters, then .skepenc.
        assertTrue(name, name.matches("[0-9]{17}-[0-9]{3}-" + user.user_no + "-홍\\*동_010\\*\\*\\*\\*5678_[0-9A-F]{12}\\.skepenc"));
        assertTrue(EncryptionData.decryptFileToBytes_GCM(new File(photos, name)).length > 0);
        // The gallery button's image must change from the placeholder once the new photo is
        // loaded.
        waitUntil(() -> thumbnail.getDrawable() != placeholder);
    }

    @Test
    public void galleryUploadsTheSelectedPhotosAndRemovesThemLocally() throws Exception {
        String base = "20991231235959000-001-" + user.user_no + "-홍*동_010****5678_ABCDEF123456";
        // The plaintext starts with 0xFF 0xD8, the JPEG start-of-image marker.
        EncryptionData.encryptBytesToFile_GCM(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, new File(photos, base + ".skepenc"));
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_gallery);
        // The grid fills asynchronously; the test waits until it holds exactly the one photo.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);

        // "Select all" must run before upload, or nothing is selected to upload.
        activity.findViewById(R.id.button_all).performClick();
        activity.findViewById(R.id.button_upload).performClick();
        waitUntil(() -> !requests("UPLOAD_IMG", from).isEmpty());
        assertEquals(user.device_no, requests("UPLOAD_IMG", from).get(0).params.get("DEVICE_NO"));
        // The photo is uploaded under its base name with .jpg in place of .skepenc.
        assertEquals(base + ".jpg", requests("UPLOAD_IMG", from).get(0).params.get("UPLOADED_FILE.name"));
        waitUntil(() -> !new File(photos, base + ".skepenc").exists());
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // The closing message must end with the success and failure counts, here 1 and 0.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_contents)).getText().toString()
                .endsWith("성공: 1개, 실패: 0개"));
    }

    @Test
    public void galleryListsNewestFirstInThreeColumnsAndDeletesTheSelectionOnceConfirmed() throws Exception {
        File older = photo("20991230120000000-001-" + user.user_no + "-홍*동_010****5678_ABCDEF123456");
        File newer = photo("20991231120000000-001-" + user.user_no + "-홍*동_010****5678_ABCDEF654321");
        // Makes the older file's modification time 60 s earlier, so order by time and order by
        // name agree.
        older.setLastModified(newer.lastModified() - 60000);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_gallery);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Waits until a second cell is bound, so position 1 can be clicked.
        waitUntil(() -> grid.findViewHolderForAdapterPosition(1) != null);

        activity.findViewById(R.id.button_select).performClick();
        // Idles so cells rebound for selection mode accept the tap.
        shadowOf(Looper.getMainLooper()).idle();
        // Newest first puts the older photo at position 1, so only it is selected and deleted.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_view).performClick();
        activity.findViewById(R.id.button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("1개 삭제 완료", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageViewerWithoutAPathGoesBackToTheGallery() {
        // No image_path extra is given, so the viewer has nothing to show and must go to the
        // gallery.
        Robolectric.buildActivity(ImageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideOverlayPointsAtTheControlsUntilItsStartButtonIsTapped() {
        // With the choreographer paused, frame callbacks run only when looper time advances, so
        // the 200 ms idle decides when the overlay is laid out.
        ShadowChoreographer.setPaused(true);
        Intent intent = new Intent(app, CameraActivity.class).putExtra("GUIDE_SHOW", true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is expected as the last child added to the content view.
        GuideOverlay overlay = (GuideOverlay) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        int labels = 0;
        CenterInfoView card = null;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (child instanceof CenterInfoView) card = (CenterInfoView) child;
            if (child instanceof LabelPointerView) {
                labels++;
                // Each label must be placed by offsets from the top-left corner, so its gravity
                // must be TOP|START.
                assertEquals(Gravity.TOP | Gravity.START, ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity);
            }
        }
        assertEquals(6, labels);
        findButton(card, "촬영 시작").performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /**
     * Depth-first search for the first Button whose text equals text; returns null when no button
     * in the subtree matches.
     */
    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup && findButton((ViewGroup) child, text) != null) return findButton((ViewGroup) child, text);
        }
        return null;
    }

    @Test
    public void previewRunsOnTheBackCameraWithFlashPinchZoomAndTheFrontBackSwitch() throws Exception {
        // Grants storage read permission before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Two fake cameras: id "1" faces front, id "0" faces back. The front one is added first,
        // so the test checks that the back camera is chosen by facing, not by order. Only the back
        // camera gets a focal length and a maximum digital zoom of 4.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.3f});
        shadowOf(back).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(cameras).addCamera("1", front);
        shadowOf(cameras).addCamera("0", back);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        TextureView preview = activity.findViewById(R.id.texture_view);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // Reports the preview surface as available at 1280x720 by hand, which starts opening the
        // camera.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        waitUntil(() -> ReflectionHelpers.getField(activity, "cameraCaptureSession") != null);
        assertEquals("0", ReflectionHelpers.<CameraDevice>getField(activity, "cameraDevice").getId());

        View flash = activity.findViewById(R.id.button_flash);
        flash.performClick();
        assertTrue(flash.isSelected());
        TextView zoom = activity.findViewById(R.id.text_zoom);
        CameraDevice opened = ReflectionHelpers.getField(activity, "cameraDevice");
        // A pinch closing from a 1000 px to a 100 px span must leave zoom at its floor of 1.0x
        // without reopening the camera device.
        pinch(preview, 1000, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("1.0x", zoom.getText().toString());
        assertSame(opened, ReflectionHelpers.getField(activity, "cameraDevice"));
        // Spreading from 100 px to 1000 px must reach 4.0x, the SCALER_AVAILABLE_MAX_DIGITAL_ZOOM
        // set above.
        pinch(preview, 100, 1000);
        assertEquals("4.0x", zoom.getText().toString());

        // Switching to the front camera resets zoom to 1.0x and turns flash off; flash clicks then
        // leave it off.
        activity.findViewById(R.id.button_view_change).performClick();
        waitUntil(() -> ReflectionHelpers.getField(activity, "cameraCaptureSession") != null);
        assertEquals("1", ReflectionHelpers.<CameraDevice>getField(activity, "cameraDevice").getId());
        assertEquals("1.0x", zoom.getText().toString());
        assertFalse(flash.isSelected());
        flash.performClick();
        assertFalse(flash.isSelected());
    }

    /** Two fingers on the view, moving apart from one span to the other. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        // Both fingers sit on y 500, centred on x 360. For 1000 to 100 px, they start at -140 and
        // 860; at step 5 the span is 1000 + (-900)*5/10 = 550, so they are at 85 and 635.
        long time = SystemClock.uptimeMillis();
        float center = 360;
        // Puts pointer index 1 into the action's pointer-index bits, so POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_DOWN, center - fromSpan / 2));
        view.dispatchTouchEvent(touch(time, MotionEvent.ACTION_POINTER_DOWN | second, center - fromSpan / 2, center + fromSpan / 2));
        // Ten moves, 10 ms apart, step the span evenly from fromSpan to toSpan.
        for (int step = 1; step <= 10; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            view.dispatchTouchEvent(touch(time + 10 * step, MotionEvent.ACTION_MOVE, center - span / 2, center + span / 2));
        }
        view.dispatchTouchEvent(touch(time + 200, MotionEvent.ACTION_POINTER_UP | second, center - toSpan / 2, center + toSpan / 2));
        view.dispatchTouchEvent(touch(time + 210, MotionEvent.ACTION_UP, center - toSpan / 2));
    }

    /**
     * Builds one touchscreen finger event with one pointer per x value, pointer ids 0 to n-1, all
     * on y 500.
     */
    private static MotionEvent touch(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Arguments are down and event time, action, pointer count and data, then meta state 0,
        // button state 0, precisions 1, device 0, edge flags 0, source touchscreen and flags 0.
        return MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void missingPermissionsAreExplainedAskedForAndARefusalGoesHome() throws Exception {
        // No permissions are granted here, so the activity first shows its explanation dialog.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("권한 허용", ((TextView) dialog.findViewById(R.id.text_dialog_title)).getText().toString());
        // Dismissing the explanation dialog is what sends the permission request.
        dialog.findViewById(R.id.btn_single_cancel).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // The system can grant only what the manifest declares for this SDK, and from SDK 33 on it
        // grants READ_EXTERNAL_STORAGE only to an app that targets 32 or lower.
        PackageInfo declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(declared.requestedPermissions).containsAll(Arrays.asList(request.requestedPermissions)));
        assertTrue(Build.VERSION.SDK_INT < 33 || declared.applicationInfo.targetSdkVersion <= 32);

        // Grant results 0 and -1 mean the first permission is granted and the second denied
        // (PERMISSION_GRANTED is 0). This partial refusal must send the user to MainActivity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Writes a small 64x48 JPEG, encrypted, under base plus .skepenc, and returns the file.
     */
    private File photo(String base) throws Exception {
        File file = new File(photos, base + ".skepenc");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        EncryptionData.encryptBytesToFile_GCM(jpeg.toByteArray(), file);
        return file;
    }

    @Test
    public void imageViewerDeletesThePhotoTappedOnceConfirmed() throws Exception {
        File file = photo("20991231235959000-001-" + user.user_no + "-홍*동_010****5678_ABCDEF123456");
        file.setLastModified(System.currentTimeMillis() - 60_000);
        // A second, newer photo checks that the viewer deletes only the one it opened.
        File newer = photo("20991231235959500-001-" + user.user_no + "-홍*동_010****5678_ABCDEF123456");
        Intent intent = new Intent(app, ImageActivity.class).putExtra("image_path", file.getPath());
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.button_delete).performClick();
        // The delete confirmation shows no cancel button.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btn_single_cancel).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        assertFalse(file.exists());
        assertTrue(newer.exists());
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageViewerUploadKeepsThePhotoOnFailureAndOnSuccessSavesItToTheGalleryAndRemovesIt() throws Exception {
        String base = "20991231235959000-001-" + user.user_no + "-홍*동_010****5678_ABCDEF123456";
        File file = photo(base);
        Intent intent = new Intent(app, ImageActivity.class).putExtra("image_path", file.getPath());
        ActivityController<ImageActivity> controller = Robolectric.buildActivity(ImageActivity.class, intent).setup();
        View upload = controller.get().findViewById(R.id.button_upload);

        // With the server unreachable, the upload button is re-enabled when the attempt ends. The
        // error dialog must appear and the file must be kept.
        withServerUnreachable(() -> {
            upload.performClick();
            waitUntil(upload::isEnabled);
        });
        assertEquals("업로드 오류", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_title)).getText().toString());
        assertTrue(file.exists());

        upload.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && "업로드 성공".contentEquals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog_title)).getText()));
        assertEquals(base + ".jpg", requests("UPLOAD_IMG", from).get(0).params.get("UPLOADED_FILE.name"));
        // The success dialog must still be showing after a pause and resume.
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Closing the success dialog removes the encrypted file and inserts a MediaStore image
        // named base plus .jpg. It then goes to the gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_single_cancel).performClick();
        assertFalse(file.exists());
        assertEquals(base + ".jpg", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(GalleryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
