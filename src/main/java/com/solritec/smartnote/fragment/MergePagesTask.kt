/*
 * Merges the given page files off the UI thread and writes the merged result. It then posts a
 * MergePagesResult carrying whether the write succeeded.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.util.PtsEditorUtils
import java.io.File

internal class MergePagesTask(val fragment: NoteBrowseFragment, private val files: Array<File>) : Runnable {

    override fun run() {
        val mergedFile = PtsEditorUtils.margePts(files)
        val isSuccess = PtsEditorUtils.writeFile(mergedFile)
        // If the fragment has no activity, no result is posted and the progress dialog stays open.
        fragment.activity?.runOnUiThread(MergePagesResult(this, isSuccess))
    }
}
