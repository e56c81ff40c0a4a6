// Stands in for the MyScript ink engine (com.myscript.iink.ICanvas): what a Renderer draws its strokes on.
package com.myscript.iink;

import android.graphics.Path;

public interface ICanvas {
    /** Strokes the path (view pixels) with round ends, in an ARGB colour and a width in pixels. */
    void drawStroke(Path path, int color, float width);
}
