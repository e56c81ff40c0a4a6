// Stands in for the MyScript ink engine (com.myscript.iink.PackageOpenOption): the values its callers use.
package com.myscript.iink;

public enum PackageOpenOption { EXISTING, CREATE_NEW }
