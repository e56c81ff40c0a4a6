// Stands in for the MyScript ink engine (com.myscript.iink.PointerType): the values its callers use.
package com.myscript.iink;

public enum PointerType { PEN }
