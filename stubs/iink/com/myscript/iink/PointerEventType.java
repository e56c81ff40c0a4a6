// Stands in for the MyScript ink engine (com.myscript.iink.PointerEventType): the values its callers use.
package com.myscript.iink;

public enum PointerEventType { DOWN, MOVE, UP }
