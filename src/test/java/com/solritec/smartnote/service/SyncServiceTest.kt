/*
 * Robolectric tests that drive SyncService end to end against one FakeServer shared by the class.
 * Each test logs a user in at the server, sets the cloud-sync preference and fetches the storage
 * config. It then seeds remote notes through SyncManager uploads and local Papers through Realm
 * and files, and starts the service. It then polls with until until the Realm remoteIds, the local
 * files or the server's note list show the expected result. The config fetch comes before any
 * upload in every test, and sync relies on SyncService.fetchConfig having started a service,
 * because runStarted picks the last service the app started.
 */
package com.solritec.smartnote.service

import com.solritec.api.ServerManager
import android.content.Intent
import com.solritec.smartnote.App
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.fragment.screen
import com.solritec.smartnote.fragment.tap
import com.solritec.smartnote.StorageManager
import com.solritec.smartnote.SyncManager
import com.solritec.smartnote.cloud.NoteConfig
import com.solritec.smartnote.login
import com.solritec.smartnote.until
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.PrefSettings
import com.solritec.smartnote.util.PreferenceUtils
import io.realm.Realm
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    companion object {
        // One server for the class: SyncManager keeps the OSS client of the first storage endpoint it is given.
        private val server = FakeServer.start()
        @JvmStatic @AfterClass fun tearDown() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * ServerManager.baseUrl is global, so it is set again before each test to point at the shared
     * server.
     */
    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }

    /**
     * Gives null both when no Paper has this key and when the paper has not been linked to a note
     * yet; use closes the Realm instance afterwards.
     */
    private fun remoteIdOf(key: Long) = Realm.getDefaultInstance().use { realm ->
        realm.where(Paper::class.java).equalTo(Paper.KEY, key).findFirst()?.remoteId
    }

    @Test fun twoWaySyncUploadsANewPaperAndDownloadsARemoteOne() {
        server.login("Ann")
        PreferenceUtils.prefSettings = PrefSettings().apply { isCloudSyncEnabled = true }
        // Paper 2 was put up from another device and is not here.
        val remote = Paper.getFileBy(app, 2L)
        // Builds a package with one Text part at paper 2's own local path so it can be uploaded;
        // it is deleted below so only the server holds it.
        App.engine.createPackage(remote).apply { createPart("Text"); save(); close() }
        StorageManager.fetchStorageConfig().blockingAwait()
        // The note's createTime is 2, the same number as the paper key, and it is uploaded with
        // lastModify 5.
        val note = SyncManager.createNote(2L).blockingGet()
        SyncManager.uploadPaperFile("2.pts", remote.path, note.id, "", 5L, "", NoteConfig(0, 0)).blockingSubscribe()
        // The bytes are kept so the file downloaded for paper 2 can be compared with them after
        // the local copy is deleted.
        val remoteBytes = remote.readBytes()
        remote.delete()
        // Paper 1 is new here.
        Realm.getDefaultInstance().use { realm ->
            val paper = Paper.create(realm, 1L)
            // Gives the new paper a one-byte thumbnail file next to the two-byte points file
            // written below.
            realm.executeTransaction { paper.thumbPath = File(app.filesDir, "1.thumb").apply { writeBytes(byteArrayOf(1)) }.path }
        }
        Paper.getFileBy(app, 1L).writeBytes(byteArrayOf(7, 7))

        // The user's "cloud backup" row starts it.
        Robolectric.buildActivity(SettingsActivity::class.java, Intent().putExtra("fragment_tag", "SoftwareSettingsFragment"))
                .setup().get().screen.tap("点击云备份")
        // The tap above is what starts the service that runStarted then runs.
        runStarted()
        assertTrue(until { remoteIdOf(1L) != null && remoteIdOf(2L) != null })

        // The downloaded paper takes the id of the note that was already on the server.
        assertEquals(note.id, remoteIdOf(2L))
        assertArrayEquals(remoteBytes, Paper.getFileBy(app, 2L).readBytes())
        // The uploaded note is found by createTime 1, the key of the local paper, and is expected
        // to carry lastModify 1.
        val uploaded = SyncManager.listNotes(0L, 0, 100).blockingGet().single { it.createTime == 1L }
        assertEquals(uploaded.id, remoteIdOf(1L))
        assertEquals(1L, uploaded.lastModify)
    }

    /** Runs the SyncService the app started last, as the system would. */
    private fun runStarted() =
            Robolectric.buildService(SyncService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1).get()

    private fun sync(): SyncService {
        SyncService.fetchConfig(app)
        return runStarted()
    }

    private fun notes() = SyncManager.listNotes(0L, 0, 100).blockingGet()

    /**
     * This test first syncs with sync off, and nothing is uploaded. With sync on, the paper goes
     * up. After a local edit (modifyTime 9), the same note is updated. After a remote upload with
     * lastModify 20, that file replaces the local one.
     */
    @Test fun nothingMovesWithSyncOffAndTheNewerSideIsSentToTheOther() {
        server.login("Bob")
        StorageManager.fetchStorageConfig().blockingAwait()
        Realm.getDefaultInstance().use { realm ->
            val paper = Paper.create(realm, 1L)
            realm.executeTransaction { paper.thumbPath = File(app.filesDir, "1.thumb").apply { writeBytes(byteArrayOf(1)) }.path }
        }
        Paper.getFileBy(app, 1L).writeBytes(byteArrayOf(7, 7))

        PreferenceUtils.prefSettings = PrefSettings().apply { isCloudSyncEnabled = false }
        val off = sync()
        // isStoppedBySelf is true once the service has called stopSelf.
        assertTrue(until { shadowOf(off).isStoppedBySelf })
        assertTrue(notes().isEmpty())

        PreferenceUtils.prefSettings = PrefSettings().apply { isCloudSyncEnabled = true }
        sync()
        assertTrue(until { remoteIdOf(1L) != null })
        val note = notes().single()

        // Edited here: the same note takes the newer points.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { realm.where(Paper::class.java).equalTo(Paper.KEY, 1L).findFirst()!!.modifyTime = 9L }
        }
        sync()
        assertTrue(until { notes().single().lastModify == 9L })
        assertEquals(note.id, notes().single().id)

        // Edited on another device: the newer note comes down over the paper.
        val other = File(app.cacheDir, "other.pts")
        App.engine.createPackage(other).apply { createPart("Text"); save(); close() }
        // Same name and id as the existing note, but lastModify 20, which is newer than the
        // paper's 9.
        SyncManager.uploadPaperFile(note.name, other.path, note.id, "", 20L, "", NoteConfig(0, 0)).blockingSubscribe()
        sync()
        assertTrue(until { Realm.getDefaultInstance().use { realm -> realm.where(Paper::class.java).equalTo(Paper.KEY, 1L).findFirst()!!.modifyTime } == 20L })
        assertArrayEquals(other.readBytes(), Paper.getFileBy(app, 1L).readBytes())
    }

    /** A note put up from elsewhere: its points are [points], last modified at [lastModify]. */
    private fun remoteNote(createTime: Long, points: File, lastModify: Long = createTime) = SyncManager.createNote(createTime).blockingGet().also {
        SyncManager.uploadPaperFile("$createTime.pts", points.path, it.id, "", lastModify, "", NoteConfig(0, 0)).blockingSubscribe()
    }

    /**
     * Writes a saved package with a single Text part into the cache dir and returns its File.
     */
    private fun emptyPaper(name: String) = File(app.cacheDir, name).also { App.engine.createPackage(it).apply { createPart("Text"); save(); close() } }

    /**
     * 101 server notes exist and only the first 100 are linked locally, so note 101 is found only
     * if the sync reads past the first 100 notes it lists.
     */
    @Test fun notesPastTheFirstHundredComeDownToo() {
        server.login("Cy")
        PreferenceUtils.prefSettings = PrefSettings().apply { isCloudSyncEnabled = true }
        StorageManager.fetchStorageConfig().blockingAwait()
        val points = emptyPaper("points.pts")
        val ids = (1L..101L).map { remoteNote(it, points).id }
        // The first hundred are here and synced already.
        Realm.getDefaultInstance().use { realm ->
            (1L..100L).forEach { key -> Paper.create(realm, key).let { realm.executeTransaction { _ -> it.remoteId = ids[key.toInt() - 1] } } }
        }

        sync()

        assertTrue(until { remoteIdOf(101L) != null })
        assertEquals(ids.last(), remoteIdOf(101L))
    }

    /**
     * The server note has createTime 1 and lastModify 5, and the local paper 1 has modifyTime 9
     * and no remoteId. The test expects the paper to be linked to that same note, its edit
     * uploaded (lastModify 9), no second note made (single()) and the local bytes left alone.
     */
    @Test fun aPaperWhoseNoteIdWasNotKeptSendsItsNewerEditsUp() {
        server.login("Dee")
        PreferenceUtils.prefSettings = PrefSettings().apply { isCloudSyncEnabled = true }
        StorageManager.fetchStorageConfig().blockingAwait()
        // An earlier upload made the note, but its id was not stored here.
        val note = remoteNote(1L, emptyPaper("older.pts"), lastModify = 5L)
        Realm.getDefaultInstance().use { realm ->
            val paper = Paper.create(realm, 1L)
            realm.executeTransaction { paper.thumbPath = File(app.filesDir, "1.thumb").apply { writeBytes(byteArrayOf(1)) }.path; paper.modifyTime = 9L }
        }
        Paper.getFileBy(app, 1L).writeBytes(byteArrayOf(7, 7))

        sync()

        assertTrue(until { notes().single().lastModify == 9L && remoteIdOf(1L) != null })
        assertEquals(note.id, remoteIdOf(1L))
        assertArrayEquals(byteArrayOf(7, 7), Paper.getFileBy(app, 1L).readBytes())
    }
}
