// Stands in for the MyScript ink engine (com.myscript.iink.ContentBlock): a part's root block, the only
// block the stand-in has.
package com.myscript.iink;

public final class ContentBlock {
    final String id;

    ContentBlock(String id) {
        this.id = id;
    }
}
