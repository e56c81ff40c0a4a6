/*
 * Drives PaperActivity under Robolectric against a paper seeded by paper(key), checking what each
 * tap starts, stores or shows. The intent's action picks the mode: ACTION_VIEW gives the view
 * screen and ACTION_EDIT the compose screen. Its createTime extra names the paper. open() runs the
 * activity's whole start-up and then drains the main looper, so work queued by click handlers has
 * finished before any assertion. stored() reads the record back through its own Realm, so
 * assertions see what was committed. Two tests hand a permission fragment an empty result to play
 * out a request that was interrupted.
 */
package com.solritec.smartnote.fragment

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.LabelEditActivity
import com.solritec.smartnote.activity.NotegraphActivity
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.playback.PlaybackActivity
import com.solritec.smartnote.util.PermissionRequest
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PaperScreensTest {
    /**
     * The one createTime that seeds, opens and reads back the paper in every test; paper() returns
     * it unchanged.
     */
    private val key = 1700000000000L
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs whatever
     * those steps posted to the main looper.
     */
    private fun open(action: String) = Robolectric.buildActivity(PaperActivity::class.java,
            Intent(app, PaperActivity::class.java).setAction(action).putExtra("createTime", key)).setup().get().also { idle() }

    /**
     * Returns null once no paper has the key, which is how the delete test sees the record gone.
     */
    private fun stored() = Realm.getDefaultInstance().use { r -> r.where(Paper::class.java).equalTo("createTime", key).findFirst() }

    /**
     * Takes the next intent from the application's record of started activities, so each call
     * consumes one and calls must follow the order in which screens were started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    /** The system answers a permission request interrupted on the way with no results. */
    private fun PaperActivity.interruptedPermissionAsk(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!
            .onRequestPermissionsResult(PermissionRequest.WRITE_EXTERNAL_STORAGE.requestCode, arrayOf(), intArrayOf())

    @Test
    fun aPaperIsPlayedRecognisedAndDeleted() {
        paper(key)
        val view = open(Intent.ACTION_VIEW)
        // Each tap starts one screen, and the matching nextStarted() consumes exactly that intent
        // before the next tap.
        view.screen.tap("播放")
        assertEquals(PlaybackActivity::class.java.name, nextStarted().component!!.className)
        view.screen.tap("识别")
        assertEquals(NotegraphActivity::class.java.name, nextStarted().component!!.className)
        view.screen.tap("删除")
        // Deleting asks first in a dialog, and only the tap inside that dialog removes the record
        // and finishes the activity.
        ShadowDialog.getLatestDialog().window!!.decorView.tap("确定")
        assertEquals(null, stored())
        assertTrue(view.isFinishing)
    }

    @Test
    fun aCancelledShareAskEndsWithoutAnError() {
        paper(key)
        val clock = TestScheduler()
        val unhandled = mutableListOf<Throwable>()
        // The computation scheduler is swapped for a TestScheduler so the grant timeout can be run
        // at once by advancing the clock, and errors nobody handles are gathered instead of
        // thrown.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setErrorHandler { unhandled += it }
        try {
            val view = open(Intent.ACTION_VIEW)
            shadowOf(view).clickMenuItem(R.id.share)
            view.interruptedPermissionAsk("PaperViewFragment")
            // The wait for a grant gives up after 10 seconds.
            clock.advanceTimeBy(10, TimeUnit.SECONDS)
            assertEquals(listOf<Throwable>(), unhandled)
        } finally {
            // Resetting in finally gives later tests the real schedulers and error handler, even
            // when an assertion fails.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun composeToolsWaitForRealTimeButANewSkinIsKept() {
        paper(key)
        val before = stored()!!.let { it.modifyTime to it.thumbPath }
        val compose = open(Intent.ACTION_EDIT)
        // The real one-second wait lets background work run, and idle() delivers what it posted,
        // so a rewrite of the record on opening would show in the next assertion.
        Thread.sleep(1000); idle()
        // Opening shows the paper's own skin without rewriting its thumbnail.
        assertEquals(before, stored()!!.let { it.modifyTime to it.thumbPath })
        compose.screen.tap("色板")
        assertEquals("请先进入实时模式", ShadowToast.getTextOfLatestToast())
        compose.screen.tap("背景")
        // The skin is chosen by its title in the dialog and stored as the enum's ordinal.
        ShadowDialog.getLatestDialog().window!!.decorView.tap(PaperSkin.Indigo.title)
        assertEquals(PaperSkin.Indigo.ordinal, stored()!!.skinIndex)
        // After an interrupted permission ask, the live-mode button still has to open its dialog.
        compose.interruptedPermissionAsk("PaperComposeFragment")
        compose.screen.tap("实时")
        assertEquals("开始实时传输笔迹", (ShadowDialog.getLatestDialog().window!!.decorView.text("开始实时传输笔迹"))!!.text)
    }

    @Test
    fun aLabelAddedFromTheDetailsIsSavedOnThePaper() {
        paper(key)
        open(Intent.ACTION_VIEW).screen.tap("详情")
        ShadowDialog.getLatestDialog().window!!.decorView.tap("+标签")
        // The intent started by the details dialog's label row is built into the real label
        // screen.
        val edit = Robolectric.buildActivity(LabelEditActivity::class.java, nextStarted()).setup().get()
        // The DONE editor action is what adds the typed text as a label, before the complete
        // button saves.
        edit.screen.first<EditText>().apply { setText("work"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        edit.findViewById<View>(R.id.btn_complete_button).performClick()
        idle()
        assertEquals(listOf("work"), stored()!!.labels!!.map { it.title })
    }

    /**
     * Realm hands out one instance per thread and closes it only when every user has closed it.
     * The test holds one while the label screen holds its own, then both let go.
     */
    @Test
    fun theLabelScreenLetsGoOfItsRealmWhenClosed() {
        Realm.getDefaultInstance().use { Paper.create(it, key) }
        val mine = Realm.getDefaultInstance()
        val edit = Robolectric.buildActivity(LabelEditActivity::class.java, Intent(app, LabelEditActivity::class.java).putExtra("createTime", key)).setup()
        mine.close()
        edit.pause().stop().destroy()
        // With every user gone the thread's instance is closed, so a new one is opened.
        Realm.getDefaultInstance().use { assertNotSame(mine, it) }
    }
}
