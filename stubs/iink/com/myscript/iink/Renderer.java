// Stands in for the MyScript ink engine (com.myscript.iink.Renderer): draws its editor's strokes in their
// pen colour and width, scaled by dpi and viewScale, and tells its render target when the ink changes.
package com.myscript.iink;

import android.graphics.Path;

import java.util.EnumSet;

public class Renderer {
    final float dpiX, dpiY;
    private final IRenderTarget target;
    private float viewScale = 1;
    private boolean closed;
    Editor editor;

    Renderer(float dpiX, float dpiY, IRenderTarget target) {
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.target = target;
    }

    public float getViewScale() {
        return viewScale;
    }

    public void setViewScale(float viewScale) {
        this.viewScale = viewScale;
        invalidate();
    }

    // The area only says what needs redrawing: the whole part is drawn, and the canvas clips it.
    public void drawModel(int x, int y, int width, int height, ICanvas canvas) {
        draw(canvas, false);
    }

    /** The stand-in has no gestures or selections, so it has no temporary items. */
    public void drawTemporaryItems(int x, int y, int width, int height, ICanvas canvas) {
    }

    /** The stroke still being written. */
    public void drawCaptureStrokes(int x, int y, int width, int height, ICanvas canvas) {
        draw(canvas, true);
    }

    public void close() {
        closed = true;
    }

    void invalidate() {
        if (target != null && !closed) target.invalidate(this, EnumSet.allOf(IRenderTarget.LayerType.class));
    }

    private void draw(ICanvas canvas, boolean capture) {
        Editor e = editor;
        ContentPart p = e == null ? null : e.getPart();
        if (closed || p == null) return;
        float sx = viewScale * dpiX / 25.4f, sy = viewScale * dpiY / 25.4f;
        synchronized (p) {
            if (!capture) {
                for (Stroke s : p.strokes) draw(canvas, s, sx, sy);
            } else if (e.pending != null) {
                draw(canvas, e.pending, sx, sy);
            }
        }
    }

    private static void draw(ICanvas canvas, Stroke s, float sx, float sy) {
        Path path = new Path();
        for (int i = 0; i < s.points.size(); i++) {
            double[] p = s.points.get(i);
            if (i == 0) path.moveTo((float) p[0] * sx, (float) p[1] * sy);
            path.lineTo((float) p[0] * sx, (float) p[1] * sy);
        }
        canvas.drawStroke(path, s.color, Math.max(1f, s.width * (sx + sy) / 2));
    }
}
