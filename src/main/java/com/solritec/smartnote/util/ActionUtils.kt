/*
 * Opens a note file in the playback screen when the file exists on disk; otherwise it shows a
 * short "file lost" toast.
 */
package com.solritec.smartnote.util

import android.content.Context
import android.widget.Toast

import com.solritec.smartnote.R
import com.solritec.smartnote.playback.PlaybackActivity

import java.io.File

import org.jetbrains.anko.startActivity

object ActionUtils {
    fun openRenderingPaper(context: Context, filePath: String) {
        if (File(filePath).exists())
            // The playback screen receives the path under the "file_path" extra.
            context.startActivity<PlaybackActivity>("file_path" to filePath)
        else
            Toast.makeText(context, R.string.note_file_lost, Toast.LENGTH_SHORT).show()
    }
}
