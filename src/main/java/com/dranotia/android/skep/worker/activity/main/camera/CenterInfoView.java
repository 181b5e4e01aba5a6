/*
 * Builds a centered overlay card entirely in code: a title, a vertical list of step lines, and a
 * full-width primary button. All three constructors call init, which sets the default texts,
 * colors, rounded backgrounds, and margins. Callers then fill the card with setTitle, setSteps,
 * and setButtonText, and register the button action with setOnPrimaryClick. setColors restyles
 * every part, including step lines that were already added. The color fields stay current, so step
 * lines added later use the latest body color.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CenterInfoView extends FrameLayout {

    public interface OnPrimaryClick { void onClick(); }

    private LinearLayout card;
    private TextView tvTitle;
    private LinearLayout stepsBox;
    private Button btnPrimary;

    /**
     * May be null; the button then does nothing when tapped.
     */
    private OnPrimaryClick clickListener;

    // 기본 색상
    private int cardBg = 0xCC222222;      // 반투명 카드 배경
    private int titleColor = 0xFFFFFFFF;
    private int bodyColor  = 0xFFEFEFEF;
    private int accent     = 0xFFFF8A00;  // 버튼 색

    public CenterInfoView(Context c) { super(c); init(); }
    public CenterInfoView(Context c, AttributeSet a) { super(c, a); init(); }
    public CenterInfoView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    private void init() {
        // Being clickable makes this full-size frame consume touches, so taps outside the card
        // also do not reach the views beneath.
        setClickable(true);
        setFocusable(false);

        // ===== 카드 컨테이너
        card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // Converted from dp to pixels, for example 16dp at density 2.0 gives 32 px.
        int pad = dp(16);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable d = new GradientDrawable();
        d.setColor(cardBg);
        d.setCornerRadius(dp(14));
        card.setBackground(d);

        // ===== 타이틀
        tvTitle = new TextView(getContext());
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setTextColor(titleColor);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setText("보안 촬영 안내");

        // ===== 스텝 박스
        stepsBox = new LinearLayout(getContext());
        stepsBox.setOrientation(LinearLayout.VERTICAL);
        stepsBox.setGravity(Gravity.START);

        // ===== 버튼
        btnPrimary = new Button(getContext());
        btnPrimary.setAllCaps(false);
        btnPrimary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btnPrimary.setTextColor(0xFF000000);
        // Goes through setButtonText so the empty-text fallback applies here as well.
        setButtonText("촬영 시작");
        GradientDrawable bd = new GradientDrawable();
        bd.setColor(accent);
        bd.setCornerRadius(dp(12));
        btnPrimary.setBackground(bd);

        // 배치
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        card.addView(tvTitle, lpTitle);

        LinearLayout.LayoutParams lpSteps = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSteps.topMargin = dp(8);
        card.addView(stepsBox, lpSteps);

        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBtn.topMargin = dp(14);
        card.addView(btnPrimary, lpBtn);

        // 컨테이너 중앙 배치
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fp.gravity = Gravity.CENTER;
        // The card fills the width minus 24dp on each side, wraps its height, and sits at the
        // vertical center.
        fp.leftMargin = fp.rightMargin = dp(24);
        addView(card, fp);

        btnPrimary.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick();
        });
    }

    public void setTitle(CharSequence t) {
        // Null or empty text gives a blank title.
        tvTitle.setText(TextUtils.isEmpty(t) ? "" : t);
    }

    public void setSteps(List<String> items) {
        // Replaces every row. A null or empty list leaves the box empty, and each string becomes
        // one TextView in the current bodyColor.
        stepsBox.removeAllViews();
        if (items == null) return;
        for (String s : items) {
            TextView tv = new TextView(getContext());
            tv.setText(s);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setTextColor(bodyColor);
            tv.setPadding(0, dp(2), 0, dp(2));
            stepsBox.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setButtonText(CharSequence t) {
        // Null or empty text falls back to "확인", so the button never shows a blank label.
        btnPrimary.setText(TextUtils.isEmpty(t) ? "확인" : t);
    }

    public void setOnPrimaryClick(OnPrimaryClick l) { this.clickListener = l; }

    public void setColors(int cardBg, int titleColor, int bodyColor, int accentColor) {
        this.cardBg = cardBg;
        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
        this.accent = accentColor;

        // 갱신
        GradientDrawable cdBg = (GradientDrawable) card.getBackground();
        cdBg.setColor(cardBg);

        tvTitle.setTextColor(titleColor);
        for (int i=0;i<stepsBox.getChildCount();i++){
            // The cast holds because only setSteps adds children, and it adds only TextViews.
            TextView tv = (TextView) stepsBox.getChildAt(i);
            tv.setTextColor(bodyColor);
        }
        GradientDrawable bd = new GradientDrawable();
        bd.setColor(accentColor);
        bd.setCornerRadius(dp(12));
        btnPrimary.setBackground(bd);
    }

    private int dp(int dp) {
        // applyDimension returns a float, and the cast truncates it: 14dp at density 2.625 gives
        // 36.75, which becomes 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
