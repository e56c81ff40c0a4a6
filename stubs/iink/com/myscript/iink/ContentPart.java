// Stands in for the MyScript ink engine (com.myscript.iink.ContentPart): the strokes of one part. Its
// strokes are read and written while holding the part.
package com.myscript.iink;

import java.util.ArrayList;
import java.util.List;

public class ContentPart {
    private final ContentPackage contentPackage;
    final String type;
    final ContentBlock root = new ContentBlock("root");
    final List<Stroke> strokes = new ArrayList<>();
    private boolean closed;

    ContentPart(ContentPackage contentPackage, String type) {
        this.contentPackage = contentPackage;
        this.type = type;
    }

    public ContentPackage getPackage() {
        return contentPackage;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
