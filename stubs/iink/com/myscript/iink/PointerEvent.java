// Stands in for the MyScript ink engine (com.myscript.iink.PointerEvent): one pen event for Editor.pointerEvents.
package com.myscript.iink;

public class PointerEvent {
    public PointerEventType eventType;
    public float x, y, f;
    public long t = -1;
    public PointerType pointerType = PointerType.PEN;
    public int pointerId = -1;

    public PointerEvent() {
    }

    public PointerEvent(PointerEventType eventType, float x, float y, long t, float f, PointerType pointerType, int pointerId) {
        this.eventType = eventType;
        this.x = x;
        this.y = y;
        this.t = t;
        this.f = f;
        this.pointerType = pointerType;
        this.pointerId = pointerId;
    }
}
