package com.solritec.smartnote.service

import com.solritec.api.ServerManager
import com.solritec.smartnote.App
import com.solritec.smartnote.StorageManager
import com.solritec.smartnote.SyncManager
import com.solritec.smartnote.cloud.NoteConfig
import com.solritec.smartnote.login
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.PrefSettings
import com.solritec.smartnote.util.PreferenceUtils
import io.realm.Realm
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
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    private val server = FakeServer.start()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    private fun remoteIdOf(key: Long) = Realm.getDefaultInstance().use { realm ->
        realm.where(Paper::class.java).equalTo(Paper.KEY, key).findFirst()?.remoteId
    }

    @Test fun twoWaySyncUploadsANewPaperAndDownloadsARemoteOne() {
        server.login("Ann")
        PreferenceUtils.prefSettings = PrefSettings().apply { isCloudSyncEnabled = true }
        // Paper 2 was put up from another device and is not here.
        val remote = Paper.getFileBy(app, 2L)
        App.engine.createPackage(remote).apply { createPart("Text"); save(); close() }
        StorageManager.fetchStorageConfig().blockingAwait()
        val note = SyncManager.createNote(2L).blockingGet()
        SyncManager.uploadPaperFile("2.pts", remote.path, note.id, "", 5L, "", NoteConfig(0, 0)).blockingSubscribe()
        val remoteBytes = remote.readBytes()
        remote.delete()
        // Paper 1 is new here.
        Realm.getDefaultInstance().use { realm ->
            val paper = Paper.create(realm, 1L)
            realm.executeTransaction { paper.thumbPath = File(app.filesDir, "1.thumb").apply { writeBytes(byteArrayOf(1)) }.path }
        }
        Paper.getFileBy(app, 1L).writeBytes(byteArrayOf(7, 7))

        SyncService.fetchConfig(app)
        Robolectric.buildService(SyncService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 10_000
        while ((remoteIdOf(1L) == null || remoteIdOf(2L) == null) && System.currentTimeMillis() < end) Thread.sleep(50)

        assertEquals(note.id, remoteIdOf(2L))
        assertArrayEquals(remoteBytes, Paper.getFileBy(app, 2L).readBytes())
        val uploaded = SyncManager.listNotes(0L, 0, 100).blockingGet().single { it.createTime == 1L }
        assertEquals(uploaded.id, remoteIdOf(1L))
        assertEquals(1L, uploaded.lastModify)
    }
}
