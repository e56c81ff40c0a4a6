/*
 * Renders the content of an iink Renderer into bitmaps sized to a paper area derived from the
 * screen, then combines the result with a background bitmap through plusBackground. createBitmap
 * returns the composed bitmap, and saveThumbnail writes it as a PNG file. An Editor extension
 * applies one pen theme and font metrics, and a use helper closes IAutoCloseable resources after a
 * block runs.
 */
package com.solritec.smartnote.iink

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.support.annotation.ColorInt
import com.myscript.iink.Editor
import com.myscript.iink.Renderer
import com.myscript.iink.uireferenceimplementation.FontMetricsProvider
import com.myscript.util.IAutoCloseable
import com.solritec.smartnote.App
import java.io.File
import java.io.FileOutputStream
import com.solritec.smartnote.util.plusBackground

private const val ratio = 0.75F

private const val leftPaddingRatio = 0.04F

private const val topPaddingRatio = 0.0F

object IInkUtils {
    // The paper keeps a 3:4 aspect ratio and fits inside the screen.
    val paperViewWidth by lazy { Math.min(App.appContext.resources.displayMetrics.widthPixels, (App.appContext.resources.displayMetrics.heightPixels * ratio).toInt()) }

    /**
     * For a 1080x1920 screen, the width is min(1080, 1440) = 1080 and the height is min(1440,
     * 1920) = 1440.
     */
    val paperViewHeight by lazy { Math.min((App.appContext.resources.displayMetrics.widthPixels / ratio).toInt(), App.appContext.resources.displayMetrics.heightPixels) }

    /**
     * This is computed eagerly when the object initializes, so it forces paperViewWidth at that
     * point, and App.appContext must already be set by then. With a 1080 width, 1080 * 0.04 =
     * 43.2, which truncates to 43.
     */
    val paperLeftPadding = (paperViewWidth * leftPaddingRatio).toInt()

    val paperTopPadding = (paperViewHeight * topPaddingRatio).toInt()

    /**
     * Continuing the example, the render target is 1080 - 43 = 1037 wide. Because the top padding
     * ratio is zero, the height stays 1440.
     */
    val renderTargetWidth by lazy { paperViewWidth - paperLeftPadding }

    val renderTargetHeight by lazy { paperViewHeight - paperTopPadding }

    @ColorInt
    private var backgroundColor = Color.WHITE

    fun createBitmap(renderer: Renderer, background: Bitmap): Bitmap {
        val ret = Bitmap.createBitmap(renderTargetWidth, renderTargetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(ret)
        val renderCanvas = com.myscript.iink.uireferenceimplementation.Canvas(canvas, App.getTypefaceMap(), null, null)
        val ratioRect = Rect(0, 0, renderTargetWidth, renderTargetHeight)
        with(ratioRect) {
            // Layers are drawn in this order, so temporary items and capture strokes paint over
            // the model.
            renderer.drawModel(left, top, width(), height(), renderCanvas)
            renderer.drawTemporaryItems(left, top, width(), height(), renderCanvas)
            renderer.drawCaptureStrokes(left, top, width(), height(), renderCanvas)
        }
        return ret.plusBackground(background)
    }

    fun saveThumbnail(thumbFile: File, renderer: Renderer, background: Bitmap?) {
        var ret = Bitmap.createBitmap(renderTargetWidth, renderTargetHeight, Bitmap.Config.ARGB_8888)
        val renderCanvas = com.myscript.iink.uireferenceimplementation.Canvas(Canvas(ret), App.getTypefaceMap(), null, null)
        val rect = Rect(0, 0, renderTargetWidth, renderTargetHeight)
        rect.run {
            renderer.drawModel(left, top, width(), height(), renderCanvas)
            renderer.drawTemporaryItems(left, top, width(), height(), renderCanvas)
            renderer.drawCaptureStrokes(left, top, width(), height(), renderCanvas)
        }
        // Without a background, the raw render with its transparent pixels is saved as it is.
        background?.let {
            ret = ret.plusBackground(it)
        }
        // The PNG is written at quality 100, and the stream is closed even if compress throws.
        FileOutputStream(thumbFile).use {
            ret.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        ret.recycle()
    }
}

fun Editor.configStyle(): Editor {
    fontMetricsProvider = FontMetricsProvider(App.appContext.resources.displayMetrics, App.getTypefaceMap())
    setTheme(".FountainPen { color:#313638 ; -myscript-pen-width:0.3 ; -myscript-pen-brush:FountainPen;}")
    // This must name the class defined by setTheme above, so that new strokes pick up that style.
    penStyleClasses = "FountainPen"
    return this
}

inline fun <T : IAutoCloseable?, R> T.use(block: T.() -> R): R {
    var exception: Throwable? = null
    try {
        return block()
    } catch (e: Throwable) {
        exception = e
        throw e
    } finally {
        // A null receiver skips close. If the block failed, any exception from close is dropped so
        // that the block's exception is the one that propagates.
        when {
            this == null -> {}
            exception == null -> close()
            else ->
                try {
                    close()
                } catch (closeException: Throwable) {
                    // the exception thrown by the block takes precedence
                }
        }
    }
}
