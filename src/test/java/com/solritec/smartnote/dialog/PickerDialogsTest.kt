/*
 * Shows each picker on a themed context, finds its RecyclerView or SeekBar by type, then clicks a
 * row or moves the bar and records what the callback reports. The idle after show lets the list
 * lay out its rows, since getChildAt only returns views already laid out.
 */
package com.solritec.smartnote.dialog

import android.app.Application
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.ContextThemeWrapper
import android.widget.SeekBar
import android.widget.TextView
import com.solritec.smartnote.R
import com.solritec.smartnote.model.StrokeStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The compose screen's pen colour, pen thickness and paper skin sheets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickerDialogsTest {
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun colourAndSkinRowsReportTheTappedIndex() {
        val changes = mutableListOf<Pair<Int, Int>>()
        val colour = ColorSelectDialog(ctx) { _, old, new -> changes += old to new }
        colour.show(); idle()
        // Child 2 is the third row, as the list starts at its top.
        colour.window!!.decorView.find(RecyclerView::class.java)!!.getChildAt(2).performClick()
        val skin = PaperSkinDialog(ctx) { _, old, new -> changes += old to new }
        skin.show(); idle()
        val rows = skin.window!!.decorView.find(RecyclerView::class.java)!!
        rows.getChildAt(3).performClick(); idle()
        // The black pen starts selected; the paper starts blank.
        assertEquals(listOf(9 to 2, 0 to 3), changes)
        assertEquals(3, skin.skinIndex)
        assertTrue(rows.getChildAt(3).isSelected)
    }

    @Test
    fun thicknessFollowsTheBarAtFortyStepsAPoint() {
        // The dialog reads this shared value when it is built, so it must be set first.
        StrokeStyle.thickness = "0.4"
        val thickness = mutableListOf<String>()
        val dialog = ThicknessSelectDialog(ctx) { _, _, new -> thickness += new }
        dialog.show()
        val bar = dialog.window!!.decorView.find(SeekBar::class.java)!!
        // 0.4 at 40 steps a point gives 16.
        assertEquals(16, bar.progress)
        // 30 / 40 = 0.75, reported as a string.
        bar.progress = 30; idle()
        assertEquals(listOf("0.75"), thickness)
        // The first TextView in the tree is the label.
        assertEquals("笔画粗细：0.75", dialog.window!!.decorView.find(TextView::class.java)!!.text)
    }
}
