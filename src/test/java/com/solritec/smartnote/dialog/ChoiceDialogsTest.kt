/*
 * Tests each one-question dialog by showing it on a themed context, tapping a text view by its
 * label and recording what the callback reports. The tap helper shows the same dialog again each
 * time, so one instance serves several choices in a row, and the recorded list keeps the order of
 * the taps.
 */
package com.solritec.smartnote.dialog

import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.ContextThemeWrapper
import com.solritec.smartnote.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sheets that ask one question: each tap closes the sheet and reports the choice. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChoiceDialogsTest {
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * Fails with a null pointer if no view shows the text; the idle runs the posted dismissal
     * before isShowing is checked.
     */
    private fun Dialog.tap(text: String) {
        show()
        window!!.decorView.text(text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(isShowing)
    }

    @Test
    fun deleteAndMergeReportTheChoiceForTheCountShown() {
        val choices = mutableListOf<Boolean>()
        val delete = DeleteDialog(ctx, 2) { _, _, sure -> choices += sure }
        // Replaces the count of 2 given to the constructor; the label checked below shows 3.
        delete.notifyDeleteTextView(3)
        delete.tap("删除")
        // The label is read from the dismissed dialog's decor view, which still holds it.
        assertNotNull(delete.window!!.decorView.text("删除选中的 3 篇笔记"))
        delete.tap("取消")
        val merge = MergeDialog(ctx, 2) { _, _, sure -> choices += sure }
        merge.tap("合并")
        merge.tap("取消")
        assertEquals(listOf(true, false, true, false), choices)
    }

    @Test
    fun parseFailureOffersReparseOrDiagnosis() {
        val choices = mutableListOf<Boolean>()
        val parse = ParseDialog(ctx) { _, _, reparse -> choices += reparse }
        parse.tap("重新解析")
        parse.tap("上传诊断")
        assertEquals(listOf(true, false), choices)
    }

    @Test
    fun confirmRunsTheCallersOkAndCancelOnlyCloses() {
        var ok = 0
        // The block sets the OK action, so cancel must only dismiss and leave ok at 0.
        val confirm = ConfirmDialog(ctx) {
            messageView.text = "同步笔记？"
            okButton.setOnClickListener { ok++; dismiss() }
        }
        confirm.tap("取消")
        confirm.tap("确定")
        assertEquals(1, ok)
        AlertDialog(ctx) { messageView.text = "已被绑定" }.tap("\u786e\u5b9a")
    }
}
