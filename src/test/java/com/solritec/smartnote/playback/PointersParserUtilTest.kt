/*
 * Writes strokes with the MyScript iink engine into a package, saves it, reopens it, exports JIIX
 * and checks what PointersParserUtil turns that into: pointer events with type, position, time and
 * force. The second test feeds hand-written JIIX to both the playback parser and the GIF's parser,
 * which must agree on how a one-point stroke is played.
 */
package com.solritec.smartnote.playback

import android.app.Application
import com.myscript.iink.Engine
import com.myscript.iink.MimeType
import com.myscript.iink.PointerEventType.DOWN
import com.myscript.iink.PointerEventType.MOVE
import com.myscript.iink.PointerEventType.UP
import com.myscript.iink.PointerType
import com.solritec.smartnote.App
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PointersParserUtilTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun savedPaperPlaysBackStrokeByStrokeInMillimetres() {
        val engine = Engine.create()
        // 2540 dpi at view scale 1: 100 view pixels a millimetre
        val editor = engine.createEditor(engine.createRenderer(2540f, 2540f, null))
        // The file is deleted so only its path is reserved for the new package.
        val file = folder.newFile("1.pts").apply { delete() }
        val paper = engine.createPackage(file)
        editor.part = paper.createPart("Text")
        editor.pointerDown(100f, 200f, 1000, 300f, PointerType.PEN, -1)
        editor.pointerMove(150f, 250f, 1010, 310f, PointerType.PEN, -1)
        editor.pointerUp(200f, 300f, 1020, 0f, PointerType.PEN, -1)
        editor.pointerDown(500f, 500f, 2000, 200f, PointerType.PEN, -1)
        editor.pointerUp(600f, 500f, 2010, 0f, PointerType.PEN, -1)
        paper.save()
        // The editor is pointed at the reopened package, so the export reads what was saved rather
        // than what is in memory.
        editor.part = engine.openPackage(file).getPart(0)

        val events = PointersParserUtil.parse(editor.export_(null, MimeType.JIIX))

        assertEquals(listOf(DOWN, MOVE, UP, DOWN, UP), events.map { it.eventType })
        assertEquals(listOf(1f, 1.5f, 2f, 5f, 6f), events.map { it.x })
        assertEquals(listOf(1000L, 1010L, 1020L, 2000L, 2010L), events.map { it.t })
        // Force passes through unchanged, and each UP carries 0.
        assertEquals(listOf(300f, 310f, 0f, 200f, 0f), events.map { it.f })
    }

    @Test
    @Config(application = App::class) // the GIF's parser scales to the app's display
    fun aDotPlaysBackAsItsOwnStroke() {
        // Builds one stroke whose X, Y, T and F arrays all hold the same values.
        val stroke = { stamp: String, xs: String -> """{"timestamp":"2024-01-01 10:00:0$stamp.000000","X":[$xs],"Y":[$xs],"T":[$xs],"F":[$xs]}""" }
        // The first stroke has one point at time 5 and the second has two, at 6 and 7.
        val jiix = """{"words":[{"strokes":[${stroke("1", "5")},${stroke("2", "6,7")}]}]}"""

        // As played back here and as drawn into a GIF
        for (events in listOf(PointersParserUtil.parse(jiix), com.solritec.smartnote.gif.PointersParserUtil.parse(jiix))) {
            // A one-point stroke still gives a DOWN and an UP at the same time, and two points
            // give DOWN then UP with no MOVE.
            assertEquals(listOf(DOWN, UP, DOWN, UP), events.map { it.eventType })
            assertEquals(listOf(5L, 5L, 6L, 7L), events.map { it.t })
        }
    }
}
