// Stands in for the MyScript ink engine's UI reference implementation
// (com.myscript.iink.uireferenceimplementation.Canvas): the ICanvas drawing onto an android.graphics.Canvas.
package com.myscript.iink.uireferenceimplementation;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.myscript.iink.ICanvas;
import com.myscript.iink.IRenderTarget;

import java.util.Map;

public class Canvas implements ICanvas {
    private final android.graphics.Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The stand-in draws no text and no images, so the typefaces, image loader and target go unused. */
    public Canvas(android.graphics.Canvas canvas, Map<String, Typeface> typefaceMap, Object imageLoader, IRenderTarget target) {
        this.canvas = canvas;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void drawStroke(Path path, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }
}
