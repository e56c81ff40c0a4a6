// Stands in for the MyScript ink engine (com.myscript.iink.IEditorListener2). The stand-in Editor calls
// activeBlockChanged when the first stroke goes into a part and contentChanged after every stroke.
package com.myscript.iink;

public interface IEditorListener2 {
    void contentChanged(Editor editor, String[] blockIds);

    void selectionChanged(Editor editor, String[] blockIds);

    void activeBlockChanged(Editor editor, String blockId);

    void onError(Editor editor, String blockId, String message);

    void partChanging(Editor editor, ContentPart oldPart, ContentPart newPart);

    void partChanged(Editor editor);
}
