/*
 * Runs the report screen under Robolectric with a paper from Bob. It checks that the subtitle is
 * built from the nickname and the description. It then checks that submitting with no reason
 * chosen shows a toast and keeps the screen open. Last, it checks that a reason picked in another
 * row replaces the first one, after which submitting finishes the screen.
 */
package com.solritec.javalibrary.activity

import android.content.Intent
import android.widget.RadioButton
import android.widget.TextView
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.smartnote.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareAccusationActivityTest {
    @Test fun reportNeedsOneReasonAcrossTheRows() {
        val intent = Intent().also { SharedPaper.setExtras(it, SharedPaper().apply { nickName = "Bob"; description = "cat" }) }
        val activity = Robolectric.buildActivity(ShareAccusationActivity::class.java, intent).setup().get()
        assertEquals("举报 Bob 的作品：cat", activity.findViewById<TextView>(R.id.tv_share_accusation_sub_title).text)

        activity.findViewById<TextView>(R.id.btn_share_accusation).performClick()
        assertEquals("请选择举报项", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        val one = activity.findViewById<RadioButton>(R.id.rb_one)
        one.performClick()
        activity.findViewById<RadioButton>(R.id.rb_four).performClick() // another row
        // Checking a button in a different row unchecks the earlier one, so one reason at most is
        // chosen across all rows.
        assertFalse(one.isChecked)
        activity.findViewById<TextView>(R.id.btn_share_accusation).performClick()
        assertTrue(activity.isFinishing)
    }
}
