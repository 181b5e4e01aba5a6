/*
 * Shows one encrypted .skepenc image, decrypted to a temporary JPG, as the main preview, with a
 * horizontal strip of the other .skepenc files from the same folder sorted newest first. When the
 * strip settles with a thumbnail in the centre, that file becomes the main image. showEncOnMain
 * then rewrites image_path and water_mark, and the delete and upload buttons read them. Upload
 * copies the path and JPG into upload_image_path and upload_jpg_file and sets is_uploading before
 * the network call. sendResult reads that copy, and on success and confirmation it saves the JPG
 * to the gallery, deletes both files and returns to GalleryActivity. Setup runs in order:
 * showEncOnMain, loadEncListAndBind, then a posted initCentering that installs padding, snapping
 * and the scroll listeners.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.util.ActivityStackManager;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.network.ApiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The upload outcome comes back through the sendResult override, keyed by the tag "UPLOAD_IMG".
 */
public class ImageActivity extends BaseActivity {
    // ===================== 상태/리소스 =====================
    private boolean is_uploading = false;
    private ImageView image_selected, button_back_image;
    private Button button_delete, button_upload;
    /**
     * A new dialog is created for each upload. sendResult dismisses it when the result arrives,
     * and onDestroy dismisses it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * The delete confirmation and both upload result dialogs share this field, so only the most
     * recently created dialog can be dismissed from onDestroy.
     */
    private MessageDialog messageDialog;
    // 중앙 기준 스케일 값
    public static final float CENTER_SCALE = 1.0f;
    /**
     * Thumbnails away from the centre are drawn at 70% size and 40% opacity, and the centre one at
     * full size and opacity, by applyCenterTransform.
     */
    public static final float OTHER_SCALE  = 0.7f;
    public static final float CENTER_ALPHA = 1.0f;
    public static final float OTHER_ALPHA  = 0.4f;

    /**
     * A copy of image_path taken when the upload starts, so a later snap that changes image_path
     * cannot change which file is deleted after success.
     */
    private String upload_image_path; // 저장할 이미지 경로
    /**
     * The decrypted JPG that was sent. On a successful, confirmed upload it is saved to the
     * gallery and then deleted.
     */
    private File   upload_jpg_file;   // 갤러리에 저장할 JPG(현재 표시용 임시)
    /**
     * showEncOnMain overwrites this each time the strip settles, so it always names the file
     * currently shown, not necessarily the one passed in the Intent.
     */
    private String image_path;        // 현재 Activity 로 전달받은 선택된 .skepenc 경로
    /**
     * The last '-' separated part of the shown file's name without its extension. It is sent as a
     * header value on upload.
     */
    private String water_mark;


    RecyclerView recyclerThumbs;
    private LinearLayoutManager thumbLayoutManager;
    private ThumbAdapter thumbAdapter;
    private PagerSnapHelper snapHelper;
    /**
     * The same list instance is handed to ThumbAdapter. The positions used by indexOfFile,
     * updateCenterImage and the click handler all index into it.
     */
    private final List<File> encFiles = new ArrayList<>();

    // ===================== 라이프사이클 =====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        setUIListener();
    }

    private void setUIListener() {
        // Init View
        image_selected = findViewById(R.id.image_selected);
        button_back_image = findViewById(R.id.button_back_image);
        button_delete = findViewById(R.id.button_delete);
        button_upload = findViewById(R.id.button_upload);
        recyclerThumbs = findViewById(R.id.recyclerThumbs);

        // ===== Intent =====
        image_path = getIntent().getStringExtra("image_path");
        // With no path there is nothing to show. The return skips all view setup and button
        // listeners after returning to the gallery.
        if (image_path == null || image_path.isEmpty()) {
            Toast.makeText(this, "이미지 정보를 불러올 수 없습니다.", Toast.LENGTH_SHORT).show();
            ActivityStackManager.getInstance().popStack();
            moveActivity(GalleryActivity.class);
            return;
        }

        File selected = new File(image_path);
        // The path may point to a file deleted since the gallery listed it, so existence is
        // checked before decrypting.
        if (!selected.exists()) {
            Toast.makeText(this, "이미지를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
            ActivityStackManager.getInstance().popStack();
            moveActivity(GalleryActivity.class);
            return;
        }

        // 1) 선택된 썸네일 메인 표시 (복호 → JPG 임시파일 → 미리보기)
        showEncOnMain(selected);

        // 2) 썸네일 준비 + RecyclerView 바인딩
        loadEncListAndBind(selected);

        // 닫기
        button_back_image.setOnClickListener(v -> {
            // The stack entry is popped first, then the activity moves to the gallery. Delete and
            // a confirmed upload leave the screen the same way.
            ActivityStackManager.getInstance().popStack();
            moveActivity(GalleryActivity.class);
        });

        // 삭제
        button_delete.setOnClickListener(v -> {
            messageDialog = new MessageDialog(this, MessageDialog.BUTTON_TWO, "이미지 삭제", "이미지를 삭제하시겠습니까?", "삭제", "취소");
            messageDialog.setConfirmListener(view -> {
                messageDialog.dismiss();
                // image_path is read when the dialog is confirmed, so the file deleted is the one
                // centred at that moment.
                imageDelete(image_path);
            });
            messageDialog.setCancelListener(view -> messageDialog.dismiss());
            messageDialog.show();
        });

        button_upload.setOnClickListener(view -> {
            // Repeated taps are ignored while a request is outstanding. Only sendResult or the
            // catch below clear the flag.
            if(is_uploading)
                return;

            try {
                // skepenc → 임시 JPG 복호
                File selected_enc = new File(image_path);

                // The JPG is decrypted again here instead of reusing the preview result, and the
                // upload is refused if no file comes back.
                File jpg = UtilManager.getInstance(this).decryptEncFileToJpg(selected_enc);
                if (jpg == null || !jpg.exists()) {
                    Toast.makeText(this, "업로드할 이미지를 불러올 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                UserInfo user = SharedPreferenceManager.getInstance(this).getUserInfo();

                // These three assignments happen before the network call so that sendResult, which
                // may run much later, sees a consistent copy.
                upload_image_path = image_path;
                upload_jpg_file = jpg;
                is_uploading = true;

                // 업로드 버튼 비활성화
                button_upload.setEnabled(false);

                // 로딩 표시
                progressDialog = new ProgressDialog(this, 5);
                // The dialog cannot be cancelled, so it stays until sendResult dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage("이미지 업로드 중 입니다...");
                progressDialog.show();

                HashMap<String, String> header = new HashMap<>();
                // Header names come from JniManager lookups. The values are the shown file's
                // water_mark and the stored user's device number.
                header.put(JniManager.getInstance().getData("WATER_MARK"), water_mark);
                header.put(JniManager.getInstance().getData("DEVICE_NO"), user.device_no);
                // The tag "UPLOAD_IMG" passed here is the one sendResult filters on. Passing this
                // makes the activity the receiver of the result.
                ApiManager.getInstance().callApiPutFile(ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("UPLOAD_IMG")
                        , "UPLOAD_IMG", this, header, jpg);
            } catch (Throwable t) {
                // Any failure while preparing the request puts the flag, button and copied paths
                // back so the user can retry at once.
                is_uploading = false;
                button_upload.setEnabled(true); // 바로 복원
                upload_image_path = null;
                upload_jpg_file = null;
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Log.e("skep_image", "upload error: " + t.getMessage(), t);
                Toast.makeText(this, "업로드 준비 중 오류", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showEncOnMain(File encFile) {
        try {
            // 복호화(.jpg 생성 → Uri)
            File decrypted = UtilManager.getInstance(this).decryptEncFileToJpg(encFile);
            // The decrypted file's plain path is parsed as a Uri for setImageURI.
            Uri asset = Uri.parse(decrypted.getPath());
            image_selected.setImageURI(asset);

            // 현재 선택 경로 갱신
            image_path = encFile.getAbsolutePath();

            // 확장자를 뗀 파일명의 마지막 '-' 구간을 워터마크로 사용
            String fileName = encFile.getName();
            // For example, "a-b-c.skepenc" becomes "a-b-c", split into [a, b, c], so water_mark
            // becomes "c". A name with no '-' gives the whole stem.
            String dropExt = fileName.substring(0, fileName.lastIndexOf('.'));
            String[] parts = dropExt.split("-");
            water_mark = parts[parts.length-1];

        } catch (Throwable t) {
            // Decryption, display and name parsing all fall through to here. Any field assigned
            // before the failing step keeps its new value.
            Log.e("skep_image", "preview error: " + t.getMessage(), t);
            Toast.makeText(this, "이미지를 표시할 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    // ===================== 썸네일/중앙 정렬/스케일 =====================
    // enc 리스트 로딩 & 바인딩 & 어댑터 설정
    private void loadEncListAndBind(File selected) {
        // Sibling thumbnails come from the selected file's own folder. Clearing first keeps a
        // repeated call from duplicating entries.
        File dir = selected.getParentFile();
        encFiles.clear();

        if (dir != null && dir.isDirectory()) {
            // The extension match ignores case, so ".SKEPENC" files are listed too.
            File[] arr = dir.listFiles((d, name) -> name != null && name.toLowerCase().endsWith(".skepenc"));
            if (arr != null) {
                encFiles.addAll(Arrays.asList(arr));
                // Newest first, by modification time: times 100, 300, 200 become 300, 200, 100.
                // Below API 24 the order from listFiles is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Collections.sort(encFiles, Comparator.comparingLong(File::lastModified).reversed()); // 내림차순
            }
        }

        thumbLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerThumbs.setLayoutManager(thumbLayoutManager);

        // A click only scrolls and highlights. The main image changes later, when the scroll goes
        // idle and updateCenterImage runs.
        thumbAdapter = new ThumbAdapter(encFiles, file -> {
            // 클릭한 썸네일 위치로 스크롤 (메인 이미지는 스냅 완료 시 갱신)
            int pos = indexOfFile(encFiles, file);
            if (pos >= 0) {
                recyclerThumbs.smoothScrollToPosition(pos);
                // 즉시 강조(스크롤 애니메이션 중에도 보이도록)
                thumbAdapter.setSelected(pos);
            }
        });

        // Stable ids must be set before setAdapter. RecyclerView refuses the change once the
        // adapter has observers.
        thumbAdapter.setHasStableIds(true);
        recyclerThumbs.setAdapter(thumbAdapter);


        // 중앙 선택(가장 가까운 아이템 강조) 기본 설정
        recyclerThumbs.post(() -> {
            // If no child has been laid out yet, child widths are unknown. Centering waits for the
            // first pre-draw, and the listener removes itself so it runs once.
            if (recyclerThumbs.getChildCount() == 0) {
                recyclerThumbs.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        recyclerThumbs.getViewTreeObserver().removeOnPreDrawListener(this);
                        initCentering(selected);
                        // Returning true lets the pending frame draw.
                        return true;
                    }
                });
            } else {
                initCentering(selected);
            }
        });
    }

    // 중앙 정렬: 좌우 패딩 + PagerSnapHelper
    final void initCentering(File selectedFile) {
        // Turning off clipping lets items scroll into the side padding, so the first and last
        // thumbnails can also reach the centre.
        recyclerThumbs.setClipToPadding(false);

        int childW = 0;
        if (recyclerThumbs.getChildCount() > 0) {
            View first = recyclerThumbs.getChildAt(0);
            if (first != null && first.getWidth() > 0) childW = first.getWidth();
        }
        // 80 dp is the fallback width when no child has been measured yet.
        if (childW <= 0) childW = dp(80); // 썸네일 고정 크기와 값 맞추기

        // For a strip 1080 px wide with 240 px children: 540 - 120 = 420 px of padding on each
        // side, which puts one child exactly in the middle.
        int sidePad = recyclerThumbs.getWidth() / 2 - childW / 2;
        if (sidePad < 0) sidePad = 0;
        recyclerThumbs.setPadding(sidePad, 0, sidePad, 0);

        // An earlier helper is detached first. Attaching a new PagerSnapHelper while another fling
        // listener is set throws IllegalStateException.
        if (snapHelper != null) snapHelper.attachToRecyclerView(null);
        snapHelper = new PagerSnapHelper(); // 중앙에 스냅
        snapHelper.attachToRecyclerView(recyclerThumbs);

        // 초기 위치로 이동
        int pos = indexOfFile(encFiles, selectedFile);
        // If the selected file is not in the list, the strip starts at the first (newest) entry.
        if (pos < 0) pos = 0;
        // The helper's first snap was measured before the new padding took effect, so it is
        // stopped. With the side padding, offset 0 centres the item. This runs before the idle
        // listener below, which would take the centre item while the old layout still stands.
        recyclerThumbs.stopScroll();
        thumbLayoutManager.scrollToPositionWithOffset(pos, 0);
        // The adapter's selection is set directly, because no scroll event may follow a jump to
        // the same place.
        thumbAdapter.setSelected(pos);

        // 중앙 인덱스 계산 & 강조 표시
        recyclerThumbs.clearOnScrollListeners();
        // clearOnScrollListeners runs just before this, so repeated calls to initCentering leave a
        // single listener.
        recyclerThumbs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // 스크롤 중에도 실시간 스케일/알파
                applyCenterTransform();
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // The state turns idle only after the snap has finished, so the centred child here
                // matches the item the helper settled on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 메인 이미지 갱신
                    updateCenterImage(); // 스냅 완료 시점에 중앙 아이템 클릭과 일치
                    // 애니메이션 '후'에 강조 재적용(프레임 유실 방지)
                    applyCenterTransform();
                }
            }
        });

        // 첫 프레임에서도 확실히 반영
        recyclerThumbs.post(this::applyCenterTransform);

        // 혹시 모를 애니메이터/프레임 유실 대비
        recyclerThumbs.setItemAnimator(null);

        // 뷰 attach 시에도 강조 유지(빠른 스냅/어댑터 바인딩 타이밍 보정)
        recyclerThumbs.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            // A newly attached child, such as one recycled during a scroll, gets its scale and
            // alpha after a post, once its layout position is set.
            @Override public void onChildViewAttachedToWindow(View view) {
                recyclerThumbs.post(ImageActivity.this::applyCenterTransform);
            }
            @Override public void onChildViewDetachedFromWindow(View view) { /* no-op */ }
        });
    }

    // 중앙에 가장 가까운 아이템을 즉시 강조
    private void applyCenterTransform() {
        // Before the first layout the width is 0 and no centre can be computed.
        if (thumbLayoutManager == null || recyclerThumbs.getWidth() == 0) return;

        int leftPad  = recyclerThumbs.getPaddingLeft();
        int rightPad = recyclerThumbs.getPaddingRight();
        // This is the middle of the area inside the padding. With 420 px padding and a width of
        // 1080: 420 + 240 / 2 = 540.
        int rvCenterX = leftPad + (recyclerThumbs.getWidth() - leftPad - rightPad) / 2;

        // 1) 중앙에 가장 가까운 자식 찾기
        int minDist = Integer.MAX_VALUE;
        int centerPos = RecyclerView.NO_POSITION;
        // The strict comparison means that on a tie the child found first keeps the centre.
        for (int i = 0; i < recyclerThumbs.getChildCount(); i++) {
            View child = recyclerThumbs.getChildAt(i);
            if (child == null) continue;
            int childCenter = (child.getLeft() + child.getRight()) / 2;
            int dist = Math.abs(rvCenterX - childCenter);
            if (dist < minDist) {
                minDist = dist;
                // A child being removed can report NO_POSITION.
                centerPos = recyclerThumbs.getChildAdapterPosition(child);
            }
        }

        // 2) 모든 자식에 스케일/알파 적용 (보이는 자식에만 적용)
        for (int i = 0; i < recyclerThumbs.getChildCount(); i++) {
            View child = recyclerThumbs.getChildAt(i);
            if (child == null) continue;

            int pos = recyclerThumbs.getChildAdapterPosition(child);
            // A child with no adapter position is never treated as the centre, even if it is the
            // nearest.
            boolean isCenter = (pos != RecyclerView.NO_POSITION) && (pos == centerPos);

            child.setScaleX(isCenter ? CENTER_SCALE : OTHER_SCALE);
            child.setScaleY(isCenter ? CENTER_SCALE : OTHER_SCALE);
            child.setAlpha (isCenter ? CENTER_ALPHA : OTHER_ALPHA);

            // 3) 썸네일 이미지 자체 효과 초기화
            ImageView thumb = child.findViewById(R.id.image_thumb);
            // Opacity, colour filter and render effect are cleared on the inner image, so only the
            // row's own scale and alpha mark the centre.
            if (thumb != null) {
                // 기본 투명도 유지
                thumb.setAlpha(1.0f);
                // 색 필터 해제
                thumb.setColorFilter(null);

                // API 31+ 블러 해제
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // setRenderEffect exists only from API 31.
                    thumb.setRenderEffect(null);
                }
            }
        }
    }

    // 중앙 상태 업데이트(클릭 경로와 동일)
    private void updateCenterImage() {
        // This uses the same nearest-to-centre search as applyCenterTransform. Here it picks a
        // file instead of styling views.
        if (thumbLayoutManager == null) return;

        int leftPad  = recyclerThumbs.getPaddingLeft();
        int rightPad = recyclerThumbs.getPaddingRight();
        int rvCenterX = leftPad + (recyclerThumbs.getWidth() - leftPad - rightPad) / 2;

        int minDist = Integer.MAX_VALUE;
        int closestPos = RecyclerView.NO_POSITION;

        for (int i = 0; i < recyclerThumbs.getChildCount(); i++) {
            View child = recyclerThumbs.getChildAt(i);
            if (child == null) continue;

            int childCenter = (child.getLeft() + child.getRight()) / 2;
            int dist = Math.abs(rvCenterX - childCenter);
            if (dist < minDist) {
                minDist = dist;
                int pos = recyclerThumbs.getChildAdapterPosition(child);
                closestPos = pos;
            }
        }

        // The result is ignored when no child has a valid position, or when the position is
        // outside encFiles.
        if (closestPos == RecyclerView.NO_POSITION || closestPos >= encFiles.size()) return;

        // 어댑터 선택 상태 갱신(색/알파/스케일 재적용)
        thumbAdapter.setSelected(closestPos);

        // 메인 이미지 갱신
        File next = encFiles.get(closestPos);
        // showEncOnMain also rewrites image_path and water_mark, so delete and upload act on the
        // newly centred file.
        showEncOnMain(next);
    }

    private int dp(int v) {
        // The value is rounded to the nearest pixel: 80 dp at density 2.75 gives 220 + 0.5, which
        // truncates to 220 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int indexOfFile(List<File> list, File target) {
        // Entries match when their absolute paths are equal. A null target or no match gives -1.
        if (target == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAbsolutePath().equals(target.getAbsolutePath())) return i;
        }
        return -1;
    }


    // 이미지(.skepenc) + 전용 프리뷰(.jpg) 삭제
    private void imageDelete(String origin_path) {
        // 1) 암호화 원본 삭제 (파일명 그대로)
        File enc = new File(origin_path);
        // The ".skepenc" suffix is stripped so the name can key the preview: "x-y.skepenc" becomes
        // "x-y". If the suffix is missing, or is at index 0, the full name is kept.
        String origin_name = enc.getName();
        int end = origin_name.lastIndexOf(".skepenc");
        if (end > 0) {
            origin_name = origin_name.substring(0, end);
        }
        if (enc.exists()) {
            boolean ok = enc.delete();
            // A failed delete is only logged, and the screen still closes.
            if (!ok) Log.w("skep_image", "enc 삭제 실패: " + enc.getAbsolutePath());
        }

        // 2) 전용 프리뷰 파일 삭제
        //    경로: app-specific cache/skep_preview/<원본파일이름>.jpg
        File previewDir = new File(getCacheDir(), "skep_preview");
        // The preview looked for is cache/skep_preview/<name>.jpg, built from the stripped name.
        File previewJpg = new File(previewDir, origin_name + ".jpg");
        if (previewJpg.exists()) {
            boolean removed = previewJpg.delete();
            if (!removed) {
                Log.w("skep_image", "프리뷰 삭제 실패: " + previewJpg.getAbsolutePath());
            }
        }

        // Navigation happens whether or not either delete succeeded.
        ActivityStackManager.getInstance().popStack();
        moveActivity(GalleryActivity.class);
    }

    // ===================== 수명/정리 =====================
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismiss dialogs on destroy so no dialog window outlives the activity; a pause keeps them,
        // with their handlers.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (messageDialog != null && messageDialog.isShowing()) messageDialog.dismiss();
    }

    @Override
    public void sendResult(String className, int result, Object... args) {
        // Results for other tags are ignored, so other calls through BaseActivity do not touch
        // this screen.
        if (!"UPLOAD_IMG".equals(className)) {
            return;
        }
        // Dialogs and views are only touched after switching to the UI thread.
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if(result == SUCCESS) {
                messageDialog = new MessageDialog(this, MessageDialog.BUTTON_ONE, "업로드 성공", "이미지 업로드를 성공 하였습니다.", "확인");
                // Saving and deleting wait until the user confirms the success dialog.
                messageDialog.setSingleListener(view -> {
                    messageDialog.dismiss();

                    // The copy taken at upload time is used, not image_path, which may have moved
                    // to another thumbnail since.
                    File enc_file = (upload_image_path == null) ? null : new File(upload_image_path);
                    File jpg_file = upload_jpg_file; // 현재 표시 중인 임시 JPG(복호화 결과)

                    try {
                        // 복호화된 JPG를 갤러리에 저장(재암호화 X)
                        if (enc_file != null && enc_file.exists() && jpg_file != null && jpg_file.exists()) {
                            // The decrypted JPG is saved to the gallery as is, without encrypting
                            // it again.
                            UtilManager.getInstance(this).saveJpgToExternalGallery(jpg_file.getPath());
                            // === 저장 성공 후: 파일/참조 정리 ===
                            // 1) 원본 .skepenc 삭제
                            if (enc_file.exists()) {
                                boolean ok = enc_file.delete();
                                if (!ok) Log.w("skep_image", "enc 삭제 실패: " + enc_file.getAbsolutePath());
                            }
                            // 2) 전용 프리뷰 JPG 삭제 (복호 캐시)
                            if (jpg_file.exists()) {
                                boolean removed = jpg_file.delete();
                                if (!removed) Log.w("skep_image", "프리뷰 삭제 실패: " + jpg_file.getAbsolutePath());
                            }

                            // The upload state is cleared only after both deletions, just before
                            // leaving the screen.
                            is_uploading = false;
                            upload_image_path = null;
                            upload_jpg_file = null;

                            ActivityStackManager.getInstance().popStack();
                            moveActivity(GalleryActivity.class);

                        } else {
                            throw new IllegalStateException("저장할 이미지 파일이 없습니다.");
                        }
                    } catch (Throwable t) {
                        // After a failed save the button is enabled again. The copied paths are
                        // kept, while a new upload tap takes a fresh copy.
                        is_uploading = false;
                        button_upload.setEnabled(true);
                        Log.e("skep_image", "갤러리 저장 실패: " + t.getMessage(), t);
                        Toast.makeText(this, "갤러리 저장 실패", Toast.LENGTH_SHORT).show();
                    }
                });
                messageDialog.show();
            } else {
                // After a failed upload the state is reset at once and the files stay untouched,
                // so the user can try again.
                is_uploading = false;
                button_upload.setEnabled(true); // 바로 복원
                upload_image_path = null;
                upload_jpg_file  = null;
                messageDialog = new MessageDialog(this, MessageDialog.BUTTON_ONE, "업로드 오류" ,"네트워크 환경이 원활한 곳에서 다시 시도해주세요.", "확인");
                messageDialog.setSingleListener(view -> messageDialog.dismiss());
                messageDialog.show();
            }
        });
    }
}
