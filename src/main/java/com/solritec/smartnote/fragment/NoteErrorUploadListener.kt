package com.solritec.smartnote.fragment

import android.widget.Toast
import com.solritec.smartnote.dialog.NoteExceptionFragment

internal class NoteErrorUploadListener(private val fragment: NoteBrowseFragment) : NoteExceptionFragment.UploadBugListener {
    override fun onSuccess() {
        // Success is posted to the UI thread. Failure shows its toast on the calling thread.
        fragment.activity!!.runOnUiThread {
            Toast.makeText(fragment.activity, "上传成功", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure() {
        Toast.makeText(fragment.activity, "上传失败", Toast.LENGTH_SHORT).show()
    }
}
