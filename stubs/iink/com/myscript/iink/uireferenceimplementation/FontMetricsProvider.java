// Stands in for the MyScript ink engine's UI reference implementation
// (com.myscript.iink.uireferenceimplementation.FontMetricsProvider), which measures text for the engine.
package com.myscript.iink.uireferenceimplementation;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.Map;

public class FontMetricsProvider {
    /** The stand-in lays out no text, so there is nothing to measure. */
    public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaceMap) {
    }
}
