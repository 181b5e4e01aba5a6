/*
 * Shows encrypted image files as square thumbnails in a RecyclerView. Each row's file is decrypted
 * to a JPG when it binds and is then loaded by file URI. One position at a time may be marked
 * selected and gets an orange border. Tapping a row hands its File to the OnClick callback.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.util.UtilManager;

import java.io.File;
import java.util.List;

public class ThumbAdapter extends RecyclerView.Adapter<ThumbAdapter.ViewHolder> {
    interface OnClick { void onClick(File f); }

    private final List<File> data;
    private final OnClick onClick;
    /**
     * -1 means no row is selected.
     */
    private int selected = -1;

    ThumbAdapter(List<File> data, OnClick onClick) {
        this.data = data; this.onClick = onClick;
    }

    void setSelected(int pos) {
        // Both the old and the new row are rebound, so the old border clears and the new one
        // appears.
        int prev = selected; selected = pos;
        if (prev != -1) notifyItemChanged(prev);
        if (pos != -1) notifyItemChanged(pos);
    }

    @NonNull @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
        View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_thumb_square, p, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
        File f = data.get(pos);

        File out = null;
        try {
            out = UtilManager.getInstance(h.img.getContext()).decryptEncFileToJpg(f);
            h.img.setImageURI(Uri.fromFile(out));
        } catch (Throwable t) {
            h.img.setImageDrawable(null);
        }

        // 2 dp in pixels, truncated: density 2.75 gives 5 px.
        int strokePx = (int) (h.img.getResources().getDisplayMetrics().density * 2f);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x00000000); // 투명 배경
        // Unselected rows still get a new background with a transparent stroke, which clears a
        // border left from recycling.
        bg.setStroke(strokePx, pos == selected ? 0xFFFF8A00 : 0x00000000);
        h.img.setBackground(bg);

        // Resets alpha, tint and blur so each bind starts from a plain image, whatever state the
        // recycled view carried.
        h.img.setAlpha(1f);
        h.img.setColorFilter(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            h.img.setRenderEffect(null);
        }

        // The listener captures the File from this bind, not the position.
        h.itemView.setOnClickListener(v -> {
            if (onClick != null) onClick.onClick(f);
        });
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).getAbsolutePath().hashCode();
    }

    @Override public int getItemCount() { return data.size(); }

    @Override public int getItemViewType(int position) { return 0; }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        ViewHolder(@NonNull View v) { super(v); img = v.findViewById(R.id.image_thumb); }
    }
}
