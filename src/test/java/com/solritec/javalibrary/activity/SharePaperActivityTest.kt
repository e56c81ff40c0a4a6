/*
 * Drives the shared-paper screen against a FakeServer. Each test publishes one share as Bob, reads
 * it back through ShareManager.listShares and opens SharePaperActivity with it. The first test
 * walks the bottom menu through three actions: play (which downloads through ShareService, then
 * starts PlaybackActivity), text recognition (NotegraphActivity) and saving the image to the media
 * store. The second test checks that a permission result with no entries saves nothing.
 */
package com.solritec.javalibrary.activity

import android.Manifest
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solritec.api.ServerManager
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.javalibrary.share
import com.solritec.javalibrary.waitFor
import com.solritec.smartnote.ShareManager
import com.solritec.smartnote.activity.NotegraphActivity
import com.solritec.smartnote.playback.PlaybackActivity
import com.solritec.smartnote.service.ShareService
import com.solritec.smartnote.util.PermissionRequest
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class SharePaperActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and tearDown
     * stops it.
     */
    private val server = FakeServer.start()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Points the app's API client at this server before the activity makes any request.
     */
    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    /** The bottom menu item titled [title]. */
    private fun View.item(title: String): View? =
        if (this is TextView && text == title) parent as View
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).item(title) } }

    @Test fun downloadsThePaperThenPlaysItShowsItsTextAndSavesItsImage() {
        server.share("Bob", "a cat")
        // single() fails unless the server lists exactly one share, which holds only because the
        // server is fresh.
        val paper = SharedPaper(ShareManager.listShares(0, 20, 0, 0, "new").blockingGet().single())
        val activity = Robolectric.buildActivity(SharePaperActivity::class.java, Intent().also { SharedPaper.setExtras(it, paper) }).setup().get()
        val root = activity.window.decorView
        // The first press only starts the download: the toast is checked here, and the started
        // service is run below.
        root.item("播放")!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("正在下载Paper文件，请稍等", ShadowToast.getTextOfLatestToast())

        // Robolectric records started services without running them, so the last one is built and
        // started by hand to do the download.
        Robolectric.buildService(ShareService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1)
        // Play is pressed again on each poll until it starts an activity, which happens only once
        // the downloaded file is in place.
        waitFor { root.item("播放")!!.performClick(); ShadowLooper.idleMainLooper(); shadowOf(activity).peekNextStartedActivity() != null }
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, play.component!!.className)
        // The downloaded file holds the bytes that share() uploaded as the .pts.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(play.getStringExtra("file_path")!!).readBytes())

        root.item("识别")!!.performClick()
        ShadowLooper.idleMainLooper()
        val text = shadowOf(activity).nextStartedActivity
        assertEquals(NotegraphActivity::class.java.name, text.component!!.className)
        // The recognized text is the x:content value that share() sent with the upload.
        assertEquals("text of a cat", text.getStringExtra(Intent.EXTRA_TEXT))

        // Granted up front, so the save goes ahead without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        root.item("下载")!!.performClick()
        // The save completes asynchronously, so the test polls for its toast.
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("保存到") }
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.last().uri)
    }

    /**
     * Without the permission, pressing download asks for it, and the test then delivers the
     * request's result by hand.
     */
    @Test fun anInterruptedPermissionRequestSavesNothing() {
        server.share("Bob", "a cat")
        val paper = SharedPaper(ShareManager.listShares(0, 20, 0, 0, "new").blockingGet().single())
        val activity = Robolectric.buildActivity(SharePaperActivity::class.java, Intent().also { SharedPaper.setExtras(it, paper) }).setup().get()
        activity.window.decorView.item("下载")!!.performClick()
        ShadowLooper.idleMainLooper()
        // The system answers an interrupted request with no results.
        activity.supportFragmentManager.findFragmentByTag("SharePaperViewFragment")!!
            .onRequestPermissionsResult(PermissionRequest.WRITE_EXTERNAL_STORAGE.requestCode, arrayOf(), IntArray(0))
        // Runs whatever the result handler posted before the inserts are counted.
        ShadowLooper.idleMainLooper()
        assertEquals(0, shadowOf(app.contentResolver).insertStatements.size)
    }
}
