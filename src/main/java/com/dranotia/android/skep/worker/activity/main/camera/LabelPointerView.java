/*
 * Draws a text label with a pointer (a short accent-coloured line ending in a round dot) placed
 * above, below, left or right of the text, as the direction says. onMeasure wraps the text into a
 * centred StaticLayout no wider than the space offered. It then adds room for the pointer along
 * the chosen axis. onDraw reuses that layout and places text, line and dot so they fill exactly
 * the extra space that was measured. Changing the text or the direction requests a new measure
 * because both change the view's size.
 */
package com.dranotia.android.skep.worker.activity.main.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

public class LabelPointerView extends View {

    private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built in onMeasure and only read in onDraw, so drawing relies on a measure pass having run
     * after the last text or direction change.
     */
    private StaticLayout layout;
    private CharSequence text = "";
    private int accentColor = 0xFFFF8A00; // 주황(테두리와 통일)
    private int textColor = Color.WHITE;
    private GuideOverlay.Direction dir = GuideOverlay.Direction.DOWN;

    // 치수(dp)
    private int padH, padTop, padBottom, lineLen, dotR, lineW;

    public LabelPointerView(Context c) {super(c); init();}
    public LabelPointerView(Context c, @Nullable AttributeSet a) {super(c,a); init();}
    public LabelPointerView(Context c, @Nullable AttributeSet a, int s) {super(c,a,s); init();}

    private void init() {
        tp.setColor(textColor);
        tp.setTextSize(sp(14)); // 필요 시 14~16sp 권장
        tp.setShadowLayer(2f, 0, 1f, 0x66000000); // 가독성↑

        // FILL makes drawCircle paint a solid dot; drawLine strokes with the stroke width whatever
        // the style, and the ROUND cap rounds the line's ends.
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Converted once at construction from the display density; at density 2 these are 16, 8,
        // 20, 32, 6 and 4 px.
        padH = dp(8); padTop = dp(4); padBottom = dp(10);
        lineLen = dp(16); dotR = dp(3); lineW = dp(2);

        // Ensures onDraw is called for this View.
        setWillNotDraw(false);
    }

    public void setText(CharSequence t) {
        // Null or empty input becomes "" so text.length() in onMeasure is always defined.
        text = TextUtils.isEmpty(t)? "" : t;
        // Rewrapping can change both width and height, so a fresh measure is needed, not just a
        // redraw.
        requestLayout(); invalidate();
    }
    /**
     * Colour does not affect size, so only a redraw is requested.
     */
    public void setAccentColor(int color) { accentColor = color; invalidate(); }
    /**
     * Direction moves the pointer's space between width and height, hence the re-measure.
     */
    public void setDirection(GuideOverlay.Direction d) { dir = d; requestLayout(); invalidate(); }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        // 텍스트 줄바꿈(여백 포함)
        float desired = Layout.getDesiredWidth(text, tp);
        // The width left after padding caps the wrap width; when it is zero or less, as with an
        // unspecified spec of size 0, the text's full single-line width is used instead. Example:
        // desired 120 px and available 100 px give a 100 px layout, and the text wraps onto more
        // lines.
        int layoutW = (int) Math.ceil(Math.min(desired, w > 0 ? w : desired));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, layoutW)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false).build();
        }

        int contentW = layout.getWidth() + padH * 2;
        int contentH = padTop + layout.getHeight() + padBottom;

        // 방향에 따른 선 길이 포함
        if (dir == GuideOverlay.Direction.UP || dir == GuideOverlay.Direction.DOWN) {
            // Example at density 2, direction DOWN, 40 px-high layout: 8 + 40 + 20 = 68, plus 32 +
            // 12 gives 112 px of content height.
            contentH += (lineLen + dotR * 2);
        } else {
            contentW += (lineLen + dotR * 2);
        }

        int totalW = contentW + getPaddingLeft() + getPaddingRight();
        int totalH = contentH + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the computed size unless the parent spec is EXACTLY (its size wins) or
        // AT_MOST with a smaller limit (clamped to it).
        setMeasuredDimension(resolveSize(totalW, wSpec), resolveSize(totalH, hSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 선
        linePaint.setColor(accentColor);
        linePaint.setStrokeWidth(lineW);

        int sx, sy;
        int base = getPaddingLeft(), top = getPaddingTop();

        switch (dir) {
            case DOWN: {
                // Text is centred on the whole view width. The line starts padBottom below the
                // text, and the dot's centre sits dotR past the line end. Its far edge therefore
                // lands lineLen + 2·dotR below, the space onMeasure added.
                sx = (getWidth() - layout.getWidth())/2 + 0;
                sy = top + padTop;
                canvas.save(); canvas.translate(sx, sy); layout.draw(canvas); canvas.restore();

                int lx = getWidth()/2, ly = sy + layout.getHeight() + padBottom;
                canvas.drawLine(lx, ly, lx, ly + lineLen, linePaint);
                canvas.drawCircle(lx, ly + lineLen + dotR, dotR, linePaint);
                break;
            }
            case UP: {
                // ly is the line's top; the dot fills the 2·dotR above it, then come the line, a
                // padBottom gap and the text, matching the measured height.
                int lx = getWidth()/2, ly = top + padTop + dotR * 2;
                canvas.drawLine(lx, ly, lx, ly + lineLen, linePaint);
                canvas.drawCircle(lx, ly - dotR, dotR, linePaint);

                sx = (getWidth() - layout.getWidth())/2 + 0;
                sy = ly + lineLen + padBottom;
                canvas.save(); canvas.translate(sx, sy); layout.draw(canvas); canvas.restore();
                break;
            }
            case LEFT: {
                // 선(좌측)
                int lx = base + padH;
                // The gap between the line's end and the text here uses padBottom.
                int ly = getHeight()/2;
                canvas.drawLine(lx, ly, lx + lineLen, ly, linePaint);
                canvas.drawCircle(lx - dotR, ly, dotR, linePaint);

                // 텍스트(선 우측)
                sx = lx + lineLen + padBottom;
                sy = (getHeight() - layout.getHeight())/2 + 0;
                canvas.save(); canvas.translate(sx, sy); layout.draw(canvas); canvas.restore();
                break;
            }

            case RIGHT: {
                // 텍스트(좌측) - 그리기 시작 위치는 왼쪽
                sx = base + padH;
                sy = (getHeight() - layout.getHeight())/2 + 0;
                canvas.save(); canvas.translate(sx, sy); layout.draw(canvas); canvas.restore();

                // 선(우측)
                int lx = sx + layout.getWidth() + padH + lineLen;
                int ly = getHeight()/2;
                canvas.drawLine(lx - lineLen, ly, lx, ly, linePaint);
                canvas.drawCircle(lx + dotR, ly, dotR, linePaint);
                break;
            }
        }
    }

    // 유틸
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    /**
     * sp also follows the user's font-size setting, not only density; dp above truncates to int,
     * so 3 dp at density 1.5 becomes 4 px.
     */
    private float sp(int v) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics()); }
}
