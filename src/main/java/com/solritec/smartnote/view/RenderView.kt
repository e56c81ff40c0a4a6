/*
 * Draws the ink engine's renderer output into a plain View. The engine calls either invalidate
 * with a renderer; the view keeps it and schedules a redraw. onDraw then has the renderer paint
 * the model, temporary items and capture strokes, in that order.
 */
package com.solritec.smartnote.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.myscript.iink.IRenderTarget
import com.myscript.iink.Renderer
import com.solritec.smartnote.App
import java.util.EnumSet

/**
 * The ink view: the render target of a paper's renderer. Each invalidation keeps the renderer and redraws
 * the view from it, on any thread.
 */
class RenderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), IRenderTarget {
    /**
     * Written from the engine's calling thread and read in onDraw on the UI thread.
     */
    @Volatile
    private var renderer: Renderer? = null

    override fun invalidate(renderer: Renderer, layers: EnumSet<IRenderTarget.LayerType>) {
        this.renderer = renderer
        postInvalidate()
    }

    override fun invalidate(renderer: Renderer, x: Int, y: Int, width: Int, height: Int, layers: EnumSet<IRenderTarget.LayerType>) {
        this.renderer = renderer
        // Width and height become right and bottom: x 10 with width 20 gives 10 to 30.
        postInvalidate(x, y, x + width, y + height)
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn before the first invalidate.
        val renderer = renderer ?: return
        val inkCanvas = com.myscript.iink.uireferenceimplementation.Canvas(canvas, App.getTypefaceMap(), null, this)
        renderer.drawModel(0, 0, width, height, inkCanvas)
        renderer.drawTemporaryItems(0, 0, width, height, inkCanvas)
        renderer.drawCaptureStrokes(0, 0, width, height, inkCanvas)
    }
}
