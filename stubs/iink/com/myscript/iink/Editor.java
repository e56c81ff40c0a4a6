// Stands in for the MyScript ink engine (com.myscript.iink.Editor). Pointer input becomes strokes of the
// part, in millimetres, in the pen style of the theme and setPenStyle; input is handled as it comes, so
// waitForIdle has nothing to wait for. JIIX export gives the strokes; there is no recognition, so the
// labels and the TEXT export are "".
package com.myscript.iink;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.myscript.iink.uireferenceimplementation.FontMetricsProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Editor {
    private static final Pattern RULE = Pattern.compile("\\.([\\w-]+)\\s*\\{([^}]*)\\}");
    private final Renderer renderer;
    private final List<IEditorListener2> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> themeClasses = new HashMap<>();
    private FontMetricsProvider fontMetricsProvider;
    private String penStyleClasses = "", penStyle = "";
    private ContentPart part;
    /** The stroke being written, between pointerDown and pointerUp. */
    Stroke pending;
    private long lastT;

    Editor(Renderer renderer) {
        this.renderer = renderer;
        renderer.editor = this;
    }

    public ContentPart getPart() {
        return part;
    }

    public void setPart(ContentPart part) {
        pending = null;
        this.part = part;
        renderer.invalidate();
    }

    /** Strokes are kept in millimetres and drawn from the view's origin, so the view size changes nothing. */
    public void setViewSize(int width, int height) {
    }

    public FontMetricsProvider getFontMetricsProvider() {
        return fontMetricsProvider;
    }

    public void setFontMetricsProvider(FontMetricsProvider fontMetricsProvider) {
        this.fontMetricsProvider = fontMetricsProvider;
    }

    /** Keeps the declarations of each ".class { ... }" rule. */
    public void setTheme(String css) {
        themeClasses.clear();
        Matcher m = RULE.matcher(css);
        while (m.find()) themeClasses.put(m.group(1), m.group(2));
    }

    public String getPenStyleClasses() {
        return penStyleClasses;
    }

    public void setPenStyleClasses(String penStyleClasses) {
        this.penStyleClasses = penStyleClasses;
    }

    public void setPenStyle(String penStyle) {
        this.penStyle = penStyle;
    }

    public void addListener(IEditorListener2 listener) {
        listeners.add(listener);
    }

    public void removeListener(IEditorListener2 listener) {
        listeners.remove(listener);
    }

    /** A trace still pending is ended where it stands. */
    public void pointerDown(float x, float y, long t, float f, PointerType pointerType, int pointerId) {
        ContentPart p = requirePart();
        boolean done, first;
        synchronized (p) {
            done = commit(p);
            first = done && p.strokes.size() == 1;
            pending = new Stroke(Color.parseColor(style("color", "#000000")), Float.parseFloat(style("-myscript-pen-width", "0.5")));
            add(x, y, t, f);
        }
        changed(p, done, first);
    }

    public void pointerMove(float x, float y, long t, float f, PointerType pointerType, int pointerId) {
        ContentPart p = requirePart();
        synchronized (p) {
            requirePending();
            add(x, y, t, f);
        }
        renderer.invalidate();
    }

    public void pointerUp(float x, float y, long t, float f, PointerType pointerType, int pointerId) {
        ContentPart p = requirePart();
        boolean first;
        synchronized (p) {
            requirePending();
            add(x, y, t, f);
            first = commit(p) && p.strokes.size() == 1;
        }
        changed(p, true, first);
    }

    public void pointerEvents(PointerEvent[] events, boolean processGestures) {
        for (PointerEvent e : events) {
            switch (e.eventType) {
                case DOWN: pointerDown(e.x, e.y, e.t, e.f, e.pointerType, e.pointerId); break;
                case MOVE: pointerMove(e.x, e.y, e.t, e.f, e.pointerType, e.pointerId); break;
                case UP: pointerUp(e.x, e.y, e.t, e.f, e.pointerType, e.pointerId); break;
            }
        }
    }

    public void waitForIdle() {
    }

    public ContentBlock getRootBlock() {
        return part == null ? null : part.root;
    }

    /** The part has only its root block, so any block exports the whole part. */
    public String export_(ContentBlock block, MimeType mimeType) throws IOException {
        ContentPart p = requirePart();
        if (mimeType == MimeType.TEXT) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        JsonArray strokes = new JsonArray();
        synchronized (p) {
            for (Stroke s : p.strokes) {
                JsonObject o = new JsonObject();
                o.addProperty("id", "stroke-" + strokes.size());
                o.addProperty("timestamp", format.format(new Date(s.stamp)) + "000");
                JsonArray[] xytf = {new JsonArray(), new JsonArray(), new JsonArray(), new JsonArray()};
                for (double[] pt : s.points) {
                    xytf[0].add((float) pt[0]);
                    xytf[1].add((float) pt[1]);
                    xytf[2].add((long) pt[2]);
                    xytf[3].add((float) pt[3]);
                }
                for (int i = 0; i < 4; i++) o.add("XYTF".substring(i, i + 1), xytf[i]);
                strokes.add(o);
            }
        }
        JsonArray words = new JsonArray();
        if (strokes.size() > 0) {
            JsonObject word = new JsonObject();
            word.addProperty("label", "");
            word.add("strokes", strokes);
            words.add(word);
        }
        JsonObject root = new JsonObject();
        root.addProperty("type", p.type);
        root.addProperty("label", "");
        root.add("words", words);
        return root.toString();
    }

    public void close() {
        part = null;
        pending = null;
    }

    private ContentPart requirePart() {
        ContentPart p = part;
        if (p == null) throw new IllegalStateException("no part");
        return p;
    }

    private void requirePending() {
        if (pending == null) throw new IllegalStateException("no trace pending");
    }

    /** View pixels become millimetres; t = -1 is stamped with the clock, never going back. */
    private void add(float x, float y, long t, float f) {
        float dpmm = renderer.getViewScale() / 25.4f;
        lastT = t >= 0 ? t : Math.max(System.currentTimeMillis(), lastT);
        pending.points.add(new double[]{x / (dpmm * renderer.dpiX), y / (dpmm * renderer.dpiY), lastT, f});
    }

    /** Adds the pending stroke to the part, stamped after the part's last stroke. */
    private boolean commit(ContentPart p) {
        Stroke s = pending;
        if (s == null) return false;
        pending = null;
        long start = (long) s.points.get(0)[2];
        s.stamp = p.strokes.isEmpty() ? start : Math.max(start, p.strokes.get(p.strokes.size() - 1).stamp + 1);
        p.strokes.add(s);
        return true;
    }

    /** The first stroke of a part makes its root block the active one. */
    private void changed(ContentPart p, boolean done, boolean first) {
        renderer.invalidate();
        for (IEditorListener2 l : listeners) {
            if (first) l.activeBlockChanged(this, p.root.id);
            if (done) l.contentChanged(this, new String[]{p.root.id});
        }
    }

    /** A declaration of the pen style, else of its theme classes, else the default. */
    private String style(String key, String value) {
        for (String c : penStyleClasses.trim().split("\\s+")) value = declared(themeClasses.get(c), key, value);
        return declared(penStyle, key, value);
    }

    private static String declared(String declarations, String key, String value) {
        if (declarations == null) return value;
        for (String d : declarations.split(";")) {
            int colon = d.indexOf(':');
            if (colon > 0 && d.substring(0, colon).trim().equals(key)) value = d.substring(colon + 1).trim();
        }
        return value;
    }
}
