// Stand-in for fanrunqi's WaveProgressView: a round view filled with a wave up to the current
// progress (of 100), with a text drawn in the middle.
package cn.fanrunqi.waveprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveProgressView extends View {
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float waveHeight = 20, waveWidth = 200;
    private int current, max = 100;
    private String text = "";

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.BLUE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setWaveColor(String color) {
        wavePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setWave(float waveHeight, float waveWidth) {
        this.waveHeight = waveHeight;
        this.waveWidth = waveWidth;
        invalidate();
    }

    public void setCurrent(int current, String text) {
        this.current = Math.max(0, Math.min(current, max));
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float level = h - h * current / (float) max, amp = Math.min(waveHeight, h / 8f) / 2;
        canvas.save();
        path.reset();
        path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.clipPath(path);
        path.reset();
        path.moveTo(0, level);
        // The wave is drawn still, in place, while the library's view animates it.
        for (float x = 0; x < w; x += waveWidth / 2)
            path.rQuadTo(waveWidth / 4, ((int) (x / (waveWidth / 2)) % 2 == 0 ? -amp : amp) * 2, waveWidth / 2, 0);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.close();
        if (current > 0) canvas.drawPath(path, wavePaint);
        canvas.restore();
        canvas.drawText(text, w / 2f, h / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
