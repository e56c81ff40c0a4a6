/*
 * Runs ShareService against a FakeServer to share a paper and download share files. Each test
 * calls one of ShareService's static helpers, which start the service by intent. runService then
 * builds the service from the last recorded intent, runs its command, and polls until a toast or
 * broadcast shows that the work ended. Results are read from that toast, the broadcast's status
 * extra, ShareManager's queries and the file on disk.
 */
package com.solritec.smartnote.service

import android.content.Intent
import com.solritec.api.ServerManager
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.smartnote.ShareManager
import com.solritec.smartnote.login
import com.solritec.smartnote.until
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
class ShareServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = FakeServer.start()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The base URL must point at this server before any request is made.
     */
    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    /** Runs the intent the last call started on ShareService, then waits for [done]. */
    private fun runService(done: () -> Boolean) {
        // Robolectric only records started services, so the service is built from the last
        // recorded intent and its command is run with start id 1.
        Robolectric.buildService(ShareService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds, idling the main looper so posted toasts and
        // broadcasts arrive; on timeout it simply returns and the assertion that follows reports
        // it.
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
    }

    @Test fun publishedShareIsListedCountedAndDownloads() {
        server.login("Ann")
        val pts = File(app.filesDir, "1.pts").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val thumb = File(app.filesDir, "1.thumb").apply { writeBytes(byteArrayOf(4)) }
        ShareService.uploadShareFile(app, SharedPaper().apply {
            ptsFileName = pts.path; thumbFileName = thumb.path; description = "Morning sketch"
            convertedText = "hello"; createTime = 1; shareTime = 2
        })
        runService { ShadowToast.getTextOfLatestToast() != null }
        // Only the first five characters of the description appear in the toast: Morning sketch
        // gives Morni.
        assertEquals("作品: <<Morni>> 分享成功", ShadowToast.getTextOfLatestToast())

        // single() also fails if more than one share was listed.
        val share = ShareManager.listShares(0, 10, 0, 0, "new").blockingGet().single()
        assertEquals("Morning sketch", share.shareContent)
        assertEquals("hello", share.paper.paperContent)
        assertEquals(0, share.likeCount)
        assertEquals(1, ShareManager.getShareCount().blockingGet())

        val out = File(app.filesDir, "got/1.pts")
        ShareService.getSharePaperFile(app, share.paper.paperUrl, out.path)
        runService { shadowOf(app).broadcastIntents.isNotEmpty() }
        assertTrue(shadowOf(app).broadcastIntents.last().getBooleanExtra("status", false))
        // The downloaded file must be byte for byte the uploaded one, and its broadcast must
        // report success.
        assertArrayEquals(pts.readBytes(), out.readBytes())
    }

    @Test fun errorPageIsNotADownloadedPaper() {
        val out = File(app.filesDir, "missing.pts")
        // No share is stored under this name, so the server answers with an error page rather than
        // a paper.
        ShareService.getSharePaperFile(app, "${server.ossEndpoint}/shares/none.pts", out.path)
        runService { shadowOf(app).broadcastIntents.isNotEmpty() }
        val result: Intent = shadowOf(app).broadcastIntents.single()
        assertFalse(result.getBooleanExtra("status", true))
        // A failed download must leave no file behind at the target path.
        assertFalse(out.exists())
    }

    @Test fun aPaperThatCannotBeWrittenIsAFailedDownload() {
        // A folder with the file's name makes the download target impossible to write.
        val taken = File(app.filesDir, "taken.pts").apply { mkdirs() } // a folder holds the name

        ShareService.getSharePaperFile(app, "${server.baseUrl}/img/paper.png", taken.path)
        runService { shadowOf(app).broadcastIntents.isNotEmpty() }

        assertFalse(shadowOf(app).broadcastIntents.single().getBooleanExtra("status", true))
    }

    @Test fun sharingADeletedPaperFailsWithoutEndingTheService() {
        server.login("Ann")
        // No paper is saved under id 42, so this share fails.
        ShareService.uploadShareFile(app, 42L, "gone")
        val service = Robolectric.buildService(ShareService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1)
        ShareService.getSharePaperFile(app, "${server.ossEndpoint}/shares/none.pts", File(app.filesDir, "none.pts").path)
        // The second request goes to the same service instance as start id 2, so it can only
        // answer if the failed share did not end the service.
        service.withIntent(shadowOf(app).allStartedServices.last()).startCommand(0, 2)

        // The same worker answers the next request.
        assertTrue(until { shadowOf(app).broadcastIntents.isNotEmpty() })
    }
}
