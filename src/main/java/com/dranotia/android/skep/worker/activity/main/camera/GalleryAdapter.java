/*
 * Shows a grid of image thumbnails from path strings, which may be content URIs or file paths, and
 * keeps a multi-selection keyed by adapter position. In normal mode, tapping a thumbnail maps the
 * item to a matching .skepenc file in the app's files/SKEP folder and opens ImageActivity with
 * that path. In selection mode, a tap toggles the position in a SparseBooleanArray, rebinds that
 * row and tells the single listener. Changing the mode, selectAll and clearSelection rebind every
 * row and then call the listener. Selection entries are positions, so getSelectedItems reads items
 * at those indices.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.util.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    /**
     * When true, taps toggle selection and check icons are shown. Turning it off through
     * setSelectionMode clears the selection.
     */
    private boolean selectionMode = false;
    /**
     * Holds only selected positions, mapped to true. Deselected positions are deleted rather than
     * stored as false, so size() equals the number of selected items.
     */
    private final SparseBooleanArray selected = new SparseBooleanArray();

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * image_check and overlay_selected are null-checked in onBindViewHolder, so an item layout
         * without them still binds.
         */
        ImageView image_view, image_check;
        View overlay_selected;
        ViewHolder(View v) {
            super(v);
            image_view = v.findViewById(R.id.image_view);
            image_check = v.findViewById(R.id.image_check);
            overlay_selected = v.findViewById(R.id.overlay_selected);
        }
    }

    /**
     * The constructor stores the caller's list reference as-is, so later changes to that list show
     * up here after a notify call.
     */
    private final List<String> items;

    public GalleryAdapter(List<String> items) {
        this.items = items;
        setHasStableIds(false);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gallery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads the holder's current binding position instead of the position parameter, and skips
        // binding when the holder is detached (NO_POSITION).
        final int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        final String path = items.get(pos);
        final Object model = (path != null && path.startsWith("content://"))
                ? Uri.parse(path) : new File(path);

        Glide.with(holder.image_view)
                .load(model).centerCrop().into(holder.image_view);

        // A position missing from the array reads as false, meaning not selected.
        final boolean isSelected = selected.get(pos, false);
        if (holder.image_check != null) {
            holder.image_check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.image_check.setImageResource(
                    isSelected ? R.drawable.icon_check_circle_green : R.drawable.icon_check_circle_gray
            );
        }
        if (holder.overlay_selected != null) {
            holder.overlay_selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        // The listener is replaced on every bind and captures the pos and path of that bind.
        holder.image_view.setOnClickListener(v -> {
            Context ctx = v.getContext();

            if (selectionMode) {
                toggleSelected(pos);
                // Rebinds only this row so its check icon and overlay update.
                notifyItemChanged(pos);
                if (selectionChangedListener != null) selectionChangedListener.onSelectionChanged();
                return;
            }

            // A null result means no .skepenc file matched; the user gets a short toast and
            // nothing opens.
            String encPath = resolveEncPathForItem(ctx, path);
            if (encPath == null) {
                Toast.makeText(ctx, "원본(.skepenc) 경로를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Navigation happens only when the view's context is a BaseActivity; otherwise the tap
            // does nothing.
            if (ctx instanceof BaseActivity) {
                Bundle b = new Bundle();
                b.putString("image_path", encPath);
                ((BaseActivity) ctx).moveActivity(ImageActivity.class, b);
            }
        });
    }

    /**
     * Tries each case in turn and returns the absolute path of the first .skepenc file that
     * exists, or null. Any Throwable is logged and also gives null. For example,
     * "/x/cache/skep_preview/IMG_1.jpg" resolves to files/SKEP/IMG_1.skepenc if that file exists.
     */
    private static String resolveEncPathForItem(Context ctx, String path) {
        try {
            if (path == null || path.trim().isEmpty()) return null;

            // Every case except a direct .skepenc path looks inside files/SKEP.
            final File skepDir = new File(ctx.getFilesDir(), "SKEP");

            // 1) 바로 .skepenc 파일 경로였던 경우
            if (path.endsWith(".skepenc")) {
                File enc = new File(path);
                // A direct .skepenc path is accepted wherever it lives, as long as it exists.
                return enc.exists() ? enc.getAbsolutePath() : null;
            }

            // 2) content:// 인 경우 (preview/제너릭)
            if (path.startsWith("content://")) {
                Uri uri = Uri.parse(path);

                // 2-A) preview content 포맷 지원:
                //      content://<auth>/skep_preview/<baseNoExt>.jpg
                String auth = uri.getAuthority();
                String providerAuth = ctx.getPackageName() + ".provider";
                String fileProviderAuth = ctx.getPackageName() + ".fileprovider";

                // Only URIs from this app's own authorities, packageName plus ".provider" or
                // ".fileprovider", get the preview-path mapping.
                boolean isOurProvider =
                        providerAuth.equals(auth) || fileProviderAuth.equals(auth);

                if (isOurProvider) {
                    List<String> segs = uri.getPathSegments();
                    // ex) [skep_preview, <base>.jpg]
                    if (segs != null && segs.size() >= 2 && "skep_preview".equals(segs.get(0))) {
                        // For example, segments [skep_preview, IMG_1.jpg] give IMG_1, which is
                        // looked up as SKEP/IMG_1.skepenc.
                        String fileName = segs.get(segs.size() - 1); // <base>.jpg
                        String baseNoExt = stripExtSafe(fileName);   // <base>
                        File enc = new File(skepDir, baseNoExt + ".skepenc");
                        if (enc.exists()) return enc.getAbsolutePath();
                    }
                }

                // 2-B) 그 외 일반 content://에서 DISPLAY_NAME 조회
                String displayName = getDisplayName(ctx, uri);
                if (displayName != null) {
                    String baseNoExt = stripExtSafe(displayName);
                    File enc = new File(skepDir, baseNoExt + ".skepenc");
                    if (enc.exists()) return enc.getAbsolutePath();
                }

                // 2-C) 마지막 세그먼트 대비
                String last = uri.getLastPathSegment(); // ex) <base>.jpg
                if (last != null) {
                    String baseNoExt = stripExtSafe(last);
                    File enc = new File(skepDir, baseNoExt + ".skepenc");
                    if (enc.exists()) return enc.getAbsolutePath();
                }

                Log.w("resolveEncPath", "content URI에서 .skepenc 매칭 실패: " + uri);
                return null;
            }

            // 3) 일반 파일 경로인 경우: 파일명 → .skepenc 매칭
            // preview/cache 경로가 입력된 경우: 그 자체는 enc가 아님
            if (path.contains("/cache/skep_preview/") && path.toLowerCase().endsWith(".jpg")) {
                // 파일명(확장자 제거) 매핑으로만 시도
                String baseNoExt = stripExtSafe(new File(path).getName());
                // Cache preview JPEGs are never returned themselves; only their base name is
                // mapped into SKEP.
                File enc = new File(skepDir, baseNoExt + ".skepenc");
                return enc.exists() ? enc.getAbsolutePath() : null;
            }

            // Any other path uses the same mapping, for example "/sdcard/a.b.png" becomes "a.b"
            // and then SKEP/a.b.skepenc.
            String baseNoExt = stripExtSafe(new File(path).getName());
            File enc = new File(skepDir, baseNoExt + ".skepenc");
            return enc.exists() ? enc.getAbsolutePath() : null;

        } catch (Throwable t) {
            Log.e("resolveEncPath", "err: " + t.getMessage(), t);
            return null;
        }
    }

    /**
     * Cuts the name at its last dot. "a.b.jpg" becomes "a.b", while ".hidden" (dot at index 0) and
     * names with no dot are returned unchanged. A null name gives null.
     */
    public static String stripExtSafe(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Returns null when the query returns no cursor, no rows or no DISPLAY_NAME column, or when it
     * throws. The cursor is closed in finally on every path.
     */
    private static String getDisplayName(Context ctx, Uri uri) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri,
                    new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return c.getString(idx);
            }
        } catch (Throwable ignore) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return items != null ? items.size() : 0;
    }

    // ===== 선택 상태 & 콜백 =====
    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    private OnSelectionChangedListener selectionChangedListener;

    /**
     * Does nothing when the mode is unchanged. Otherwise it rebinds every row so check icons
     * appear or disappear, and notifies the listener.
     */
    public void setSelectionMode(boolean enable) {
        if (this.selectionMode == enable) return;

        this.selectionMode = enable;

        if (!enable) selected.clear();
        notifyDataSetChanged();

        if (selectionChangedListener != null) selectionChangedListener.onSelectionChanged();
    }

    public boolean isSelectionMode() { return selectionMode; }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
        if (selectionChangedListener != null) selectionChangedListener.onSelectionChanged();
    }

    public int getSelectedCount() { return selected.size(); }

    /**
     * SparseBooleanArray keeps its keys sorted, so items come back in ascending position order.
     */
    public List<String> getSelectedItems() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            int pos = selected.keyAt(i);
            out.add(items.get(pos));
        }
        return out;
    }

    /**
     * Adds the position if it is absent and deletes it if present, which keeps the array free of
     * false entries.
     */
    private void toggleSelected(int pos) {
        if (!selected.get(pos, false)) selected.put(pos, true);
        else selected.delete(pos);
    }

    /**
     * Marks every index from 0 to size-1, replacing any earlier selection.
     */
    public void selectAll() {
        if (items == null) return;
        selected.clear();
        for (int i = 0; i < items.size(); i++) selected.put(i, true);
        notifyDataSetChanged();
        if (selectionChangedListener != null) selectionChangedListener.onSelectionChanged();
    }

    public boolean isAllSelected() {
        // Compares counts only. An empty or null list is never reported as all selected.
        return items != null && items.size() > 0 && selected.size() == items.size();
    }

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }
}
