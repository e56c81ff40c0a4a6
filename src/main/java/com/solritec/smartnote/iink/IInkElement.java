package com.solritec.smartnote.iink;

import java.util.List;

/**
 * Root of a JIIX export: label holds the recognized text, and words hold their strokes.
 */
public class IInkElement {
    public String label;
    public List<Word> words;

    public static class Word {
        public List<Stroke> strokes;
    }

    public static class Stroke {
        // field names match the JIIX keys read by Gson
        public List<Float> F;
        public List<Long> T;
        public List<Float> X;
        public List<Float> Y;
        public String id;
        public String timestamp;
    }
}
