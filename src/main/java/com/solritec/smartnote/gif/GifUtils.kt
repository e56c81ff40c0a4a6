/*
 * Replays the handwriting stored in an iink package, stroke by stroke, into a scratch text part
 * and captures a cumulative bitmap after each batch of strokes; createGif then encodes a bitmap
 * list as a looping GIF. parseBitmap uses one renderer and editor both to export the source part
 * as JIIX and to replay it. The source part is detached and its package closed before the scratch
 * part is attached. PointersParserUtil turns the JIIX into time-ordered pointer events, and
 * sliceList decides how many strokes each frame adds.
 */
package com.solritec.smartnote.gif

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.myscript.iink.ContentPackage
import com.myscript.iink.Editor
import com.myscript.iink.MimeType
import com.myscript.iink.PointerEvent
import com.myscript.iink.PointerEventType
import com.solritec.smartnote.App
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.iink.IInkPartType
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.iink.configStyle
import com.solritec.smartnote.util.ScaleUtils
import com.solritec.smartnote.util.getScaledBitmap
import java.io.File
import java.io.IOException

object GifUtils {
    private const val TAG = "Gif"

    @Throws(IOException::class)
    fun parseBitmap(context: Context, iinkFile: File, backgroundRes: Int, fps: Int = 24): List<Bitmap> {
        val renderer = App.engine.createRenderer(NotepadManager.widthDpi, NotepadManager.heightDpi, null)
        renderer.viewScale = ScaleUtils.pixelScale
        val editor: Editor = App.engine.createEditor(renderer)
        val rawEditor = editor.configStyle()
        rawEditor.setViewSize(IInkUtils.renderTargetWidth, IInkUtils.renderTargetHeight)
        var cp = App.engine.openPackage(iinkFile)
        rawEditor.part = cp.getPart(0)
        // Only the first part is read; its JIIX carries each stroke's coordinates, times and
        // pressures.
        val jiix = rawEditor.export_(null, MimeType.JIIX)
        rawEditor.part.close()
        rawEditor.part = null
        cp.close()

        val pointers = PointersParserUtil.parse(jiix).toTypedArray()

        val bitmapList = mutableListOf<Bitmap>()
        val background = context.getScaledBitmap(
                backgroundRes,
                IInkUtils.paperViewWidth,
                IInkUtils.paperViewHeight
        )!!

        // Scratch package for the replay, created in cacheDir under a millisecond-based name.
        val contentPackage: ContentPackage = App.engine.createPackage(File(context.cacheDir, "${System.currentTimeMillis()}.gif.o"))
        var closeError: Throwable? = null
        try {
            rawEditor.part = contentPackage.createPart(IInkPartType.TEXT.rawValue)

            // 分组pointer
            val groupListList = mutableListOf<MutableList<PointerEvent>>()
            // Each UP ends the current group and opens a new one, so strokes A and B give groups
            // [A], [B] and a trailing empty group.
            for (it in pointers) {
                if (groupListList.isEmpty()) {
                    groupListList.add(mutableListOf())
                }
                groupListList.last().add(it)
                if (it.eventType == PointerEventType.UP) {
                    groupListList.add(mutableListOf())
                }
            }

            // fps works as an approximate frame count rather than a rate: with fps 24 and 50
            // groups, each slice holds 2 groups.
            val sliceList = sliceList(groupListList, fps)
            val currentTimeMillis = System.currentTimeMillis()
            Log.e(TAG, "start drawn")
            sliceList.forEach { groupSlice ->
                groupSlice.forEach {
                    val array = it.toTypedArray()
                    rawEditor.pointerEvents(array, false)
                }
                // Waits until the batch has been processed before rendering, so each bitmap shows
                // every stroke replayed so far.
                rawEditor.waitForIdle()
                bitmapList.add(IInkUtils.createBitmap(renderer, background))
            }
            Log.e(TAG, "drawn()  cosume time = ${System.currentTimeMillis() - currentTimeMillis}")
        } catch (e: Throwable) {
            closeError = e
            throw e
        } finally {
            // A failure while closing must not hide the original error
            if (closeError == null) {
                // On success only the package is closed here; the renderer and editor are closed
                // after the try block.
                contentPackage.close()
            } else {
                try {
                    contentPackage.close()
                    renderer.close()
                    rawEditor.close()
                } catch (ignored: Throwable) {
                }
            }
        }

        // Reached only on success; on failure the finally block has already closed these before
        // the error is rethrown.
        renderer.close()
        rawEditor.close()
        return bitmapList
    }

    /**
     * Splits originList into consecutive chunks of originList.size / n items. If that size is
     * below 1, each item becomes its own chunk. Otherwise the last, partial chunk is appended even
     * when it is empty; for example, 48 items with n 24 give 24 chunks of 2 plus one empty chunk.
     */
    private fun <T> sliceList(originList: List<List<T>>, n: Int): List<List<List<T>>> {
        val groupSize: Int = originList.size / n
        val newList = mutableListOf<MutableList<List<T>>>()
        if (groupSize < 1) {
            originList.forEach {
                newList.add(mutableListOf(it))
            }
        } else {
            var mutableList: MutableList<List<T>> = mutableListOf()
            originList.forEach {
                mutableList.add(it)
                if (mutableList.size == groupSize) {
                    newList.add(mutableList)
                    mutableList = mutableListOf()
                }
            }
            newList.add(mutableList)
        }
        return newList
    }

    /**
     * Each bitmap is scaled to width by height without filtering before it is added. setRepeat(0)
     * and setDelay(frameInterval) apply to the whole animation, and finish completes the file.
     */
    fun createGif(gifFile: File, bitmaps: List<Bitmap>, frameInterval: Int, width: Int, height: Int) {
        val encoder = AnimatedGifEncoder().apply {
            start(gifFile.path)
            setRepeat(0)
            setDelay(frameInterval)
        }
        bitmaps.forEach {
            encoder.addFrame(Bitmap.createScaledBitmap(it, width, height, false))
        }
        encoder.finish()
    }
}
