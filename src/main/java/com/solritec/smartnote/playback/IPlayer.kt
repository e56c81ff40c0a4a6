/*
 * Declares a pointer-event player contract: events arrive through setData, start and pause drive
 * playback, the interval and current index can be read and set, and CompletedListener receives
 * onCompleted.
 */
package com.solritec.smartnote.playback

import com.myscript.iink.PointerEvent

interface IPlayer {
    fun getStatus(): RenderingPlayer.State

    fun start()

    fun pause()

    fun setIInkHelper(iinkHelper: com.solritec.smartnote.iink.IInkHelper)

    fun setCompletedListener(l: CompletedListener)

    fun setData(data: Array<PointerEvent>)

    fun getPlayInterval(): Long

    fun setPlayInterval(interval: Long)

    fun getCurrentPointerIndex(): Int

    fun setCurrentPointerIndex(index: Int)

    fun getTotalPointerSize(): Int
    interface CompletedListener {
        fun onCompleted()
    }
}
