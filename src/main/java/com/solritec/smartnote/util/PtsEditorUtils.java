/*
 * Turns strokes read from iink packages into a new .pts package with a thumbnail and a Paper
 * record holding the recognized text. margePts exports each file to JIIX through getJiix and
 * flattens the strokes with parseScriptData. writeFile orders the strokes by timestamp and hands
 * them to writePointerToPts, which replays them as pen events on a fresh editor with a text part.
 * getJiix builds its editor through getInitEditor and closes the part, the package and the editor
 * before returning. Editors are created from the engine held by App.
 */
package com.solritec.smartnote.util;

import android.util.Log;

import com.google.gson.Gson;
import com.myscript.iink.ContentPackage;
import com.myscript.iink.ContentPart;
import com.myscript.iink.Editor;
import com.myscript.iink.Engine;
import com.myscript.iink.MimeType;
import com.myscript.iink.PointerType;
import com.myscript.iink.Renderer;
import com.myscript.iink.uireferenceimplementation.FontMetricsProvider;
import com.solritec.smartnote.App;
import com.solritec.smartnote.NotepadManager;
import com.solritec.smartnote.iink.IInkElement;
import com.solritec.smartnote.iink.IInkPartType;
import com.solritec.smartnote.iink.IInkUtils;
import com.solritec.smartnote.iink.IInkUtilsKt;
import com.solritec.smartnote.model.Paper;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class PtsEditorUtils {
    private static final String TAG = PtsEditorUtils.class.getName();

    public PtsEditorUtils() {
    }
    /**
     * Returns null for a null array. Otherwise it returns the strokes of every file in array
     * order, each file read through getJiix.
     */
    public static List<IInkElement.Stroke> margePts(File[] files) {
        List<IInkElement.Stroke> pointerList = new ArrayList<>();
        if (null == files) {
            return null;
        }

        for (File file : files) {
            String jsonData = getJiix(file);
            // When getJiix returns null, Gson also returns null, so parseScriptData adds nothing
            // for that file.
            pointerList.addAll(parseScriptData(jsonData));
        }
        return pointerList;
    }

    /**
     * Orders strokes by the long that parseTimeToLong gives for each timestamp; strokes with equal
     * times collapse into one, and the later one in the list replaces the earlier.
     */
    private static Map<Long, IInkElement.Stroke> getSortTimeMap(List<IInkElement.Stroke> pointerList) {
        Map<Long, IInkElement.Stroke> localMap = new TreeMap<>();
        for (IInkElement.Stroke pointer : pointerList) {
            localMap.put(Utils.INSTANCE.parseTimeToLong(pointer.timestamp), pointer);
        }
        return localMap;
    }

    private static List<IInkElement.Stroke> getMapToList(Map<Long, IInkElement.Stroke> localTreeMap) {
        List<IInkElement.Stroke> localList = new ArrayList<>();
        // TreeMap values come back in ascending key order, so the list runs from the earliest
        // stroke to the latest.
        localList.addAll(localTreeMap.values());
        return localList;
    }

    /**
     * Returns false for a null list or when creating or saving the package throws; on success the
     * package, its thumbnail and the Paper record share one millisecond timestamp as their name or
     * key.
     */
    private static boolean writePointerToPts(List<IInkElement.Stroke> pointerList) {
        if (null == pointerList) {
            return false;
        }

        long timestamp = System.currentTimeMillis();
        File file = new File(App.Companion.getAppContext().getFilesDir(), timestamp + ".pts");

        Engine engine = App.Companion.getEngine();
        // This editor is separate from any on-screen one, and its renderer is the one passed to
        // saveThumbnail below.
        Renderer renderer = engine.createRenderer(NotepadManager.widthDpi, NotepadManager.heightDpi, null);
        renderer.setViewScale(ScaleUtils.INSTANCE.getPixelScale());
        Editor editor = engine.createEditor(renderer);
        FontMetricsProvider fontMetricsProvider = new FontMetricsProvider(ScaleUtils.INSTANCE.getDisplayMetrics(), App.Companion.getTypefaceMap());
        editor.setFontMetricsProvider(fontMetricsProvider);

        IInkUtilsKt.configStyle(editor);

        editor.setViewSize(IInkUtils.INSTANCE.getRenderTargetWidth(), IInkUtils.INSTANCE.getRenderTargetHeight());

        ContentPackage contentPackage=null;
        ContentPart contentPart=null;

        try {
            contentPackage = engine.createPackage(file);
            contentPart = contentPackage.createPart(IInkPartType.TEXT.getRawValue());
        } catch (IOException e) {
            e.printStackTrace();
            e.getMessage();
            return false;
        }

        editor.setPart(contentPart);

        // Each stored coordinate is multiplied by its axis factor and by pixelScale; with x 10,
        // x_dpm 2 and pixelScale 1.5 the editor gets 30.
        float x_dpm = ScaleUtils.INSTANCE.getNoteXDpm();
        float y_dpm = ScaleUtils.INSTANCE.getNoteYDpm();
        float pixelScale = ScaleUtils.INSTANCE.getPixelScale();

        for (IInkElement.Stroke pointer : pointerList) {
            List<Float> x = pointer.X;
            List<Float> y = pointer.Y;
            List<Float> p = pointer.F;
            // X sets the point count, so Y and F need at least as many entries. The first point is
            // pen down, the last is pen up and the rest are moves; a single point is both.
            for (int i = 0; i <= x.size() - 1; i++) {
                if (i == 0) {
                    editor.pointerDown(x.get(i) * x_dpm * pixelScale, y.get(i) * y_dpm * pixelScale, -1l, p.get(i), PointerType.PEN, -1);
                    if (x.size() == 1) editor.pointerUp(x.get(i) * x_dpm * pixelScale, y.get(i) * y_dpm * pixelScale, -1l, p.get(i), PointerType.PEN, -1);
                } else if (i == x.size() - 1) {
                    editor.pointerUp(x.get(i) * x_dpm * pixelScale, y.get(i) * y_dpm * pixelScale, -1l, p.get(i), PointerType.PEN, -1);
                } else {
                    editor.pointerMove(x.get(i) * x_dpm * pixelScale, y.get(i) * y_dpm * pixelScale, -1l, p.get(i), PointerType.PEN, -1);
                }
            }
        }

        // Blocks until the editor has processed every pointer event, so the thumbnail and the
        // saved package hold all strokes.
        editor.waitForIdle();

        // The thumbnail sits in a thumbnail folder under files and is named by the same timestamp
        // as the .pts file, without an extension.
        final File thumb = new File(App.Companion.getAppContext().getFilesDir(), "thumbnail" + "/" + timestamp);

        IInkUtils.INSTANCE.saveThumbnail(thumb, renderer, null);

        try {
            contentPackage.save();
            contentPackage.close();
            contentPart.close();
            editor.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The saved package is reopened through getJiix, and the root label of its export is kept
        // as the converted text.
        String jsonData = getJiix(file);
        System.out.println(jsonData);
        Gson gson = new Gson();
        String convertedText = gson.fromJson(jsonData, IInkElement.class).label;

        Realm realm = Realm.getDefaultInstance();
        // The Paper is created with the package timestamp before the transaction; only its text
        // and thumbnail path are set inside it.
        final Paper paper = Paper.Companion.create(realm, timestamp);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Persist your data in the transaction
                paper.setConvertedText(convertedText);
                paper.setThumbPath(thumb.getAbsolutePath());
            }
        });
        realm.close();

        return true;
    }

    /**
     * Exports the first part of an existing file, or a newly created empty text part for a missing
     * one, as JIIX. Returns null if the export throws, or if the file could not be opened.
     */
    public static String getJiix(File file) {
        Engine engine = App.Companion.getEngine();
        Editor editor = getInitEditor(engine, file);
        String jsonData = null;
        try {
            // A null selection exports the whole part.
            jsonData = editor.export_(null, MimeType.JIIX);
        } catch (IOException | IllegalStateException e) {
            // On failure jsonData stays null and is returned as such after cleanup.
            Log.d(TAG, "parse pts failed");
            e.printStackTrace();
        }

        // With no part (opening failed) there is nothing to close; the package is taken from the
        // part before the part closes.
        ContentPart part = editor.getPart();
        if (part != null) {
            ContentPackage contentPackage = part.getPackage();
            part.close();
            contentPackage.close();
        }
        editor.close();

        return jsonData;
    }

    /**
     * Flattens the strokes of all words in order, skipping null words and null stroke lists; null
     * or empty JSON, or a document without words, gives an empty list.
     */
    public static List<IInkElement.Stroke> parseScriptData(String jsonData) {
        List<IInkElement.Stroke> pointerList = new ArrayList<>();
        Gson gson = new Gson();
        IInkElement scriptBean = gson.fromJson(jsonData, IInkElement.class);

        if (null != scriptBean) {
            List<IInkElement.Word> wordsList = scriptBean.words;

            if (null != wordsList) {

                for (IInkElement.Word words : wordsList) {
                    if (null != words) {
                        List<IInkElement.Stroke> strokes = words.strokes;
                        if (null != strokes) {
                            pointerList.addAll(strokes);
                        }
                    }
                }
            }
        }
        return pointerList;
    }

    /**
     * Builds an editor as writePointerToPts does, but without view scale or view size; if opening
     * or creating the package throws, the part stays null and the editor is returned without one.
     */
    private static Editor getInitEditor(Engine engine, File file) {
        Renderer renderer = engine.createRenderer(NotepadManager.widthDpi, NotepadManager.heightDpi, null);
        Editor editor = engine.createEditor(renderer);

        FontMetricsProvider fontMetricsProvider = new FontMetricsProvider(ScaleUtils.INSTANCE.getDisplayMetrics(), App.Companion.getTypefaceMap());
        editor.setFontMetricsProvider(fontMetricsProvider);

        IInkUtilsKt.configStyle(editor);

        ContentPackage contentPackage = null;
        ContentPart contentPart = null;
        try {
            if (file.exists()) {
                contentPackage = engine.openPackage(file);
                contentPart = contentPackage.getPart(0);
            } else {
                contentPackage = engine.createPackage(file);
                contentPart = contentPackage.createPart(IInkPartType.TEXT.getRawValue());
            }
        } catch (IOException e) {
            Log.d(TAG, "create contentPackage failed, file is not exist");
            e.printStackTrace();
        }

        editor.setPart(contentPart);
        return editor;
    }

    /**
     * Sorts by timestamp, dropping all but the last of any strokes with equal times, then writes
     * them to a new package and returns the result of writePointerToPts.
     */
    public static boolean writeFile(@NotNull List<IInkElement.Stroke> pointerList) {
        Map<Long, IInkElement.Stroke> localMap = getSortTimeMap(pointerList);
        List<IInkElement.Stroke> localList = getMapToList(localMap);
        return writePointerToPts(localList);
    }
}
