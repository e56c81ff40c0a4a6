/*
 * Replays a stored array of pen pointer events into the ink helper, one point per interval. Setup
 * must run in order: setIInkHelper gives INITED, setData needs INITED and gives PREPARED, then
 * start launches the loop on a new thread. The loop advances the shared index, posts each scaled
 * point to the main thread and sleeps. Playback ends on pause, on a main-thread exception, or when
 * the index passes the end.
 */
package com.solritec.smartnote.playback

import android.os.Handler
import android.os.Looper
import com.myscript.iink.PointerEvent
import com.solritec.smartnote.iink.IInkHelper
import com.solritec.smartnote.util.ScaleUtils
import io.solritec.notepad.NotePenPointer

class RenderingPlayer : IPlayer {

    lateinit var mIinkHelper: IInkHelper

    var mPlayInterval = SPEED_1

    lateinit var mPointers: Array<PointerEvent>

    var mCurrenPointerIndex = 0

    var mState: State = State.PLAYING

    lateinit var mCompletedListener: IPlayer.CompletedListener

    var mUiHandler = Handler(Looper.getMainLooper())


    override fun setIInkHelper(iinkHelper: IInkHelper) {
        this.mIinkHelper = iinkHelper
        mState = State.INITED
    }

    override fun setData(pointers: Array<PointerEvent>) {
        // Throws unless setIInkHelper ran after the last setData, so calling setData twice in a
        // row fails.
        if (mState != State.INITED) {
            throw RuntimeException("player not inited")
        }
        this.mPointers = pointers
        mState = State.PREPARED
    }

    override fun start() {
        mState = State.PLAYING
        Thread(mPlayRunnbale).start()
    }

    override fun pause() {
        mState = State.PASUED
    }

    override fun setPlayInterval(interval: Long) {
        this.mPlayInterval = interval
    }

    override fun getPlayInterval(): Long {
        return mPlayInterval
    }

    override fun getTotalPointerSize(): Int {
        return mPointers?.size ?: 0
    }

    override fun getCurrentPointerIndex(): Int {
        return mCurrenPointerIndex
    }

    override fun getStatus(): State {
        return mState
    }

    /**
     * Used for seeking: the loop reads from this index on its next pass, and any index at or past
     * the size completes playback.
     */
    override fun setCurrentPointerIndex(index: Int) {
        this.mCurrenPointerIndex = index
    }

    override fun setCompletedListener(l: IPlayer.CompletedListener) {
        this.mCompletedListener = l
    }

    val mPlayRunnbale = Runnable {
        // Pause only flips the state, so this thread exits at its next check; start then runs a
        // new thread from the saved index.
        while (mState == State.PLAYING) {
            if (mCurrenPointerIndex > mPointers.size - 1) {
                mState = State.COMPLETED
                mUiHandler.post { mCompletedListener.onCompleted() }
                break
            }
            val event = mPointers[mCurrenPointerIndex]
            mCurrenPointerIndex++
            // Scale the stored pointer back to note device units
            val point = event.run {
                val x = x * ScaleUtils.noteXDpm
                val y = y * ScaleUtils.noteYDpm
                // Pressure is scaled by 8000 and truncated, so 0.5 becomes 4000.
                NotePenPointer(x.toInt(), y.toInt(), t, f.times(8000).toInt())
            }
            mUiHandler.post {
                try {
                    mIinkHelper.onPointerEvent(arrayOf(point))
                } catch (e: Exception) {
                    // The loop sees this at its next check, so a point already posted may still
                    // render.
                    mState = State.PASUED
                }
            }
            Thread.sleep(mPlayInterval)
        }
    }

    enum class State{INITED, PREPARED, PLAYING, PASUED, COMPLETED}

}
