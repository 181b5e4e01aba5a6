/*
 * Runs a Camera2 capture screen that saves photos as encrypted files stamped with a tiled identity
 * watermark. Setup runs from the permission checks to startCamera, which starts a background
 * handler thread, opens the chosen camera and builds a preview session that feeds both the
 * on-screen texture and a YUV reader. Pinch zoom on a back camera can close the device and reopen
 * it on the ultra-wide lens picked by computeBackIds; stateCallback.onClosed completes that
 * switch. A tap issues one JPEG still capture, while a long press collects throttled preview
 * frames into a bounded queue that is encoded after release. Every frame then passes through
 * onImageCaptured, which rotates, watermarks and shrinks it before SaveImageTask encrypts it to
 * disk and refreshes the gallery thumbnail.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioAttributes;
import android.media.Image;
import android.media.ImageReader;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.activity.main.MainActivity;
import com.dranotia.android.skep.worker.control.CameraControl;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.EncryptionData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraActivity extends BaseActivity {
    private MessageDialog messageDialog;

    /**
     * Class-wide counter that numbers each processed frame. The number feeds both the watermark
     * hash and the file-name suffix, so two frames saved in the same millisecond still get
     * different names.
     */
    private static final AtomicInteger SHOT_SEQ = new AtomicInteger(0);

    private TextureView textureView;

    private ImageView button_gallery;

    private CameraCaptureSession cameraCaptureSession;
    private CameraDevice cameraDevice;
    /**
     * imageReader receives full-size JPEG stills and previewReader receives YUV preview frames
     * used only for burst shots; both are recreated on every open and closed in closeCamera.
     */
    private ImageReader imageReader, previewReader;
    private Surface previewSurface;
    private CaptureRequest.Builder captureBuilder;
    /**
     * Repeating preview request. Zoom, flash and AE-lock changes mutate it and resubmit it with
     * setRepeatingRequest, so it must be non-null whenever a session is live.
     */
    private CaptureRequest.Builder previewBuilder;
    /**
     * Camera callbacks, both ImageReader listeners and burst encoding run on this thread's
     * handler. It exists only between startCamera and stopCamera, and startCamera uses its
     * non-null state to avoid opening twice.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraManager cameraManager;

    private String water_mark;
    private String file_name;
    private Size jpegSize, previewSize;
    /**
     * Active sensor array, used to build centred crop rectangles when the zoom-ratio control is
     * not used.
     */
    private Rect sensorArraySize;
    /**
     * Default used only when the camera does not report SENSOR_ORIENTATION; openCamera overwrites
     * it for each opened camera.
     */
    private int sensorOrientation = 90;
    /**
     * Single permit held while openCamera configures a device and while closeCamera tears one
     * down, so neither runs in the middle of the other. openCamera waits at most 2500 ms for it;
     * closeCamera waits indefinitely.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);

    /**
     * Torch state, reapplied to every new preview request and every still capture; it is reset
     * when facing changes and on pause.
     */
    private boolean flash_on = false;

    /**
     * Zoom in the user's units: 1.0 is the main back lens unzoomed, and values below 1 are
     * reachable only when minZoomEq is 0.5. Pinches scale it and openCamera clamps it to the
     * opened camera's range.
     */
    private float currentZoom = 1.0f;

    private ScaleGestureDetector scaleDetector;

    private int CAMERA_FACING = CameraCharacteristics.LENS_FACING_BACK;

    /**
     * Filled by computeBackIds. Focal values of -1 mean no lens has been measured yet, and a null
     * backUltraId means there is no separate ultra-wide to switch to.
     */
    private String backMainId = null;
    private String backUltraId = null;
    private float mainFocal = -1f;
    private float ultraFocal = -1f;

    /**
     * Clamp range for currentZoom, recomputed in openCamera for each camera.
     */
    private float minZoomEq = 1.0f;
    private float maxZoomEq = 1.0f;
    private boolean supportsZoomRatio = false;
    private Range<Float> zoomRange = null;

    private boolean isUltraActive = false;
    /**
     * Set when applyZoom starts a lens change and cleared when onClosed reopens the camera or a
     * session is configured or fails. While it is set, applyZoom does nothing, so further pinches
     * cannot start a second switch.
     */
    private boolean isSwitching = false;
    /**
     * Lens to open once the current device finishes closing; onClosed consumes and clears it. When
     * it is null, a close is final, for example from onPause, and nothing is reopened.
     */
    private String nextCameraId = null;
    private String currentCameraId;

    /**
     * Volatile because the UI thread sets it and the background preview listener reads it.
     */
    private volatile boolean isBursting = false;
    /**
     * Guards burstQueue between the background preview listener, which appends, and
     * stopHighSpeedBurst on the UI thread, which drains.
     */
    private final Object burstLock = new Object();
    /**
     * With the 300 ms throttle, 50 frames fill after about 15 s of holding (50 × 300 ms), at which
     * point the burst ends by itself.
     */
    private static final int BURST_CAP = 50;
    private final ArrayDeque<BurstFrame> burstQueue = new ArrayDeque<>(BURST_CAP);
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the long-press delay fires, so that the following release does not also take a
     * single picture.
     */
    private boolean longPressTriggered = false;
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressTriggered = true;
            startHighSpeedBurst();
        }
    };
    /**
     * Minimum gap between accepted burst frames, roughly three frames per second.
     */
    private static final long SHOT_INTERVAL_MS = 300L;

    private SoundPool soundPool;
    private int shutterSoundId = 0;
    private boolean shutterLoaded = false;

    /**
     * Time of the last accepted burst frame; it is reset to 0 at burst start so the first frame
     * passes the throttle at once.
     */
    private long lastShotTime = 0L;

    /**
     * Volatile because it is set on the UI thread and cleared in capture callbacks on the
     * background thread.
     */
    private volatile boolean isCapturingStill = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        CameraControl.control.setNonControl(this);
        // cameraManager must be set before checkPermissions, which calls startCamera immediately
        // when everything is already granted. Devices without a camera feature get a toast and
        // return to MainActivity without creating the sound pool.
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        purgeOldImages();
        setUIListener();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            checkPermissions();
            initShutterSoundPool();
        } else {
            Toast.makeText(this, "지원되지 않는 카메라 입니다.", Toast.LENGTH_LONG).show();
            moveActivity(MainActivity.class);
        }
    }

    private void initShutterSoundPool() {
        // Called from both onCreate and onResume, so an existing pool is kept rather than rebuilt.
        if (soundPool != null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Six streams let rapid burst clicks overlap instead of cutting each other off.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(attrs)
                .build();
        // shutterLoaded stays false until the load listener reports success for this exact sample
        // id; playShutterClickFast is silent until then.
        shutterLoaded = false;
        shutterSoundId = soundPool.load(this, R.raw.camera, 1);
        soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
            if (status == 0 && sampleId == shutterSoundId) {
                shutterLoaded = true;
            }
        });
    }

    private void releaseShutterSoundPool() {
        // Clearing the id and the flag makes playShutterClickFast a no-op until
        // initShutterSoundPool reloads the sound in onResume.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            shutterLoaded = false;
            shutterSoundId = 0;
        }
    }

    private void purgeOldImages() {
        // First pass: encrypted photos whose leading 14 digits (yyyyMMddHHmmss) are at least 24
        // hours old are deleted together with their decrypted preview in the cache. For a 17-digit
        // stamp followed by a suffix, only the first 14 digits are parsed and the millisecond
        // digits are ignored.
        File encBase = new File(getFilesDir(), "SKEP");
        if (encBase.exists() && encBase.isDirectory()) {
            // The pattern requires 14 to 17 digits and a hyphen, so files without a timestamp
            // prefix are never touched and substring(0, 14) is always in range.
            File[] encFiles = encBase.listFiles((d, name) -> name != null && name.matches("^[0-9]{14,17}-.*\\.skepenc$"));
            if (encFiles != null) {
                for (File f : encFiles) {
                    String name = f.getName();
                    String ts = name.substring(0, 14);
                    if (isOver24Hours(ts)) {
                        if (!f.delete()) {
                            Log.w("junho_file", "삭제 실패(내부enc): " + f.getAbsolutePath());
                        }
                        // The preview name swaps the extension, so X.skepenc maps to X.jpg in
                        // cache/skep_preview, the name getLatestSKEPImageUri writes.
                        int dot = name.lastIndexOf('.');
                        String baseNoExt = dot > 0 ? name.substring(0, dot) : name;
                        File preview = new File(new File(getCacheDir(), "skep_preview"), baseNoExt + ".jpg");
                        if (preview.exists() && !preview.delete()) {
                            Log.w("junho_file", "미리보기 삭제 실패: " + preview.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // Second pass: expired previews are deleted only when no encrypted file with the same base
        // name remains in SKEP.
        File outDir = new File(getCacheDir(), "skep_preview");
        if (outDir.exists() && outDir.isDirectory()) {
            File[] previews = outDir.listFiles((d, name) -> name != null && name.matches("^[0-9]{14,17}-.*\\.jpg$"));
            if (previews != null) {
                for (File p : previews) {
                    String name = p.getName();
                    String ts = name.substring(0, 14);
                    if (isOver24Hours(ts)) {
                        String baseNoExt = name.substring(0, name.lastIndexOf('.'));
                        File enc = new File(encBase, baseNoExt + ".skepenc");
                        if (!enc.exists()) {
                            if (!p.delete()) {
                                Log.w("junho_file", "고아 미리보기 삭제 실패: " + p.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }
    private boolean isOver24Hours(String timestamp) {
        // Parses in the default time zone, the same one SaveImageTask uses to write the stamp.
        // 24*60*60*1000 = 86 400 000 ms fits in an int. An unparsable stamp returns false, so the
        // file is kept rather than deleted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            Date fileDate = sdf.parse(timestamp);
            long overTime = System.currentTimeMillis() - fileDate.getTime();
            return overTime >= 24 * 60 * 60 * 1000;
        } catch (ParseException e) {
            return false;
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    private void setUIListener() {
        // Called once from onCreate, before any camera is open, so the handlers below depend on
        // takePicture, toggleFlash and startHighSpeedBurst returning early while there is no
        // session.
        ImageView button_back = findViewById(R.id.button_back_camera);
        ImageView button_capture = findViewById(R.id.button_capture);
        ImageView button_flash = findViewById(R.id.button_flash);
        ImageView button_convert = findViewById(R.id.button_view_change);
        TextView text_zoom = findViewById(R.id.text_zoom);
        button_gallery = findViewById(R.id.button_gallery);

        textureView = findViewById(R.id.texture_view);
        textureView.setOpaque(false);

        // Each scale event multiplies the zoom by the gesture's step factor and clamps it. For
        // example, 1.0 × 0.85 gives 0.85, which on a back camera with an ultra-wide falls below
        // applyZoom's 0.9 threshold and triggers a lens switch.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                currentZoom *= detector.getScaleFactor();
                if (currentZoom < minZoomEq) currentZoom = minZoomEq;
                if (currentZoom > maxZoomEq) currentZoom = maxZoomEq;
                applyZoom();
                return true;
            }
        });

        // Consumes every touch on the preview and refreshes the label after each event, pinch or
        // not, with one decimal place.
        textureView.setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            text_zoom.setText(String.format("%.1f", currentZoom) + "x");
            return true;
        });

        button_back.setOnClickListener(v -> moveActivity(MainActivity.class));

        boolean bool_guide = getIntent().getBooleanExtra("GUIDE_SHOW", false);

        if(bool_guide) {
            // Each setOverlayString call anchors a label below a control, or to the left for the
            // back button, with a highlighted span. The centre card's button hides the overlay,
            // and setDismissOnTouch(false) keeps stray taps from closing it.
            GuideOverlay overlay = GuideOverlay.attach(this);

            setOverlayString("임시 갤러리", 3, 6, overlay, button_gallery, GuideOverlay.Direction.DOWN);
            setOverlayString("플래시\nON/OFF", 0, 3, overlay, button_flash, GuideOverlay.Direction.DOWN);
            setOverlayString("화면 배율\n조정", 5, 8, overlay, text_zoom, GuideOverlay.Direction.DOWN);
            setOverlayString("사진 촬영 : 탭\n연속 촬영 : 길게 누름", 18, 23, overlay, button_capture, GuideOverlay.Direction.DOWN);
            setOverlayString("전면/후면 전환", 6, 8, overlay, button_convert, GuideOverlay.Direction.DOWN);
            setOverlayString("뒤로가기 버튼", 0, 5, overlay, button_back, GuideOverlay.Direction.LEFT);

            overlay.setCenterInfo(
                    "보안 촬영 안내",
                    Arrays.asList(
                            "1. 사진 촬영",
                            "2. 임시 갤러리로 이동",
                            "3. 필요한 사진 선택",
                            "4. 서버에 업로드"
                    ),
                    "촬영 시작",
                    overlay::hide
            ).showCenter(true);

            overlay.setDismissOnTouch(false);
            overlay.show();
        }


        // A press arms longPressRunnable after the system long-press timeout. Releasing before it
        // fires takes one picture; releasing after a burst started stops the burst. If the
        // runnable fired but the burst could not start (no session), the release does nothing
        // because longPressTriggered suppresses the single shot.
        button_capture.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();

            switch (action) {
                case android.view.MotionEvent.ACTION_DOWN:
                    longPressTriggered = false;
                    android.view.ViewConfiguration.get(v.getContext());
                    int longPressTimeout = android.view.ViewConfiguration.getLongPressTimeout();
                    uiHandler.postDelayed(longPressRunnable, longPressTimeout);
                    return true;

                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                case android.view.MotionEvent.ACTION_OUTSIDE:
                    // Cancelling here keeps a quick tap from starting a burst after the finger is
                    // already up.
                    uiHandler.removeCallbacks(longPressRunnable);
                    if (isBursting) {
                        stopHighSpeedBurst();
                    } else {
                        if (!longPressTriggered) {
                            takePicture();
                        }
                    }
                    return true;

                default:
                    // Moves and other actions are not consumed.
                    return false;
            }
        });

        // Only the back camera toggles the torch; presses on the front camera change neither the
        // state nor the button.
        button_flash.setOnClickListener(v -> {
            if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK) {
                flash_on = !flash_on;
                toggleFlash(flash_on);
                button_flash.setSelected(flash_on);
            }
        });

        // Flips between front and back. The back branch recomputes lens ids and prefers the main
        // lens, so switching back never lands on the ultra-wide.
        button_convert.setOnClickListener(v -> {
            try {
                if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK) {
                    CAMERA_FACING = CameraCharacteristics.LENS_FACING_FRONT;
                    currentCameraId = findCameraId(CAMERA_FACING);
                } else {
                    CAMERA_FACING = CameraCharacteristics.LENS_FACING_BACK;
                    computeBackIds();
                    currentCameraId = (backMainId != null) ? backMainId : findCameraId(CAMERA_FACING);
                    isUltraActive = false;
                }
            } catch (CameraAccessException ignored) {}

            // The new camera starts at 1.0x with the torch off, and the UI is reset to match.
            flash_on = false;
            button_flash.setSelected(false);

            currentZoom = 1.0f;
            text_zoom.setText("1.0x");

            // stopCamera nulls the background thread, which lets startCamera's guard pass and
            // reopen on currentCameraId.
            stopCamera();
            startCamera();
        });

        setGalleryButton();

        button_gallery.setOnClickListener(v -> moveActivity(GalleryActivity.class));
    }

    private void startHighSpeedBurst() {
        if (isBursting) return;
        if (cameraDevice == null || cameraCaptureSession == null) return;
        // Only starts with an open device and session; otherwise the long press is dropped.
        // Auto-exposure is locked on the repeating preview so all burst frames share one exposure,
        // and stopHighSpeedBurst unlocks it.
        lastShotTime = 0L;
        isBursting = true;
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException ignored) {
        }
    }

    private void stopHighSpeedBurst() {
        if (!isBursting) return;
        // Cleared first so the preview listener stops queueing before the queue is snapshotted.
        isBursting = false;
        try {
            if (previewBuilder != null && cameraCaptureSession != null) {
                previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
            }
        } catch (CameraAccessException ignored) {
        }
        // The queue is copied and cleared under burstLock and then encoded outside it, so the
        // preview listener never waits on JPEG work.
        ArrayDeque<BurstFrame> local;
        synchronized (burstLock) {
            local = new ArrayDeque<>(burstQueue);
            burstQueue.clear();
        }
        if (local.isEmpty()) return;
        // Without a handler (camera already stopped), frames are encoded on the calling thread.
        // Otherwise the whole batch runs as one message on the camera thread, and
        // stopBackgroundThread's join waits for it. Each NV21 frame becomes a quality-100 JPEG
        // that onImageCaptured later recompresses.
        if (backgroundHandler == null) {
            while (!local.isEmpty()) {
                BurstFrame f = local.pollFirst();
                if (f.isNV21) {
                    byte[] jpeg = nv21ToJpeg(f.data, f.w, f.h, 100);
                    onImageCaptured(jpeg, f.o);
                } else {
                    onImageCaptured(f.data, f.o);
                }
            }
        } else {
            backgroundHandler.post(() -> {
                while (!local.isEmpty()) {
                    BurstFrame f = local.pollFirst();
                    byte[] jpeg;
                    if (f.isNV21) {
                        jpeg = nv21ToJpeg(f.data, f.w, f.h, 100);
                        onImageCaptured(jpeg, f.o);
                    } else {
                        onImageCaptured(f.data, f.o);
                    }
                    // Short pause between frames within the batch.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            });
        }
    }

    private void setOverlayString(String txt, int start, int end, GuideOverlay guide, View target, GuideOverlay.Direction dir) {
        // Colours characters start through end-1 of txt in orange; SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // the colour off text inserted at the edges. start and end must lie within txt, or setSpan
        // throws.
        SpannableString guide_text = new SpannableString(txt);
        guide_text.setSpan(new ForegroundColorSpan(0xFFFF8A00), start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        guide.add(new GuideOverlay.Item(target, guide_text, dir, 0).label().accent(0xFFFF8A00));
    }

    private void setGalleryButton() {
        button_gallery.setVisibility(View.VISIBLE);
        // With no encrypted photo the default gallery icon is shown; otherwise the newest photo is
        // decrypted into the cache and loaded as the thumbnail.
        if (getLatestSKEPImageUri() == null) {
            button_gallery.setImageResource(R.drawable.image_gallery);
        } else {
            Uri imageUri = getLatestSKEPImageUri();

            // Posted so the view is measured first; a zero height skips the thumbnail. The width
            // is set to the height, with the weight cleared inside a LinearLayout, to make a
            // square. The corner radius is 22% of the height, so a 100 px button gets 22 px
            // corners.
            button_gallery.post(() -> {
                int h = button_gallery.getHeight();
                if (h <= 0) return;

                ViewGroup.LayoutParams lp = button_gallery.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                    llp.width = h;
                    llp.weight = 0f;
                    button_gallery.setLayoutParams(llp);
                } else {
                    lp.width = h;
                    button_gallery.setLayoutParams(lp);
                }

                int rPx = Math.round(h * 0.22f);

                RequestOptions options = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(rPx));

                if (imageUri != null) {
                    Glide.with(this).load(imageUri).apply(options).into(button_gallery);
                }
            });
        }
    }

    private String findCameraId(int facing) throws CameraAccessException {
        // Returns the first id in the service's list whose lens faces the requested way, or null
        // when none does.
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
            Integer f = ch.get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == facing) return id;
        }
        return null;
    }

    /**
     * Treats the back camera with the longest average focal length as main and the one with the
     * shortest as ultra-wide. With a single back camera there is no separate ultra-wide: only the
     * main id is set and the ratio is 1. Without usable focal data, ultra-wide support is turned
     * off.
     */
    private void computeBackIds() throws CameraAccessException {
        // Reset first so ids from an earlier computation cannot survive into this one.
        backMainId = null;
        backUltraId = null;
        ultraFocal = -1f;
        mainFocal = -1f;

        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
            Integer f = ch.get(CameraCharacteristics.LENS_FACING);
            if (f == null || f != CameraCharacteristics.LENS_FACING_BACK) continue;

            float[] fl = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (fl == null || fl.length == 0) continue;

            // The average of the lens's focal lengths; a lens reporting 4.0 and 6.0 mm averages
            // 5.0.
            float avg = 0f; for (float v : fl) avg += v; avg /= fl.length;

            // One pass tracks both extremes, and ties keep the earlier id. With a single back
            // camera both ids end up the same, which the check below treats as having no
            // ultra-wide.
            if (mainFocal < 0 || avg > mainFocal) { mainFocal = avg; backMainId = id; }
            if (ultraFocal < 0 || avg < ultraFocal) { ultraFocal = avg; backUltraId = id; }
        }

        // Example: a main average of 6.0 mm and an ultra-wide average of 2.4 mm give a ratio of
        // 2.5; the max keeps it at least 1.
        if (backMainId != null && backUltraId != null && !backUltraId.equals(backMainId) && ultraFocal > 0f) {
            uwToMainRatio = Math.max(1.0f, mainFocal / ultraFocal);
        } else {
            uwToMainRatio = 1.0f;
            backUltraId = null; 
        }
    }

    /**
     * Focal ratio that converts the user's zoom into the ultra-wide camera's own zoom (currentZoom
     * × ratio); it is 1.0 whenever there is no separate ultra-wide.
     */
    private float uwToMainRatio = 1.0f;

    private void toggleFlash(boolean on) {
        // Uses torch mode, so the light stays on through both preview and stills. Before a session
        // exists it does nothing, and createPreviewSession picks up flash_on when it builds the
        // request.
        try {
            if (previewBuilder == null || cameraCaptureSession == null) return;
            previewBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException ignored) {}
    }

    private void startCamera() {
        // The thread check makes repeated calls from onCreate, onResume and the permission result
        // open the camera only once. If the TextureView has no surface yet, opening waits for
        // onSurfaceTextureAvailable.
        if(backgroundThread != null) return;
        startBackgroundThread();
        if (textureView.isAvailable()) openCamera();
        else textureView.setSurfaceTextureListener(surfaceTextureListener);
    }
    private void stopCamera() {
        // The device and readers close first, then the thread their callbacks are delivered on is
        // stopped.
        closeCamera();
        stopBackgroundThread();
    }

    private void openCamera() {
        boolean locked = false;
        try {
            // Waits up to 2500 ms for closeCamera to finish; on timeout it returns without opening
            // and nothing retries.
            locked = cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS);
            if (!locked) return;
            if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK &&
                    backMainId == null && backUltraId == null) {
                computeBackIds();
            }
            // Without a chosen id, the back camera prefers the longest-focal lens, the front takes
            // the first front lens, and if neither is found the first camera in the list is used.
            // With a chosen id, for example from a lens switch, isUltraActive follows whether that
            // id is the ultra-wide.
            if (currentCameraId == null) {
                if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK) {
                    currentCameraId = (backMainId != null) ? backMainId : findCameraId(CAMERA_FACING);
                    isUltraActive = false;
                } else {
                    currentCameraId = findCameraId(CameraCharacteristics.LENS_FACING_FRONT);
                    isUltraActive = false;
                }
                if (currentCameraId == null) {
                    currentCameraId = cameraManager.getCameraIdList()[0];
                    isUltraActive = false;
                }
            } else {
                if(CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK &&
                        backMainId == null && backUltraId == null) {
                    computeBackIds();
                }
                isUltraActive = (backUltraId != null) && currentCameraId.equals(backUltraId);
            }

            CameraCharacteristics c = cameraManager.getCameraCharacteristics(currentCameraId);

            int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (caps != null) {
                boolean hasBurstCapture = false;
                for (int cap : caps) {
                    if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE) {
                        hasBurstCapture = true;
                        break;
                    }
                }
            }

            // The active array is kept for crop-based zoom on devices without the zoom-ratio
            // control.
            sensorArraySize = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                zoomRange = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                supportsZoomRatio = (zoomRange != null);
            } else {
                supportsZoomRatio = false;
                zoomRange = null;
            }
            Float maxDigitalZoom = c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

            // The minimum drops to 0.5 when the camera's zoom-ratio range starts below 1, or when
            // a back ultra-wide exists to switch to; otherwise it is 1.0.
            boolean eqMode = supportsZoomRatio && zoomRange != null && zoomRange.getLower() < 1.0f;
            if (!eqMode && CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK && backUltraId != null) {
                eqMode = true;
            }
            minZoomEq = eqMode ? 0.5f : 1.0f;

            // The upper bound comes from the zoom-ratio range when available, then from the
            // maximum digital zoom, else 1.0, which disables zooming in.
            maxZoomEq = (supportsZoomRatio && zoomRange != null)
                    ? zoomRange.getUpper()
                    : (maxDigitalZoom != null && maxDigitalZoom > 1f ? maxDigitalZoom : 1.0f);

            // Re-clamps a zoom carried over from the previous camera into this camera's range.
            if (currentZoom < minZoomEq) currentZoom = minZoomEq;
            if (currentZoom > maxZoomEq) currentZoom = maxZoomEq;

            sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) != null
                    ? c.get(CameraCharacteristics.SENSOR_ORIENTATION) : 90;

            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // Takes the first JPEG size the map lists, or 1920×1080, and then picks a preview
                // size with a matching aspect ratio.
                Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
                if (jpegSizes != null && jpegSizes.length > 0) jpegSize = jpegSizes[0];
                else jpegSize = new Size(1920, 1080);
                Size[] tvSizes = map.getOutputSizes(SurfaceTexture.class);
                previewSize = choosePreviewSize(tvSizes, 1280, 720, 1920, 1080, jpegSize);
            } else {
                jpegSize = new Size(1920, 1080);
                previewSize = new Size(1280, 720);
            }
            // The JPEG reader holds at most six acquired images at once.
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 6);
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

            // Completes asynchronously: stateCallback.onOpened later builds the preview session on
            // the background handler.
            cameraManager.openCamera(currentCameraId, stateCallback, backgroundHandler);

        } catch (Exception e) {
            // Any failure, including a refused permission or a rejected id, is only logged and
            // leaves the screen without a preview.
            Log.e("Camera2", "openCamera error", e);
        } finally {
            // Releases only a permit that was actually acquired.
            if (locked) cameraOpenCloseLock.release();
        }
    }

    private static Size choosePreviewSize(Size[] choices, int minW, int minH, int maxW, int maxH, Size aspectRatio) {
        // Three tiers. First, among sizes within min and max, the one whose width/height ratio is
        // closest to aspectRatio, with ties keeping the earlier. Else the largest-area size not
        // above the max. Else the smallest overall. For a 4000×3000 target (1.333) and 1280×720,
        // 1440×1080, 1920×1080, the 1440×1080 size wins. A null or empty list gives minW×minH.
        if (choices == null || choices.length == 0) return new Size(minW, minH);
        float targetRatio = (float) aspectRatio.getWidth() / aspectRatio.getHeight();
        Size best = null; Size fallback = null;
        for (Size s : choices) {
            int w = s.getWidth(), h = s.getHeight();
            if (w < minW || h < minH || w > maxW || h > maxH) continue;
            if (best == null) best = s;
            else {
                float r1 = (float) w / h; float r2 = (float) best.getWidth() / best.getHeight();
                if (Math.abs(r1 - targetRatio) < Math.abs(r2 - targetRatio)) best = s;
            }
        }
        if (best != null) return best;
        for (Size s : choices) {
            int w = s.getWidth(), h = s.getHeight();
            if (w <= maxW && h <= maxH) {
                if (fallback == null || w * h > fallback.getWidth() * fallback.getHeight()) fallback = s;
            }
        }
        if (fallback != null) return fallback;
        Size smallest = choices[0];
        for (Size s : choices) if (s.getWidth() * s.getHeight() < smallest.getWidth() * smallest.getHeight()) smallest = s;
        return smallest;
    }

    private void closeCamera() {
        try {
            // Blocks until any openCamera in progress releases the lock. The session closes before
            // the device, and the builders are dropped so applyZoom and toggleFlash return early.
            // The device close also fires stateCallback.onClosed, which reopens only when
            // nextCameraId is set.
            cameraOpenCloseLock.acquire();
            if (cameraCaptureSession != null) { cameraCaptureSession.close(); cameraCaptureSession = null; }
            if (cameraDevice != null) { cameraDevice.close(); cameraDevice = null; }
            if (imageReader != null) { imageReader.close(); imageReader = null; }
            if (previewReader != null) { previewReader.close(); previewReader = null; }
            previewSurface = null;
            previewBuilder = null;
            captureBuilder = null;
        } catch (InterruptedException ex) {
            Log.e("SKEP_CAM", Objects.requireNonNull(ex.getMessage()));
        } finally { cameraOpenCloseLock.release(); }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                // Only availability matters: the camera opens once the preview surface exists.
                // Returning true from onSurfaceTextureDestroyed lets the TextureView release the
                // SurfaceTexture itself.
                @Override public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    openCamera();
                }
                @Override public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) { }
                @Override public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) { return true; }
                @Override public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {}
            };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        // On open, the preview session is built at once. On disconnect or error the device is
        // closed and dropped, and the preview stays stopped until stopCamera and startCamera run
        // again.
        @Override public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera; createPreviewSession(); }
        @Override public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close(); cameraDevice = null; }
        @Override public void onError(@NonNull CameraDevice camera, int error) {
            camera.close(); cameraDevice = null; }
        @Override public void onClosed(@NonNull CameraDevice camera) {
            // A lens switch completes here: the pending id becomes current and the camera reopens
            // on it. Closes with no pending id, such as on pause or a facing change, end here.
            if(nextCameraId != null) {
                currentCameraId = nextCameraId; nextCameraId = null;
                isSwitching = false; openCamera();
            }
        }
    };

    private void createPreviewSession() {
        try {
            // Returns quietly when the texture is not ready, leaving the opened device without a
            // session.
            if (textureView == null || !textureView.isAvailable()) return;
            SurfaceTexture tex = textureView.getSurfaceTexture();
            if (tex == null) return;
            // Matches the texture's buffer to the chosen preview size so frames are not rescaled
            // to the view's size.
            tex.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(tex);
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(previewSurface);
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            previewBuilder.set(CaptureRequest.FLASH_MODE, flash_on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // Picks the fps range with the highest upper bound, with ties keeping the earlier;
            // from [15,30], [30,30] and [7,60] it chooses [7,60].
            Range<Integer>[] fpsRanges = cameraManager
                    .getCameraCharacteristics(currentCameraId)
                    .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fpsRanges != null && fpsRanges.length > 0) {
                Range<Integer> best = fpsRanges[0];
                for (Range<Integer> r : fpsRanges) {
                    if (r.getUpper() > best.getUpper()) best = r;
                }
                previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, best);
            }
            // The session has three outputs: the on-screen surface, the JPEG reader used only by
            // takePicture, and a preview-size YUV reader. The repeating request also targets the
            // YUV reader, so burst frames arrive at preview rate without separate captures.
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());
            previewReader = ImageReader.newInstance(
                    previewSize.getWidth(),
                    previewSize.getHeight(),
                    ImageFormat.YUV_420_888,
                    6
            );
            previewReader.setOnImageAvailableListener(onPreviewAvailable, backgroundHandler);
            previewBuilder.addTarget(previewReader.getSurface());
            surfaces.add(previewReader.getSurface());
            cameraDevice.createCaptureSession(
                    surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // Ignores a session that arrives after the device was dropped.
                            // applyZoom issues the first repeating request, so the preview starts
                            // only then. It may also switch lenses immediately when the
                            // carried-over zoom crosses a threshold.
                            if (cameraDevice == null) return;
                            cameraCaptureSession = session;
                            try {
                                applyZoom();
                                isSwitching = false;
                            } catch (Exception ignored) {
                            }
                        }
                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            isSwitching = false;
                        }
                    },
                    backgroundHandler
            );
        } catch (CameraAccessException e) {
        }
    }

    private void takePicture() {
        // Refuses while a still is in flight, so rapid taps are dropped rather than queued. The
        // flag clears on completion, on failure, or on any exception while building the request.
        if (cameraDevice == null || cameraCaptureSession == null || imageReader == null) return;
        if (isCapturingStill) return;

        isCapturingStill = true;
        try {
            captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // Same mapping as applyZoom: on the ultra-wide lens the user zoom is multiplied by
            // uwToMainRatio, so 0.6 × 2.5 = 1.5. The max keeps the camera's own ratio at least 1.
            float ratio = (isUltraActive && backUltraId != null)
                    ? Math.max(1.0f, currentZoom * uwToMainRatio)
                    : currentZoom;

            // The zoom-ratio control is used only when the device reported a range; otherwise a
            // centred sensor crop is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && supportsZoomRatio) {
                captureBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
            } else {
                Rect crop = getCropRectForZoom(ratio);
                if (crop != null) {
                    captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, crop);
                }
            }
            captureBuilder.set(CaptureRequest.FLASH_MODE, flash_on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // JPEG orientation follows the current display rotation.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int jpegOrientation = getJpegOrientation(sensorOrientation, rotation);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            // The repeating preview stops for the still, and both callbacks restart it through
            // applyZoom, which resubmits previewBuilder.
            cameraCaptureSession.stopRepeating();
            cameraCaptureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                         @NonNull CaptureRequest request,
                                                         @NonNull TotalCaptureResult result) {
                    isCapturingStill = false;
                    try { applyZoom(); } catch (Exception ignored) {}
                }

                @Override public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                                      @NonNull CaptureRequest request,
                                                      @NonNull CaptureFailure failure) {
                    isCapturingStill = false;
                    try { applyZoom(); } catch (Exception ignored) {}
                }
            }, backgroundHandler);
        } catch (Throwable t) {
            isCapturingStill = false;
        }
    }

    private int getJpegOrientation(int sensorOrientation, int rotation) {
        // Adds the display rotation in degrees to the sensor orientation, modulo 360; a sensor at
        // 90 with ROTATION_270 gives (90+270+360)%360 = 0. The result is used both for
        // JPEG_ORIENTATION and as the rotation onImageCaptured applies to the decoded pixels.
        int deg;
        switch (rotation) {
            case Surface.ROTATION_90: deg = 90; break;
            case Surface.ROTATION_180: deg = 180; break;
            case Surface.ROTATION_270: deg = 270; break;
            default: deg = 0;
        }
        return (sensorOrientation + deg + 360) % 360;
    }

    private final ImageReader.OnImageAvailableListener onPreviewAvailable = reader -> {
        Image image = null;
        try {
            // acquireLatestImage discards older queued frames, so only the newest preview is
            // considered. Outside a burst the frame is just closed, which keeps the six-image
            // reader from filling up.
            image = reader.acquireLatestImage();
            if (image == null) return;

            if (isBursting) {
                // Throttles to one frame per 300 ms: a frame 250 ms after the last accepted one is
                // dropped, and one at 310 ms is kept.
                long now = System.currentTimeMillis();
                if (now - lastShotTime < SHOT_INTERVAL_MS) return;
                lastShotTime = now;

                // A cheap capacity check before the costly NV21 copy; a full queue asks the UI
                // thread to end the burst.
                synchronized (burstLock) {
                    if (burstQueue.size() >= BURST_CAP) {
                        uiHandler.post(this::stopHighSpeedBurst);
                        return;
                    }
                }
                byte[] nv21 = yuv420888ToNv21(image);
                int w = image.getWidth();
                int h = image.getHeight();
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                int jpegOrientation = getJpegOrientation(sensorOrientation, rotation);

                // Checked again under the lock because the queue can change between the two
                // blocks. Each accepted frame plays a click.
                synchronized (burstLock) {
                    if (burstQueue.size() < BURST_CAP) {
                        burstQueue.addLast(new BurstFrame(nv21, w, h, jpegOrientation, true));
                        uiHandler.post(this::playShutterClickFast);
                    } else {
                        uiHandler.post(this::stopHighSpeedBurst);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Closing returns the buffer to the reader, on every path, including early returns and
            // exceptions.
            if (image != null) image.close();
        }
    };

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
        Image image = null;
        try {
            // acquireNextImage takes stills in order so none is skipped. For JPEG output the first
            // plane holds the whole compressed file, which is copied out before finally closes the
            // image.
            image = reader.acquireNextImage();
            if (image == null) {
                Log.e("SKEP_CAM", "onImageAvailable image == null");
                return;
            }
            Log.d("SKEP_CAM", "onImageAvailable start : format=" + image.getFormat()
                    + ", size=" + image.getWidth() + "x" + image.getHeight());
            // One click per delivered still.
            uiHandler.post(this::playShutterClickFast);
            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length == 0) {
                Log.e("SKEP_CAM", "onImageAvailable planes empty");
                return;
            }
            ByteBuffer buffer = planes[0].getBuffer();
            if (buffer == null || !buffer.hasRemaining()) {
                Log.e("SKEP_CAM", "onImageAvailable buffer empty");
                return;
            }
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            Log.d("SKEP_CAM", "JPEG received : " + bytes.length + " bytes");
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int jpegOrientation = getJpegOrientation(sensorOrientation, rotation);
            Log.d("SKEP_CAM", "onImageCaptured call : orientation=" + jpegOrientation);
            onImageCaptured(bytes, jpegOrientation);
        } catch (Throwable t) {
            Log.e("SKEP_CAM", "onImageAvailable failed", t);
        } finally {
            if (image != null) image.close();
        }
    };

    private static byte[] yuv420888ToNv21(Image image) {
        // Output is full-resolution luma followed by interleaved chroma at half width and half
        // height; a 1280×720 frame needs 921 600 + 460 800 = 1 382 400 bytes. Each plane's row
        // stride and pixel stride are honoured, so padded source rows are skipped correctly.
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        int w = image.getWidth();
        int h = image.getHeight();
        int ySize = w * h;
        int uvSize = w * h / 2;
        byte[] nv21 = new byte[ySize + uvSize];

        ByteBuffer yBuffer = yPlane.getBuffer();
        int yRowStride = yPlane.getRowStride();
        int pos = 0;
        // Copies w bytes per row from row × rowStride, dropping any padding at the row end.
        for (int row = 0; row < h; row++) {
            int rowStart = row * yRowStride;
            yBuffer.position(rowStart);
            yBuffer.get(nv21, pos, w);
            pos += w;
        }
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();
        int uRowStride = uPlane.getRowStride();
        int vRowStride = vPlane.getRowStride();
        int uPixelStride = uPlane.getPixelStride();
        int vPixelStride = vPlane.getPixelStride();
        int chromaHeight = h / 2;
        int chromaWidth = w / 2;
        // NV21 interleaves chroma as V then U
        int uPos = ySize, vPos = ySize + 1;
        // uPos walks the even offsets after the luma and receives V samples; vPos walks the odd
        // offsets and receives U samples.
        for (int row = 0; row < chromaHeight; row++) {
            int uRowStart = row * uRowStride;
            int vRowStart = row * vRowStride;

            for (int col = 0; col < chromaWidth; col++) {
                int uBufferPos = uRowStart + col * uPixelStride;
                int vBufferPos = vRowStart + col * vPixelStride;
                nv21[uPos] = vBuffer.get(vBufferPos);
                uPos += 2;
                nv21[vPos] = uBuffer.get(uBufferPos);
                vPos += 2;
            }
        }
        return nv21;
    }

    private static byte[] nv21ToJpeg(byte[] nv21, int w, int h, int quality) {
        // Compresses the full w×h frame at the given quality into memory.
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, w, h), quality, os);
        return os.toByteArray();
    }

    private void onImageCaptured(byte[] data, int orientation) {
        try {
            Log.d("SKEP_CAM", "onImageCaptured start : data=" + (data == null ? 0 : data.length));

            // Requests ARGB_8888; decodeJpegSafe may fall back to RGB_565 at half size when memory
            // runs out.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap src = decodeJpegSafe(data, opts);
            if (src == null) {
                Log.e("SKEP_CAM", "decode src == null");
                return;
            }

            // Rotation builds a new bitmap through a matrix, and the unrotated image is used if
            // that fails. The source is recycled only when a distinct bitmap came back, because
            // createBitmap can return the source itself, for example at orientation 0.
            Bitmap rotated = src;
            try {
                Matrix m = new Matrix();
                m.postRotate(orientation);
                rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            } catch (Throwable t) {
                rotated = src;
            }

            if (rotated != src) {
                try { src.recycle(); } catch (Throwable ignored) {}
            }

            Bitmap bmp = rotated;
            // Canvas drawing needs a mutable bitmap, so an immutable result is copied and the
            // intermediate bitmap recycled after the copy succeeds.
            if (!bmp.isMutable()) {
                bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
                if (bmp == null) {
                    Log.e("SKEP_CAM", "mutable copy failed");
                    return;
                }
                if (bmp != rotated) {
                    try { rotated.recycle(); } catch (Throwable e) {
                        Log.e("SKEP_CAM", Objects.requireNonNull(e.getMessage()));
                        return;
                    }
                }
            }

            // The sequence number is taken once per frame here and passed to both the watermark
            // hash and the save task.
            int shotSeq = SHOT_SEQ.getAndIncrement();
            water_mark = makeWatermarkText(shotSeq);

            // Font size scales with width. A stored percentage below 100 becomes 250, and the size
            // is round(width / 100) × percent / 100; a 4000 px wide image at 250 gives 40 × 2.5 =
            // 100 px.
            int watermarkFontSize = SharedPreferenceManager.getInstance(this).getInt(SharedPreferenceManager.INT_WATERMART_FONT_SIZE);
            if(watermarkFontSize < 100) watermarkFontSize = 250;
            double fontSize = Math.round(bmp.getWidth() / 100d) * (watermarkFontSize * 0.01);
            drawWatermark(bmp, water_mark, (float) fontSize);

            // Quality is searched so the encoded photo fits within TARGET_MAX_BYTES where
            // possible.
            byte[] jpegBytes = compressJpegToRange(bmp, TARGET_MAX_BYTES);

            // The encoded bytes no longer depend on the bitmap, so it is freed before the save.
            try { bmp.recycle(); } catch (Throwable ignored) {}

            Log.d("SKEP_CAM", "SaveImageTask execute : bytes=" + jpegBytes.length
                    + ", watermark=" + water_mark);

            // Encryption and the file write run on an AsyncTask that receives this frame's
            // sequence number and watermark.
            new SaveImageTask(shotSeq, water_mark).execute(jpegBytes, jpegBytes);

        } catch (Throwable e) {
            // Any failure is logged and the frame is lost without a retry.
            Log.e("SKEP_CAM", "onImageCaptured failed", e);
        }
    }

    private void drawWatermark(Bitmap bmp, String text, float textSize) {
        if (bmp == null) return;
        try {
            // Tiles semi-transparent white text (alpha 120 of 255) on a canvas rotated -30° about
            // the centre. Rows run from -height to 2×height and columns from -width to 2×width, so
            // the tilted grid still covers the corners. Odd rows shift by half a step; at textSize
            // 100, rows are 350 px apart and columns are text width + 200 px apart.
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setAlpha(120);
            paint.setTextSize(textSize);
            paint.setSubpixelText(true);
            final float angle = -30f;
            float cx = bmp.getWidth() / 2f;
            float cy = bmp.getHeight() / 2f;
            canvas.rotate(angle, cx, cy);
            float textWidth = paint.measureText(text);
            float stepX = textWidth + textSize * 2.0f;
            float stepY = textSize * 3.5f;
            int row = 0;
            for (float y = -bmp.getHeight(); y < bmp.getHeight() * 2; y += stepY) {
                float offsetX = (row % 2 == 0) ? 0f : stepX / 2f;
                for (float x = -bmp.getWidth(); x < bmp.getWidth() * 2; x += stepX) {
                    canvas.drawText(text, x + offsetX, y, paint);
                }
                row++;
            }
        } catch (Throwable t) {
            Log.e("SKEP_CAM", "drawWatermark failed", t);
        }
    }

    private byte[] compressJpegToRange(Bitmap bmp, int targetMaxBytes) {
        // Binary search over quality 1 to 100 for the highest quality whose output is at most
        // targetMaxBytes, assuming size grows with quality; this takes about seven compressions.
        // If quality 50 gives 900 KB the search moves to 51–100, and if 75 then gives 1.2 MB it
        // narrows to 51–74.
        int lo = 1, hi = 100;
        byte[] best = null;
        while (lo <= hi) {
            int q = (lo + hi) >>> 1;
            byte[] cur = compressBitmapToJpeg(bmp, q);
            if (cur.length > targetMaxBytes) {
                hi = q - 1;
            } else {
                best = cur;
                lo = q + 1;
            }
        }
        // When even quality 1 exceeds the limit, its output is returned anyway, so the size bound
        // can be exceeded.
        if (best == null) {
            best = compressBitmapToJpeg(bmp, 1);
        }
        return best;
    }

    private Bitmap decodeJpegSafe(byte[] jpeg, BitmapFactory.Options opts) {
        try {
            // On OutOfMemoryError, decoding retries at half width and height in RGB_565 (two bytes
            // per pixel), so 4000×3000 decodes as 2000×1500. Any other failure, including null or
            // undecodable input, yields null, which onImageCaptured treats as a lost frame.
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        } catch (OutOfMemoryError oom) {
            try {
                BitmapFactory.Options lite = new BitmapFactory.Options();
                lite.inPreferredConfig = Bitmap.Config.RGB_565;
                lite.inSampleSize = 2;
                return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, lite);
            } catch (Throwable t2) {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private byte[] compressBitmapToJpeg(Bitmap bmp, int quality) {
        // Builds a fresh in-memory JPEG; compressJpegToRange calls it once per search step.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return baos.toByteArray();
    }

    private String makeWatermarkText(int shotSeq) {
        // The tag hashes phone, name, millisecond time and sequence, so two frames in the same
        // millisecond still differ. getBytes uses the default charset. The visible text is the
        // masked name, the masked phone and the first 12 hex digits of the SHA-512, upper-cased.
        long timestamp = System.currentTimeMillis();
        String phone = SharedPreferenceManager.getInstance(this).getUserInfo().phone_num;
        String user = SharedPreferenceManager.getInstance(this).getUserInfo().user_name;
        String token = timestamp + "_" + shotSeq;
        String base = phone + user + token;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] bytes = md.digest(base.getBytes());
            StringBuilder sb = new StringBuilder();

            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, giving
                // zero-padded bytes: 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            String hashText = sb.toString().substring(0, 12).toUpperCase();
            String maskName = maskName(user);
            String maskPhone = maskPhone(phone);
            return maskName + "_" + maskPhone + "_" + hashText;
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-512, the whole watermark falls back to this fixed string and drops the
            // masked name and phone.
            return "000000000000";
        }
    }

    private String maskName(String name) {
        // Keeps the first and last characters and stars the rest: "abcde" becomes "a***e". Two
        // characters keep the first plus two stars ("ab" becomes "a**"), and a single character is
        // shown as is.
        if (name == null || name.isEmpty()) return "";
        if (name.length() == 1) return name;
        if (name.length() == 2) return name.substring(0, 1) + "**";
        StringBuilder sb = new StringBuilder();
        sb.append(name.substring(0, 1));
        for (int i = 1; i < name.length() - 1; i++) sb.append("*");
        sb.append(name.substring(name.length() - 1));
        return sb.toString();
    }

    private String maskPhone(String phone) {
        // Keeps the first three and last four characters with four stars between, whatever the
        // length: "12345678901" becomes "123****8901". Values shorter than 7 are returned
        // unmasked.
        if (phone == null || phone.isEmpty()) return "";
        if (phone.length() < 7) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Names, encrypts and stores one processed JPEG, then refreshes the gallery thumbnail on the
     * UI thread whether or not the save succeeded.
     */
    private class SaveImageTask extends AsyncTask<byte[], Void, Void> {
        private final int shotSeq;
        // This frame's watermark; the activity's field may already hold a later frame's.
        private final String water_mark;
        private SaveImageTask(int shotSeq, String water_mark) {
            this.shotSeq = shotSeq;
            this.water_mark = water_mark;
        }

        @Override
        protected Void doInBackground(byte[]... bytes) {
            try {
                // Only the first argument is used.
                byte[] jpeg = bytes[0];
                Log.d("SKEP_CAM", "SaveImageTask start : bytes=" + jpeg.length);

                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

                UserInfo info = SharedPreferenceManager.getInstance(CameraActivity.this).getUserInfo();
                String baseTs = formatter.format(date);
                // The low 10 bits of the sequence (0–1023) form the suffix, padded to three
                // digits: 5 and 1029 both give "-005", and 1000 gives "-1000". The name is the
                // 17-digit stamp, the suffix, info.user_no, the watermark and ".skepenc", the
                // shape purgeOldImages' pattern expects.
                String uniq = String.format("-%03d", shotSeq & 0x3FF);
                file_name = baseTs + uniq + "-" + info.user_no + "-" + water_mark + ".skepenc";

                File outDir = new File(getFilesDir(), "SKEP");
                Log.d("SKEP_CAM", "encDir : " + outDir.getAbsolutePath() + ", exists=" + outDir.exists());
                // Creates the private SKEP directory on first use and aborts this save if that
                // fails.
                if (!outDir.exists() && !outDir.mkdirs()) {
                    throw new IOException("Failed to create dir : " + outDir.getAbsolutePath());
                }
                File encFile = new File(outDir, file_name);

                Log.d("SKEP_CAM", "encrypt start : " + encFile.getAbsolutePath());
                // The plain JPEG is written only in encrypted form to app-private storage.
                EncryptionData.encryptBytesToFile_GCM(jpeg, encFile);
                Log.d("SKEP_CAM", "encrypt complete : exists=" + encFile.exists()
                        + ", size=" + encFile.length());

                // 암호화 결과 확인용 복호화 테스트
                byte[] test = EncryptionData.decryptFileToBytes_GCM(encFile);
                Log.d("SKEP_CAM", "decrypt test : " + (test == null ? "null" : (test.length + " bytes")));

            } catch (Throwable e) {
                Log.e("SKEP_CAM", "SaveImageTask failed", e);
            }

            // Runs on the UI thread after both success and failure; setGalleryButton decrypts the
            // newest file again to rebuild the thumbnail.
            uiHandler.post(() -> {
                setGalleryButton();
                button_gallery.invalidate();
            });

            return null;
        }
    }
    private Uri getLatestSKEPImageUri() {
        // Chooses the .skepenc file with the newest modification time, decrypts it and writes the
        // JPEG to cache/skep_preview under the same base name with .jpg. It returns a content URI
        // from the provider whose authority is the package name plus ".provider", and every call
        // rewrites the cached copy. A missing directory, an empty result or any exception yields
        // null.
        try {
            File encDir = new File(getFilesDir(), "SKEP");
            if (!encDir.exists() || !encDir.isDirectory()) return null;

            File[] encFiles = encDir.listFiles((d, name) -> name != null && name.endsWith(".skepenc"));
            if (encFiles == null || encFiles.length == 0) return null;

            Arrays.sort(encFiles, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

            File latest = encFiles[0];
            byte[] plain = EncryptionData.decryptFileToBytes_GCM(latest);
            if (plain == null || plain.length == 0) return null;

            File outDir = new File(getCacheDir(), "skep_preview");
            if (!outDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outDir.mkdirs();
            }

            String baseNoExt = latest.getName().replaceFirst("\\.skepenc$", "");
            File cacheImg = new File(outDir, baseNoExt + ".jpg");

            try (FileOutputStream fos = new FileOutputStream(cacheImg)) {
                fos.write(plain);
                fos.flush();
            }

            return FileProvider.getUriForFile(this, getPackageName() + ".provider", cacheImg);
        } catch (Throwable ignored) { }
        return null;
    }

    private static String[] requiredPermissions() {
        // On Q and later, write access to external storage is not requested; both lists include
        // camera and read access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        } else {
            return new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }
    }

    private boolean hasAllPermissions() {
        // True only when every listed permission is granted; any single one missing keeps the
        // camera from starting.
        for (String p : requiredPermissions()) {
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void checkPermissions() {
        // When something is missing, the request is made only after the user confirms the
        // explanation dialog, and bool_move is set before requesting. When everything is granted,
        // the camera starts immediately.
        boolean isGranted = hasAllPermissions();

        if (!isGranted) {
            messageDialog = new MessageDialog(this, MessageDialog.BUTTON_ONE, "권한 허용", "보안 촬영을 사용하시려면 카메라/사진 접근 권한이 필요합니다. 허용받은 권한은 보안 촬영 이외 용도로는 사용되지 않습니다.",  "확인");
            messageDialog.setSingleListener(v -> {
                messageDialog.dismiss();
                bool_move = true;
                ActivityCompat.requestPermissions(CameraActivity.this, requiredPermissions(), PERMISSION_RESULT);
            });
            if(!messageDialog.isShowing()) {
                messageDialog.show();
            }
        } else {
            startCamera();
        }
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)  {
        // Re-checks the full list instead of reading grantResults, so a partial grant counts as
        // refusal and returns to MainActivity.
        if (requestCode == PERMISSION_RESULT) {
            if (hasAllPermissions()) {
                bool_move = false;
                if(messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                CameraControl.control.setNonControl(this);
                startCamera();
            } else {
                if(messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                moveActivity(MainActivity.class);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sound pool is recreated because onPause released it. The camera starts only with all
        // permissions, and startCamera's thread check makes this a no-op when onCreate already
        // started it.
        initShutterSoundPool();
        if (hasAllPermissions()) {
            CameraControl.control.setNonControl(this);
            startCamera();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // The torch is switched off while the session still exists, then the camera and its thread
        // stop and the sound pool is released. setControl runs only when the stored app status
        // equals UserInfo.STATE_MDM_ON.
        flash_on = false;
        toggleFlash(flash_on);
        stopCamera();
        releaseShutterSoundPool();
        if(messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        if(SharedPreferenceManager.getInstance(this).getUserInfo().app_status.equals(UserInfo.STATE_MDM_ON)) {
            CameraControl.control.setControl(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity through moveActivity instead of the default finish.
        moveActivity(MainActivity.class);
    }

    @SuppressLint("Recycle")
    public class Preview extends ViewGroup {
        public Preview(Context context, View v) {
            super(context);
        }
        @SuppressLint("MissingPermission")
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) { }
    }

    private void startBackgroundThread() {
        // Camera2 callbacks and both image listeners are delivered on this looper.
        backgroundThread = new HandlerThread("Camera2Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets already-due messages, such as a posted burst batch, finish, and join
            // blocks the caller until they do. Nulling both fields lets startCamera start over.
            backgroundThread.quitSafely();
            try { backgroundThread.join(); } catch (InterruptedException ignored) { }
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private  static final int PERMISSION_RESULT = 0;
    /**
     * Upper bound for a saved JPEG: 1 048 576 bytes.
     */
    private static final int TARGET_MAX_BYTES = 1024 * 1024;

    private void applyZoom() {
        // Besides zooming, this (re)starts the repeating preview, which a new session and each
        // finished still depend on.
        if (isSwitching) return;
        if (cameraDevice == null || cameraCaptureSession == null || previewBuilder == null) return;

        // Back cameras with a separate ultra-wide switch with hysteresis: at or below 0.9 on the
        // main lens the camera moves to the ultra-wide, and at or above 1.1 on the ultra-wide it
        // moves back, so zooms between them never bounce. The switch closes the camera, and
        // onClosed reopens it on nextCameraId.
        if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK &&
                backUltraId != null && !isSwitching) {

            float th = 0.9f;
            if (!isUltraActive && currentZoom <= th) {
                isSwitching = true;
                nextCameraId = backUltraId;
                closeCamera();
                return;
            }

            float th2 = 1.1f;
            if (isUltraActive && currentZoom >= th2) {
                isSwitching = true;
                nextCameraId = backMainId;
                closeCamera();
                return;
            }
        }

        // With a ratio of 2.5, a user zoom of 0.5 on the ultra-wide becomes 1.25 and 0.4 becomes
        // 1.0; lower values stay pinned at 1.0.
        float ratio = (isUltraActive && backUltraId != null)
                ? Math.max(1.0f, currentZoom * uwToMainRatio)
                : currentZoom;

        try {
            // On R and later the zoom-ratio control is set directly; older versions crop the
            // sensor array around its centre.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                previewBuilder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio);
            } else {
                Rect crop = getCropRectForZoom(ratio);
                if (crop != null) previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, crop);
            }
            cameraCaptureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (Exception e) {
            Log.e("Camera2", "applyZoom error", e);
        }
    }

    private Rect getCropRectForZoom(float zoom) {
        // Centred crop covering 1/zoom of each side: a 4000×3000 array centred at (2000, 1500) at
        // zoom 2 gives dx 1000 and dy 750, so the rectangle is (1000, 750)–(3000, 2250). Returns
        // null before the first openCamera sets the array size.
        if (sensorArraySize == null) return null;
        int centerX = sensorArraySize.centerX();
        int centerY = sensorArraySize.centerY();
        int dx = (int) (sensorArraySize.width() * 0.5f / zoom);
        int dy = (int) (sensorArraySize.height() * 0.5f / zoom);
        return new Rect(centerX - dx, centerY - dy, centerX + dx, centerY + dy);
    }

    private void playShutterClickFast() {
        // Plays the loaded click at full volume and 1.1× speed with no loop; before loading
        // finishes or after release it stays silent.
        if (soundPool == null || !shutterLoaded || shutterSoundId == 0) return;
        float volume = 1.0f;
        float pitch = 1.1f;
        soundPool.play(shutterSoundId, volume, volume, 1, 0, pitch);
    }

    /**
     * One queued burst shot. data is NV21 when isNV21 is true, with w and h giving its size, or an
     * encoded JPEG otherwise, and o is the rotation in degrees for onImageCaptured.
     * onPreviewAvailable queues frames only with isNV21 true.
     */
    private static class BurstFrame {
        final byte[] data;
        final int w;
        final int h;
        final int o;
        final boolean isNV21;

        BurstFrame(byte[] data, int w, int h, int o, boolean isNV21) {
            this.data = data;
            this.w = w;
            this.h = h;
            this.o = o;
            this.isNV21 = isNV21;
        }
    }
}
