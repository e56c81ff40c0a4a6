/*
 * Streams pen samples into a MyScript iink editor and saves what it recognizes, as text plus a
 * thumbnail, on a Realm Paper record. The renderer and editor are created once per instance and
 * released only by close. openPackage must run before importPointers or exportPaper, because it
 * attaches the editor to a part. closePackage then closes that part and saves the package.
 * prePointer carries the pen state across importPointers calls, so a stroke split over two batches
 * continues with move events.
 */
package com.solritec.smartnote.iink

import android.util.Log
import com.myscript.iink.ContentPackage
import com.myscript.iink.MimeType
import com.myscript.iink.PackageOpenOption
import com.myscript.iink.PointerEvent
import com.myscript.iink.PointerEventType
import com.myscript.iink.PointerType
import com.myscript.util.IAutoCloseable
import com.solritec.smartnote.App
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.PressureThreshold
import com.solritec.smartnote.util.ScaleUtils
import com.solritec.smartnote.util.getScaledBitmap
import io.realm.Realm
import io.solritec.notepad.NotePenPointer
import java.io.File
import kotlin.math.min

internal const val TAG = "IInkParser"

class IInkParser : IAutoCloseable {
    /**
     * The view scale is the same ScaleUtils.pixelScale factor that writePointEvents applies to pen
     * coordinates.
     */
    private val renderer = App.engine.createRenderer(NotepadManager.widthDpi, NotepadManager.heightDpi, null).apply {
        setViewScale(ScaleUtils.pixelScale)
    }

    private val editor = App.engine.createEditor(renderer).apply {
        configStyle()
        setViewSize(IInkUtils.renderTargetWidth, IInkUtils.renderTargetHeight)
    }

    /**
     * Set by openPackage and cleared by closePackage once it has been saved and closed, so a
     * second closePackage call does nothing.
     */
    private var contentPackage: ContentPackage? = null

    private lateinit var pressureThreshold: PressureThreshold

    /**
     * Last sample handled, kept between batches; arguments are x, y, t, p, so the starting
     * pressure of 0 makes the first pressed sample begin a stroke.
     */
    private var prePointer = NotePenPointer(0, 0, -1, 0)

    /**
     * Does not touch the package, so closePackage must be called first for strokes to be saved.
     */
    override fun close() {
        editor.close()
        renderer.close()
    }

    fun openPackage(file: File) {
        // An existing file is reopened with its content; a missing one becomes a new empty
        // package.
        val packageOpenOption = if (file.exists()) PackageOpenOption.EXISTING else PackageOpenOption.CREATE_NEW
        val openedPackage = App.engine.openPackage(file, packageOpenOption)
        // Only the first part is ever attached, and a new package gets a part of type "Text".
        editor.part = if (openedPackage.partCount > 0) openedPackage.getPart(0) else openedPackage.createPart(IInkPartType.TEXT.rawValue)

        contentPackage = openedPackage
        pressureThreshold = PreferenceUtils.prefSettings.pressureThreshold
    }

    fun closePackage() {
        // The part is closed and detached from the editor before the package is saved and closed
        // below.
        editor.part?.takeIf { !it.isClosed }?.apply {
            close()
            editor.part = null
        }
        contentPackage?.takeIf { !it.isClosed }?.apply {
            save()
            close()
            contentPackage = null
        }
    }

    fun importPointers(pointers: Array<NotePenPointer>) {
        writePointEvents(pointers)
    }

    private fun writePointEvents(pointers: Array<NotePenPointer>) {
        // Updated sample by sample and stored back into the field only after the whole batch.
        var prePointer = this.prePointer
        pointers.forEach { pointer ->
            val x = pointer.x * ScaleUtils.pixelScale
            val y = pointer.y * ScaleUtils.pixelScale
            val p = pointer.p.toFloat()
            try {
                // Pressure changes choose the event: samples with p 0, 5, 7, 0 give down, move,
                // up, and a second zero gives nothing because no branch matches.
                when {
                    prePointer.p <= 0 && pointer.p > 0 -> {
                        editor.pointerDown(x, y, pointer.t, p, PointerType.PEN, -1)
                    }
                    prePointer.p > 0 && pointer.p > 0 -> {
                        editor.pointerMove(x, y, pointer.t, p, PointerType.PEN, -1)
                    }
                    prePointer.p > 0 && pointer.p <= 0 -> {
                        editor.pointerUp(x, y, pointer.t, p, PointerType.PEN, -1)
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.d(TAG, "no trace pending")
            }
            prePointer = pointer
        }
        this.prePointer = prePointer
    }

    private fun toPointerEvent(
        pointers: Array<NotePenPointer>,
        renderTargetSize: Pair<Int, Int>
    ): Array<PointerEvent> {
        val thresholdedPointers = arrayOf(NotePenPointer(0, 0, -1, 0)) + pointers
            .map { pointer ->
                val (x, y, p) = listOf(
                    pointer.x,
                    pointer.y,
                    pointer.p
                )
                when {
                    x < 1 || x >= NotepadManager.width || y < 1 || y >= NotepadManager.height || p <= pressureThreshold.rawValue ->
                        NotePenPointer(x, y, -1, 0)
                    else ->
                        NotePenPointer(x, y, pointer.t, p - pressureThreshold.rawValue)
                }
            }
        return thresholdedPointers
            .toList()
            .windowed(2)
            .map { (before, after) ->
                before to after
            }
            .filterNot { (before, after) ->
                before.p <= 0 && after.p <= 0
            }
            .map { (before, after) ->
                val x = after.x * ScaleUtils.pixelScale
                val y = after.y * ScaleUtils.pixelScale
                val p = min(after.p.toFloat(), NotepadManager.CLIENT_PRESSURE.toFloat()) / (NotepadManager.CLIENT_PRESSURE - pressureThreshold.rawValue)
                when {
                    before.p <= 0 && after.p > 0 -> {
                        PointerEvent(PointerEventType.DOWN, x, y, after.t, p, PointerType.PEN, -1)
                    }
                    before.p > 0 && after.p > 0 -> {
                        PointerEvent(PointerEventType.MOVE, x, y, after.t, p, PointerType.PEN, -1)
                    }
                    before.p > 0 && after.p <= 0 -> {
                        PointerEvent(PointerEventType.UP, x, y, after.t, p, PointerType.PEN, -1)
                    }
                    else -> throw RuntimeException() // unknown case
                }
            }
            .toTypedArray<PointerEvent>()
    }

    fun exportPaper(createTime: Long) {
        val realm = Realm.getDefaultInstance()

        // createThumb may return null, in which case no thumbnail is drawn and thumbPath is stored
        // as null.
        val file = Paper.createThumb(App.appContext)

        // The first paper skin's image, scaled to the paper view size, is passed as the thumbnail
        // background.
        val bitmap = App.appContext.getScaledBitmap(
            PaperSkin.values()[0].imageRes,
            IInkUtils.paperViewWidth,
            IInkUtils.paperViewHeight
        )!!

        if (file != null)
            IInkUtils.saveThumbnail(file, renderer, bitmap)

        // Waits for pending recognition to finish so the exported text includes the last strokes.
        editor.waitForIdle()
        val text = editor.export_(null, MimeType.TEXT)
        // Reuses the Paper with this createTime or creates one, so repeated exports update a
        // single record.
        val paper = realm.where(Paper::class.java)
            .equalTo("createTime", createTime)
            .findFirst()
            ?: Paper.create(realm, createTime)
        // Realm only allows changes to managed objects inside a write transaction.
        realm.beginTransaction()
        paper.thumbPath = file?.path
        paper.convertedText = text
        realm.commitTransaction()
        realm.close()
    }
}
