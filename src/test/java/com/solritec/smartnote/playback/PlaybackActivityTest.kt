package com.solritec.smartnote.playback

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import com.solritec.smartnote.R
import com.solritec.smartnote.iink.IInkHelper
import com.solritec.smartnote.util.ActionUtils
import io.solritec.notepad.NotePenPointer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackActivityTest {
    /** J20: a saved paper is replayed; play/pause and the speed buttons act on the player. */
    @Test
    fun savedPaperPlaysPausesAndSpeedsUp() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "1700000000000.pts")
        IInkHelper(app).apply {
            openPackage(file)
            // One stroke of 200 points: about 2 s at normal speed, so the taps below land while it plays.
            onPointerEvent(Array(201) { NotePenPointer(100 + it, 100 + it, it.toLong(), if (it < 200) 500 else 0) })
            close()
        }
        ActionUtils.openRenderingPaper(app, file.path)
        val controller = Robolectric.buildActivity(PlaybackActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val screen = controller.get()
        val progress = screen.findViewById<SeekBar>(R.id.progress)
        // The paper loads on another thread (the bar shows its default max of 100 till then); the main
        // looper's clock stays put so playback has not begun.
        val end = System.currentTimeMillis() + 10_000
        while (progress.max != 201 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(201, progress.max)
        // The paper's package was only needed to read its strokes.
        assertTrue(screen.mContentPackage.isClosed)
        val player = screen.mVideoView.mPlayer
        screen.findViewById<View>(R.id.play).performClick()
        assertEquals(RenderingPlayer.State.PASUED, player.getStatus())
        screen.findViewById<View>(R.id.play).performClick()
        assertEquals(RenderingPlayer.State.PLAYING, player.getStatus())
        screen.findViewById<View>(R.id.fast_forward).performClick()
        assertEquals("2倍播放", ShadowToast.getTextOfLatestToast())
        assertEquals(SPEED_2, player.getPlayInterval())
        screen.findViewById<View>(R.id.fast_rewind).performClick()
        assertEquals("正常播放", ShadowToast.getTextOfLatestToast())
        // Leaving while it plays stops the progress polling too.
        controller.pause().stop().destroy()
        assertFalse(screen.mVideoView.mCheckPorgress.hasMessages(MESSAGE_TYPE))
    }
}
