/*
 * Draws a full-screen dim scrim over the activity content, shows a LabelPointerView next to each
 * anchor view, and can show a centered CenterInfoView card. Callers add Items, optionally set
 * center info, and then call show(). show() builds one label per Item and registers a
 * global-layout listener so repositionAll recomputes label positions after each layout pass. items
 * and lpViews are parallel lists matched by index. hide() removes the listener, the child views
 * and the items, so items must be added again before the next show().
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 요소 주변에 라벨 + 포인터가 붙고,
 * 가운데 카드(CenterInfoView)로 메시지를 표시하는 오버레이.
 * GlobalLayout으로 타겟 좌표가 바뀌어도 자동으로 재배치됨.
 */
public class GuideOverlay extends FrameLayout {

    /**
     * In repositionAll, UP places the label below the anchor, DOWN above it, LEFT to its right and
     * RIGHT to its left.
     */
    public enum Direction { UP, DOWN, LEFT, RIGHT } // ▲▼◀▶

    /** 한 개의 안내 항목 (타겟 + 라벨 + 방향) */
    public static class Item {
        public final View anchor;        // 가이드할 대상 View
        public final CharSequence text;  // 라벨 문구
        public final Direction dir;      // 포인터 방향(대략)
        public final int marginDp;       // 라벨과 타겟 간 간격
        boolean labelMode = false;

        /**
         * Passed to the label view in buildAndPlace.
         */
        int accentColor = 0xFFFF8A00;    // 버튼/경계선 색 (기본 주황)

        public Item(View anchor, CharSequence text, Direction dir, int marginDp) {
            this.anchor = anchor;
            this.text = text;
            this.dir = dir;
            this.marginDp = marginDp;
        }
        /**
         * Uses a default gap of 8dp, which repositionAll converts to pixels.
         */
        public Item(View anchor, CharSequence text, Direction dir) { this(anchor, text, dir, 8); }

        // 빌더 스타일 세터
        public Item label() { labelMode = true; return this; }
        public Item accent(int color) { accentColor = color; return this; }
    }

    private final List<Item> items = new ArrayList<>();
    /**
     * Rebuilt by buildAndPlace in the same order as items, so index i of each list refers to the
     * same guide.
     */
    private final List<LabelPointerView> lpViews = new ArrayList<>();

    private CenterInfoView centerView;

    private final int scrimColor = 0x66000000; // 살짝 어두운 배경
    private boolean dismissOnTouch = true;

    private boolean showCenter = false;
    private CharSequence centerTitle = "보안 촬영 안내";
    private List<String> centerSteps = Arrays.asList(
            "1. 사진 촬영", "2. 임시 갤러리로 이동", "3. 필요한 사진 선택", "4. 서버에 업로드"
    );
    private CharSequence centerButton = "촬영 시작";
    private CenterInfoView.OnPrimaryClick centerClick;

    /**
     * Held in a field so the same instance can be removed in show() and hide().
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            this::repositionAll;

    // region ------ static attach helpers ------
    public static GuideOverlay attach(@NonNull Activity activity) {
        // Fills android.R.id.content. init() leaves the overlay GONE, so nothing appears until
        // show().
        ViewGroup root = activity.findViewById(android.R.id.content);
        GuideOverlay overlay = new GuideOverlay(activity);
        root.addView(overlay, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return overlay;
    }
    // endregion

    public GuideOverlay(@NonNull Context context) { super(context); init(); }
    public GuideOverlay(@NonNull Context context, @Nullable AttributeSet attrs) { super(context, attrs); init(); }
    public GuideOverlay(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr); init();
    }

    private void init() {
        // Being clickable makes the scrim take touches, so views underneath do not receive them.
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(scrimColor);
        setVisibility(View.GONE);
        setOnClickListener(v -> { if (dismissOnTouch) hide(); });
    }

    public GuideOverlay add(@NonNull Item item) {
        items.add(item);
        return this;
    }

    public void setDismissOnTouch(boolean dismiss) { this.dismissOnTouch = dismiss; }

    public GuideOverlay setCenterInfo(CharSequence title,
                                      List<String> steps,
                                      CharSequence buttonText,
                                      CenterInfoView.OnPrimaryClick onClick) {
        if (title != null) centerTitle = title;
        // Null title, steps or button text keep the previous values, but onClick is always
        // replaced, even with null.
        if (steps != null) centerSteps = steps;
        if (buttonText != null) centerButton = buttonText;
        centerClick = onClick;
        return this;
    }

    public GuideOverlay showCenter(boolean show) {
        showCenter = show;
        // Rebuilds immediately only while visible; otherwise the change takes effect at the next
        // show().
        if (getVisibility() == View.VISIBLE) buildAndPlace();
        return this;
    }

    /** 표시 */
    public void show() {
        removeAllViews();
        lpViews.clear();
        setVisibility(View.VISIBLE);
        buildAndPlace();

        // 자동 재배치 리스너 등록
        try { getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener); } catch (Throwable ignored) {}
        // The listener is removed just before it is added, so calling show() twice registers it
        // only once.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /** 숨김 */
    public void hide() {
        setVisibility(View.GONE);
        try { getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener); } catch (Throwable ignored) {}
        removeAllViews();
        lpViews.clear();
        // Clearing items means the guide list is not reused by a later show().
        items.clear();
    }

    private void buildAndPlace() {
        // Recreates every child view from the current state.
        removeAllViews(); lpViews.clear();

        for (Item it : items) {
            LabelPointerView lp = new LabelPointerView(getContext());
            lp.setText(it.text);
            lp.setAccentColor(it.accentColor);
            lp.setDirection(it.dir);
            addView(lp, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            lpViews.add(lp);
        }

        if (showCenter) {
            centerView = new CenterInfoView(getContext());
            centerView.setTitle(centerTitle);
            centerView.setSteps(centerSteps);
            centerView.setButtonText(centerButton);
            // Runs the caller's callback, then drops the card and rebuilds so only the labels
            // remain.
            centerView.setOnPrimaryClick(() -> {
                if (centerClick != null) centerClick.onClick();
                showCenter = false;
                buildAndPlace();
            });

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            lp.leftMargin = dp(24); lp.rightMargin = dp(24);
            addView(centerView, lp);
        }

        // 처음 배치 즉시
        post(this::repositionAll);
    }

    /** 현재 타겟 좌표로 각 라벨 뷰를 재배치 */
    private void repositionAll() {
        if (items.isEmpty() || lpViews.isEmpty()) return;
        // A count mismatch triggers a full rebuild instead of placing labels.
        if (lpViews.size() != items.size()) { buildAndPlace(); return; }

        // Overlay 자신의 화면 좌표
        int[] overlayLoc = new int[2];
        // Anchor rects are in screen coordinates, so the overlay's own screen position is
        // subtracted to get child coordinates.
        getLocationOnScreen(overlayLoc);

        final int n = Math.min(items.size(), lpViews.size());
        for (int i = 0; i < n; i++) {
            Item it = items.get(i);
            LabelPointerView lp = lpViews.get(i);

            // 방어: anchor가 사라졌다면 건너뜀
            if (it.anchor.getWindowToken() == null || !it.anchor.isShown()) continue;

            // 타겟의 화면상 위치
            Rect r = new Rect();
            // Skips anchors that are detached, hidden or fully clipped; their labels keep their
            // last margins.
            if (!it.anchor.getGlobalVisibleRect(r)) continue;

            // Overlay 기준 좌표로 변환 (FrameLayout에 addView 동일한 좌표계)
            int outCx = (r.left + r.right) / 2 - overlayLoc[0];
            // Anchor center relative to the overlay.
            int outCy = (r.top + r.bottom) / 2 - overlayLoc[1];

            int dp = dp(it.marginDp);
            int cx = 0, cy = 0;

            // 라벨 측정
            lp.measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST)
            );
            // The label is measured with at most the overlay's size, so its size is known before
            // it is placed.
            int lw = lp.getMeasuredWidth();
            int lh = lp.getMeasuredHeight();

            // For example, with UP, an anchor whose bottom is at 200, overlayLoc[1] = 0 and a 22px
            // gap, cy = 222, which puts the label just below the anchor.
            switch (it.dir) {
                case UP:    cx = outCx - lw/2; cy = r.bottom - overlayLoc[1] + dp; break;
                case DOWN:  cx = outCx - lw/2; cy = r.top - overlayLoc[1] - lh - dp; break;
                case LEFT:  cx = r.right - overlayLoc[0] + dp; cy = outCy - lh/2; break;
                case RIGHT: cx = r.left - overlayLoc[0] - lw - dp; cy = outCy - lh/2; break;
            }

            // 보정(화면 밖으로 나가지 않도록 아주 살짝 클램프)
            cx = Math.max(dp(8), Math.min(cx, getWidth() - lw - dp(8)));
            // Keeps an 8dp inset on each edge. If the label is larger than the overlay, max wins
            // and the label sits at 8dp.
            cy = Math.max(dp(8), Math.min(cy, getHeight() - lh - dp(8)));

            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) lp.getLayoutParams();
            // With TOP|START gravity, the margins act as the label's x and y offsets inside the
            // overlay.
            fl.leftMargin = cx; fl.topMargin = cy; fl.gravity = Gravity.TOP | Gravity.START;
            lp.setLayoutParams(fl);
        }
    }

    // region ------ utils ------
    private int dp(int v) {
        // The cast truncates the result, so 8dp at density 2.75 (22.0) gives 22px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
    // endregion
}
