package com.solritec.smartnote.provider

import android.os.Environment
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageProviderTest {
    /** J34: an image saved in Pictures is shared as a content URI that the provider resolves to it. */
    @Test
    fun picturesFileIsReadThroughItsContentUri() {
        val context = RuntimeEnvironment.getApplication()
        // As on a phone, the public folders lie in external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val file = File(dir, "paper.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val uri = context.getUriForFile(file)
        assertEquals("content", uri.scheme)
        assertEquals("com.solritec.smartnote.image", uri.authority)
        context.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("paper.png", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
    }
}
