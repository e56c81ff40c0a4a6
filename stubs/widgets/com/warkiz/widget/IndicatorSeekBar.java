// Stand-in for warkiz's IndicatorSeekBar: a seek bar from min to max with evenly spaced ticks and
// a text under each; the thumb stops on ticks only.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;
    private int min = 0, max = 100, progress, tickCount;
    private String[] tickTexts = new String[0];

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setMin(int min) { this.min = min; setProgress(progress); }

    public void setMax(int max) { this.max = max; setProgress(progress); }

    public void setTickCount(int tickCount) { this.tickCount = tickCount; setProgress(progress); }

    public void customTickTexts(String[] texts) { tickTexts = texts; invalidate(); }

    public int getProgress() { return progress; }

    /**
     * This takes and keeps an int, while the library's setProgress, setMin and setMax take float
     * values.
     */
    public void setProgress(int value) {
        float v = Math.max(min, Math.min(max, value));
        if (tickCount > 1 && max > min) {
            float step = (max - min) / (float) (tickCount - 1);
            v = min + Math.round((v - min) / step) * step;
        }
        progress = Math.round(v);
        invalidate();
    }

    private float left() { return getPaddingLeft() + 16 * dp; }

    private float span() { return getWidth() - getPaddingRight() - 16 * dp - left(); }

    private float xOf(float value) { return max > min ? left() + span() * (value - min) / (max - min) : left(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.round(56 * dp) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + 16 * dp;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2 * dp);
        canvas.drawLine(left(), y, left() + span(), y, paint);
        for (int i = 0; i < tickCount; i++) {
            float x = xOf(min + (max - min) * i / (float) Math.max(1, tickCount - 1));
            paint.setColor(Color.GRAY);
            canvas.drawCircle(x, y, 3 * dp, paint);
            if (i < tickTexts.length) canvas.drawText(tickTexts[i], x, y + 28 * dp, paint);
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(xOf(progress), y, 8 * dp, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch jumps the thumb to the nearest tick and notifies nobody, while the library
        // reports every progress change to a seek-change listener.
        if (!isEnabled() || span() <= 0) return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        setProgress(Math.round(min + (event.getX() - left()) / span() * (max - min)));
        return true;
    }
}
