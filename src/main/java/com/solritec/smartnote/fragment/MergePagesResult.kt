/*
 * Runs on the UI thread after a merge: it closes the progress dialog, shows a success or failure
 * toast and leaves selection mode.
 */
package com.solritec.smartnote.fragment

import android.widget.Toast
import com.solritec.smartnote.R

internal class MergePagesResult(private val task: MergePagesTask, private val isSuccess: Boolean) : Runnable {

    override fun run() {
        with(task.fragment) {
            progressDialog.dismiss()
            val successId = if (isSuccess) R.string.merge_success else R.string.merge_failed
            Toast.makeText(activity, successId, Toast.LENGTH_SHORT).show()
            // The selection is emptied before it is assigned, so selectData is set from an empty
            // selection when the adapter redraws.
            selection.clear()
            selectData = selection
            actionMode = false
            paperAdapter.notifyDataSetChanged()
        }
    }

}
