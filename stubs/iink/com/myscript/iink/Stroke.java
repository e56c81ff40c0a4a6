// Stands in for the MyScript ink engine: one stroke of a ContentPart, kept in millimetres with its pen style.
package com.myscript.iink;

import java.util.ArrayList;
import java.util.List;

final class Stroke {
    final int color;
    /** Pen width in millimetres. */
    final float width;
    /** Start time in ms, unique within the part. */
    long stamp;
    /** Points as {x mm, y mm, t ms, f}. */
    final List<double[]> points = new ArrayList<>();

    Stroke(int color, float width) {
        this.color = color;
        this.width = width;
    }
}
