// Stands in for the MyScript ink engine (com.myscript.util.IAutoCloseable): written from its callers.
package com.myscript.util;

public interface IAutoCloseable {
    void close();
}
