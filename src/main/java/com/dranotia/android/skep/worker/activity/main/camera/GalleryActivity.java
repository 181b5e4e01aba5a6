/*
 * Shows the app's encrypted photos as a three-column grid of cached preview JPGs and lets the user
 * select, delete or upload them, with one upload batch at a time. loadImagesFromSKEP turns each
 * .skepenc file in the private SKEP folder into a content URI for its preview. The delete and
 * upload handlers map each selected URI back to its base file name. Uploads run on a worker thread
 * that decrypts each file and hands it to ApiManager. Responses arrive in sendResult, and early
 * failures and responses both end in completeUpload, whose counters share the activity's lock and
 * close the batch when the count reaches zero.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.data.SharedPreferenceManager;
import com.dranotia.android.skep.worker.data.UserInfo;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.UtilManager;
import com.dranotia.android.skep.worker.util.network.ApiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GalleryActivity extends BaseActivity {

    /**
     * Preview URI strings shared with the adapter; delete removes entries from it and the end of
     * an upload batch refills it in place.
     */
    private List<String> images;
    private GalleryAdapter adapter;
    private ProgressDialog progressDialog;
    private MessageDialog messageDialog;

    /**
     * An entry lives from just before its request until its response is handled or the batch ends,
     * so sendResult can count each upload key at most once.
     */
    private final ConcurrentHashMap<String, File> uploadFileMap = new ConcurrentHashMap<>(); // 업로드 키 → 비암호화 임시 JPG

    private int uploadTotal = 0;    // 총 업로드 개수
    /**
     * Counts down from uploadTotal as items finish; the batch closes when it reaches zero.
     */
    private int uploadCount = 0;    // 남은 응답 수
    private int uploadSuccess = 0;
    private int uploadFail = 0;
    /**
     * Volatile because the click handler and sendResult read it without taking the activity lock
     * that guards the writes.
     */
    private volatile boolean uploadBatchInProgress = false;  // 업로드 중 여부

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        setUIListener();
    }

    private void setUIListener() {
        RecyclerView recyclerView = findViewById(R.id.recycler_gallery);
        TextView selectButton = findViewById(R.id.button_select);
        ImageView backButton = findViewById(R.id.button_back_gallery);

        LinearLayout bottomActionBar = findViewById(R.id.bottom_action_bar);
        Button deleteButton = findViewById(R.id.button_delete);
        Button uploadButton = findViewById(R.id.button_upload);
        Button allButton = findViewById(R.id.button_all);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // 촬영된 이미지 로딩
        images = loadImagesFromSKEP();

        adapter = new GalleryAdapter(images);
        recyclerView.setAdapter(adapter);

        // 어댑터 선택 변경 리스너
        adapter.setOnSelectionChangedListener(() -> {
            if (adapter.isAllSelected()) {
                allButton.setText("선택 해제");
                allButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_circle_gray, 0, 0, 0);
            } else {
                allButton.setText("전체 선택");
                allButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_circle_orange, 0, 0, 0);
            }
        });

        // 뒤로가기 버튼
        backButton.setOnClickListener(v -> {
            Bundle priData = new Bundle();
            priData.putBoolean("GUIDE_SHOW", false);
            moveActivity(CameraActivity.class, priData);  // 카메라로 복귀
        });

        // 사진 선택 버튼
        selectButton.setOnClickListener(v -> {
            // Toggles selection mode; leaving it resets the all-select button, since the adapter's
            // selection no longer applies.
            boolean newMode = !adapter.isSelectionMode();
            adapter.setSelectionMode(newMode);
            if (!newMode) {
                allButton.setText("전체 선택");
                allButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_circle_orange, 0, 0, 0);
            }
            selectButton.setText(newMode ? "취소" : "사진 선택");
            bottomActionBar.setVisibility(newMode ? View.VISIBLE : View.GONE);
            // Bottom padding keeps the last grid row clear of the action bar, e.g. density 2.75
            // gives (int) 165.0 = 165 px.
            int paddingBottom = newMode ? (int) (getResources().getDisplayMetrics().density * 60) : 0; // 60dp
            recyclerView.setPadding(
                    recyclerView.getPaddingLeft(),
                    recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(),
                    paddingBottom
            );
        });

        // 전체 선택/해제 버튼
        allButton.setOnClickListener(v -> {
            // Pressing the all-select button outside selection mode enters it first, so one tap
            // opens the action bar and selects everything.
            if (!adapter.isSelectionMode()) {
                adapter.setSelectionMode(true);
                bottomActionBar.setVisibility(View.VISIBLE);
                int paddingBottom = (int) (getResources().getDisplayMetrics().density * 60); // 60dp
                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        paddingBottom
                );
            }

            if (!adapter.isAllSelected()) {
                adapter.selectAll();
                allButton.setText("선택 해제");
                allButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_circle_gray, 0, 0, 0);
            } else {
                adapter.clearSelection();
                allButton.setText("전체 선택");
                allButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_check_circle_orange, 0, 0, 0);
            }

        });

        // 삭제 버튼: 선택된 이미지 암호화 파일(.skepenc), 미리보기 JPG 삭제
        deleteButton.setOnClickListener(v -> {
            // The count in the message is taken when the dialog is built, not when it is
            // confirmed.
            messageDialog = new MessageDialog(
                    this,
                    MessageDialog.BUTTON_TWO,
                    "이미지 삭제",
                    adapter.getSelectedItems().size() + "개 이미지를 삭제하시겠습니까?",
                    "삭제",
                    "취소"
            );

            messageDialog.setConfirmListener(v1 -> {
                List<String> selected = adapter.getSelectedItems();
                if (selected == null || selected.isEmpty()) {
                    Toast.makeText(this, "선택된 항목이 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                File internal = new File(getFilesDir(), "SKEP");
                File previewDir = new File(getCacheDir(), "skep_preview");
                int deleted = 0;

                // Each item has its own try block, so one failing URI is logged and the rest are
                // still processed.
                for (String uriStr : selected) {
                    try {
                        // The last segment of a preview URI is a name like "abc.jpg"; with the
                        // extension stripped it gives the base shared by the .skepenc file and the
                        // preview.
                        String fileName = Uri.parse(uriStr).getLastPathSegment();
                        if (fileName == null) {
                            continue;
                        }

                        String base = GalleryAdapter.stripExtSafe(fileName);   // 확장자 제거
                        File encFile = new File(internal, base + ".skepenc");
                        if (encFile.exists()) {
                            if (encFile.delete()) {
                                // Only .skepenc deletions are counted; preview deletions affect
                                // nothing but the log.
                                deleted++;
                            } else {
                                Log.w("gallery_file", "삭제 실패(내부enc): " + encFile.getAbsolutePath());
                            }
                        }

                        File previewFile = new File(previewDir, base + ".jpg");
                        if (previewFile.exists()) {
                            if (!previewFile.delete()) {
                                Log.w("gallery_file", "미리보기 삭제 실패: " + previewFile.getAbsolutePath());
                            }
                        }

                        // The URI leaves the grid even when neither file existed on disk.
                        images.remove(uriStr); // UI 목록에서 제거
                    } catch (Throwable t) {
                        Log.e("gallery_file", "선택 삭제 중 오류: " + t.getMessage(), t);
                    }
                }


                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                bottomActionBar.setVisibility(View.GONE);


                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), 0);
                selectButton.setText("사진 선택");
                adapter.setSelectionMode(false);

                Toast.makeText(this, deleted + "개 삭제 완료", Toast.LENGTH_SHORT).show();
                messageDialog.dismiss();
            });
            messageDialog.setCancelListener(v1 -> messageDialog.dismiss());
            messageDialog.show();

        });

        // 업로드 버튼: .skepenc → 임시 비암호화 JPG → 헤더 전송 → 성공시 갤러리 저장 및 정리
        uploadButton.setOnClickListener(v -> {
            // A second press during a running batch is refused, so counters and uploadFileMap are
            // never reset mid-batch.
            if (uploadBatchInProgress) {
                Toast.makeText(this, "이미지 업로드 중 입니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            List<String> selected = adapter.getSelectedItems();
            if (selected == null || selected.isEmpty()) {
                Toast.makeText(this, "선택된 항목이 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // A click listener runs on the UI thread, so runOnUiThread executes this block
            // immediately, before the steps below.
            runOnUiThread(() -> {
                // ✅ 업로드 시작과 동시에 선택 해제
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
                bottomActionBar.setVisibility(View.GONE);
                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        0
                );
                selectButton.setText("사진 선택");
                adapter.setSelectionMode(false);
            });

            File internal = new File(getFilesDir(), "SKEP");

            UserInfo userInfo = SharedPreferenceManager.getInstance(this).getUserInfo();

            // Uses the same monitor as completeUpload, so the reset cannot interleave with a
            // completion.
            synchronized (GalleryActivity.this) {
                uploadTotal = uploadCount = selected.size();
                uploadSuccess = 0;
                uploadFail = 0;
                uploadBatchInProgress = true;
                uploadFileMap.clear();
            }

            runOnUiThread(() -> {
                // Not cancelable, so the user cannot dismiss it while the batch runs;
                // completeUpload dismisses it at the end.
                progressDialog = new ProgressDialog(this, 5);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("이미지 업로드 중 입니다... (0/" + uploadTotal + ")");
                progressDialog.show();
            });

            // Decryption and requests run off the UI thread; responses come back through
            // sendResult.
            new Thread(() -> {
                for (String uriStr : selected) {
                    String key = null;
                    try {
                        String fileName = Uri.parse(uriStr).getLastPathSegment();
                        if (fileName == null) {
                            // Each skipped item still reports a failure, otherwise uploadCount
                            // would never reach zero and the batch would stay open.
                            completeUpload(false);
                            continue;
                        }

                        String base = GalleryAdapter.stripExtSafe(fileName);
                        File encFile = new File(internal, base + ".skepenc");

                        if (!encFile.exists() || !encFile.isFile()) {
                            Log.w("upload", "원본 .skepenc 없음: " + encFile.getAbsolutePath());
                            completeUpload(false);
                            continue;
                        }

                        // Decrypts into a temporary unencrypted JPG; null means decryption failed
                        // and the item counts as a failure.
                        File tempJpg = UtilManager.getInstance(this).decryptEncFileToJpg(encFile);
                        if (tempJpg == null) {
                            completeUpload(false);
                            continue;
                        }

                        String workerNo = "";
                        // The worker number is the last dash-separated part of the base name, e.g.
                        // "photo-17" gives "17", while "photo" has one part and leaves it empty.
                        String[] parts = base.split("-");
                        if (parts.length >= 2) {
                            workerNo = parts[parts.length - 1];
                        }

                        HashMap<String, String> headers = new HashMap<>();
                        // Header names come from JniManager rather than literals; the values are
                        // the worker number and the stored device number.
                        headers.put(JniManager.getInstance().getData("WATER_MARK"), workerNo);
                        headers.put(JniManager.getInstance().getData("DEVICE_NO"), userInfo.device_no);

                        // The "UPLOAD_IMG_" prefix is what sendResult filters on.
                        key = "UPLOAD_IMG_" + base;
                        // Registered before the request is sent so that a response can never
                        // arrive before its file is in the map.
                        uploadFileMap.put(key, tempJpg);

                        ApiManager.getInstance().callApiPutFile(
                                ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("UPLOAD_IMG"),
                                key,
                                this,
                                headers,
                                tempJpg
                        );
                    } catch (Throwable t) {
                        Log.e("upload", "업로드 실패: " + t.getMessage(), t);
                        // Dropping the key makes a later response for this item return early in
                        // sendResult, so the item is not counted a second time.
                        if (key != null) {
                            uploadFileMap.remove(key);
                        }
                        completeUpload(false);
                    }
                }
            }).start();
        });

    }

    /**
     * Lists the .skepenc files in the private SKEP folder, newest first, makes sure each has a
     * cached preview JPG, and returns content URIs of those previews; files whose preview cannot
     * be made are skipped.
     */
    private List<String> loadImagesFromSKEP() {
        List<String> uriList = new ArrayList<>();

        File internal = new File(getFilesDir(), "SKEP");
        if (!internal.exists() || !internal.isDirectory()) {
            return uriList;
        }

        // .skepenc 파일만 나열 (최신순 정렬)
        File[] encFiles = internal.listFiles((dir, name) -> name != null && name.endsWith(".skepenc"));
        if (encFiles == null || encFiles.length == 0) {
            return uriList;
        }

        // Descending by modification time, so the newest photos come first in the grid.
        Arrays.sort(encFiles, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        File previewDir = new File(getCacheDir(), "skep_preview");
        if (!previewDir.exists()) {
            previewDir.mkdirs();
        }

        final String authority = getPackageName() + ".provider";

        for (File enc : encFiles) {
            try {
                String encName = enc.getName();
                // Cuts the name at ".skepenc", e.g. "a-17.skepenc" gives "a-17"; when the suffix
                // starts at index 0 the whole name is kept.
                String base = encName.substring(0, encName.lastIndexOf(".skepenc") > 0 ? encName.lastIndexOf(".skepenc") : encName.length());

                File preview = new File(new File(getCacheDir(), "skep_preview"), base + ".jpg");

                // 미리보기 없거나, 미리보기보다 enc가 최신이면 재생성
                if (preview.exists() && preview.lastModified() >= enc.lastModified()) {
                    // OK
                } else {
                    // Runs when the preview is missing or older than the encrypted file; a null
                    // result skips this file.
                    File tmp = UtilManager.getInstance(this).decryptEncFileToJpg(enc);
                    if (tmp == null) {
                        continue;
                    }
                }

                // The authority must match a FileProvider covering the cache path; otherwise
                // getUriForFile throws and the catch skips this file.
                Uri uri = FileProvider.getUriForFile(this, authority, preview);
                uriList.add(uri.toString());
            } catch (Throwable t) {
                Log.e("loadImagesFromSKEP", "fail: " + enc.getName() + " / " + t.getMessage());
            }
        }
        return uriList;
    }

    /**
     * Records one finished item under the activity lock and updates the progress text. When the
     * last item reports, it closes the batch, reloads the grid from disk and shows a
     * success/failure summary.
     */
    private synchronized void completeUpload(boolean success) {
        // Calls that arrive after the batch has closed are ignored and cannot change the counts.
        if (!uploadBatchInProgress) {
            return;
        }

        if (success) {
            uploadSuccess++;
        } else {
            uploadFail++;
        }

        // Guards against going below zero, so the close-out step runs at most once.
        if (uploadCount > 0) {
            uploadCount--;
        }

        // Captured as a local because the lambda runs later on the UI thread, when the counters
        // may have moved on.
        int completed = uploadSuccess + uploadFail;

        // 진행 상황 업데이트
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage("이미지 업로드 중 입니다... (" + completed + "/" + uploadTotal + ")");
            }
        });

        // Example: three items, one missing file, then two successful responses give 1/3, 2/3,
        // 3/3; uploadCount reaches zero on the third call and the batch closes.
        if (uploadCount == 0) {
            uploadBatchInProgress = false;
            // Clears any leftover entries so late responses for them return early in sendResult.
            uploadFileMap.clear();

            runOnUiThread(() -> {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }

                // Refills the same list object the adapter was given, so uploaded files whose
                // .skepenc was deleted drop out of the grid.
                if (images != null && adapter != null) {
                    images.clear();
                    images.addAll(loadImagesFromSKEP());
                    adapter.notifyDataSetChanged();
                }

                messageDialog = new MessageDialog(
                        this,
                        MessageDialog.BUTTON_ONE,
                        "업로드 완료",
                        "이미지가 서버에 업로드되어 갤러리에 저장됩니다.\n성공: " + uploadSuccess + "개, 실패: " + uploadFail + "개",
                        "확인"
                );


                messageDialog.setSingleListener(v1 -> messageDialog.dismiss());
                messageDialog.show();
            });
        }
    }


    /**
     * Only the dialogs are dismissed; a running batch continues, and completeUpload still shows
     * its summary later.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    /**
     * Handles upload responses only. On success it saves the temporary JPG to the external
     * gallery, deletes the original .skepenc and the temporary file, then records the result in
     * completeUpload.
     */
    @Override
    public void sendResult(String type, int result, Object... args) {

        // 업로드 응답만 처리
        if (type == null || !type.startsWith("UPLOAD_IMG_")) return;

        // ✅ 업로드 배치가 아니면 무시
        if (!uploadBatchInProgress) return;

        // Removing the entry makes each key count at most once; null means an unknown key, one
        // already handled, or one dropped after a failure.
        File temp = uploadFileMap.remove(type);
        if (temp == null) return;

        // Any result other than SUCCESS counts as a failure, and the encrypted original is left in
        // place.
        boolean success = (result == SUCCESS);

        if (success) {
            try {
                // Saves before deleting, so a failed save is logged but the cleanup below still
                // runs.
                UtilManager.getInstance(this).saveJpgToExternalGallery(temp.getPath());
            } catch (Exception e) {
                Log.e("saveGallery", "갤러리 저장 실패: " + e.getMessage(), e);
            }

            try {
                String tmpName = temp.getName();
                // The .skepenc name is derived from the temporary JPG's own name, so the original
                // is found only when both share a base name.
                String base = GalleryAdapter.stripExtSafe(tmpName);
                File encFile = new File(new File(getFilesDir(), "SKEP"), base + ".skepenc");
                if (encFile.exists() && !encFile.delete()) Log.w("upload", "원본 enc 삭제 실패: " + encFile.getAbsolutePath());
                if (temp.exists() && !temp.delete()) Log.w("upload", "프리뷰 jpg 삭제 실패: " + temp.getAbsolutePath());
            } catch (Throwable t) {
                Log.e("upload", "정리 단계 오류: " + t.getMessage(), t);
            }
        }

        // Reached for both outcomes, so every handled response moves the batch count down by one.
        completeUpload(success);
    }
}
