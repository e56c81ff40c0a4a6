/*
 * Opens the work detail screen for one share that Bob published on the Dots skin, then checks four
 * things: what the screen shows, liking before and after login, where the create-note button leads
 * for each pen connection state, and reporting from the share sheet. open() publishes the share
 * and reads it back as the only listed share, so each test needs the fresh server its instance
 * starts.
 */
package com.solritec.javalibrary.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solritec.NotepadManagerStatus
import com.solritec.StatusChangeEvent
import com.solritec.api.ServerManager
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.javalibrary.share
import com.solritec.javalibrary.waitFor
import com.solritec.smartnote.R
import com.solritec.smartnote.ShareManager
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.login
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.util.EventBusUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class WorkDetailActivityTest {
    private val server = FakeServer.start()

    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    private fun open(): WorkDetailActivity {
        // gender 2 and the Dots skin URL are the values the sex icon and the work background are
        // checked against.
        server.share("Bob", "a cat", PaperSkin.Dots.imageUrl, gender = 2)
        val paper = SharedPaper(ShareManager.listShares(0, 20, 0, 0, "new").blockingGet().single())
        return Robolectric.buildActivity(WorkDetailActivity::class.java, Intent().also { SharedPaper.setExtras(it, paper) }).setup().get()
    }

    /**
     * nextStartedActivity consumes the recorded intent, so each call reads the next started
     * activity.
     */
    private fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test fun showsTheWorkOnItsSkinAndLikesItOnceLoggedIn() {
        val activity = open()
        assertEquals("Bob", activity.findViewById<TextView>(R.id.publisherNickName).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sex_im).visibility)
        // The background is built from the local paper_dots drawable that matches the skin URL.
        assertEquals(R.drawable.paper_dots, shadowOf(activity.findViewById<View>(R.id.workPic_im).background).createdFromResId)
        val likes = activity.findViewById<TextView>(R.id.praise_tv)
        likes.performClick()
        // Before login, the press shows a toast instead of liking.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())

        server.login("Ann")
        likes.performClick()
        // The count updates only after the server answers, so the test polls for it.
        waitFor { likes.text == "1" }
        // The result intent carries the updated paper back to the caller, with likeCount 1.
        assertEquals(1, SharedPaper.getExtras(shadowOf(activity).resultIntent).likeCount)
        // The server's listing now marks the share as liked.
        assertTrue(ShareManager.listShares(0, 20, 0, 0, "new").blockingGet().single().like)
    }

    @Test fun createNoteFollowsThePenAndTheShareSheetReports() {
        val activity = open()
        val create = activity.findViewById<View>(R.id.btn_create_note)
        // The event is sticky, so the activity sees this state when the button is clicked after
        // posting.
        EventBusUtils.postSticky(StatusChangeEvent(NotepadManagerStatus.Connected))
        create.performClick()
        assertEquals(PaperActivity::class.java.name, nextStarted(activity))
        // Once disconnected, the same button leads to ConnectActivity instead.
        EventBusUtils.postSticky(StatusChangeEvent(NotepadManagerStatus.Disconnected()))
        create.performClick()
        assertEquals(ConnectActivity::class.java.name, nextStarted(activity))

        activity.findViewById<View>(R.id.common_share_btn).performClick()
        // The report entry of the share sheet opens ShareAccusationActivity with the shown paper.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.square_share_report).performClick()
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(ShareAccusationActivity::class.java.name, report.component!!.className)
        assertEquals("Bob", SharedPaper.getExtras(report).nickName)
    }
}
