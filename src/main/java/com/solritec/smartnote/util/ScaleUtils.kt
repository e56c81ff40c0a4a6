/*
 * Holds conversion factors between the phone screen, the notepad's coordinate space and the render
 * target. They are computed once, when the object first loads.
 */
package com.solritec.smartnote.util

import android.util.DisplayMetrics
import com.solritec.smartnote.App
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.iink.IInkUtils

object ScaleUtils {
    val mmPerInch = 25.4f
    val displayMetrics: DisplayMetrics = App.appContext.resources.displayMetrics
    val xDpi = App.appContext.resources.displayMetrics.xdpi
    val yDpi = App.appContext.resources.displayMetrics.ydpi
    /**
     * Pixels per millimetre are dpi divided by 25.4, so 420 dpi gives about 16.5.
     */
    val xDpm = App.appContext.resources.displayMetrics.xdpi / mmPerInch
    val yDpm = App.appContext.resources.displayMetrics.ydpi / mmPerInch

    var noteXDpm = NotepadManager.widthDpi / mmPerInch
        private set
    var noteYDpm = NotepadManager.heightDpi / mmPerInch
        private set

    /**
     * Taking the smaller axis ratio keeps the whole notepad inside the render target. For example,
     * ratios of 0.5 and 0.8 give 0.5.
     */
    val pixelScale: Float = Math.min(IInkUtils.renderTargetWidth * 1.0f / NotepadManager.width,
            IInkUtils.renderTargetHeight * 1.0f / NotepadManager.height)

    val reversePixScale = 1 / pixelScale

    val xRestoreScale get() = xDpm * pixelScale

    val yRestoreScale get() = yDpm * pixelScale
}
