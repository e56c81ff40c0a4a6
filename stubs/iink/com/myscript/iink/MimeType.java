// Stands in for the MyScript ink engine (com.myscript.iink.MimeType): the values its callers use.
package com.myscript.iink;

public enum MimeType { TEXT, JIIX }
