package com.solritec.smartnote.fragment

import android.content.Intent
import android.widget.CompoundButton
import com.solritec.smartnote.activity.NoteIntroductionActivity
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.PressureThreshold
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private fun page(tag: String) = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java).putExtra("fragment_tag", tag)).setup()

    @Test
    fun cloudSyncShowsTheBackupRowWhichNeedsALoginAndThePenPressureIsSaved() {
        val controller = page("SoftwareSettingsFragment")
        val screen = controller.get().screen
        val backup = screen.text("点击云备份")!!
        assertEquals(false, backup.isShown)
        screen.first<CompoundButton>().performClick(); idle()
        assertTrue(PreferenceUtils.prefSettings.isCloudSyncEnabled)
        assertTrue(backup.isShown)
        screen.tap("点击云备份")
        assertEquals("请登录", ShadowToast.getTextOfLatestToast())

        screen.first<IndicatorSeekBar>().setProgress(PressureThreshold.Heavy.rawValue)
        controller.pause().stop().destroy()
        assertEquals(PressureThreshold.Heavy, PreferenceUtils.prefSettings.pressureThreshold)
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheInstructionsButFeedbackNeedsALogin() {
        val screen = page("AboutSettingsFragment").get().screen
        assertNotNull(screen.text("v1.7.7"))
        screen.tap("使用说明")
        assertEquals(NoteIntroductionActivity::class.java.name,
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        screen.tap("建议与反馈")
        assertEquals("请先登录再来进行反馈吧", ShadowToast.getTextOfLatestToast())
    }
}
