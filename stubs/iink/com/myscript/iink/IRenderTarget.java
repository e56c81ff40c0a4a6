// Stands in for the MyScript ink engine (com.myscript.iink.IRenderTarget): what a Renderer asks to redraw.
package com.myscript.iink;

import java.util.EnumSet;

public interface IRenderTarget {
    enum LayerType { MODEL, TEMPORARY, CAPTURE }

    void invalidate(Renderer renderer, EnumSet<LayerType> layers);

    void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<LayerType> layers);
}
