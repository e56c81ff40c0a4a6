package com.solritec.smartnote.dialog

import android.support.v4.app.Fragment
import android.widget.Toast

class NoteErrorUploadListener(private val fragment: Fragment) : NoteExceptionFragment.UploadBugListener {

    override fun onSuccess() {
        // The toasts are posted to the UI thread; activity!! throws if the fragment is detached.
        fragment.activity!!.runOnUiThread {
            Toast.makeText(fragment.activity, "上传成功", Toast.LENGTH_SHORT).apply { show() }
        }
    }

    override fun onFailure() {
        fragment.activity!!.runOnUiThread {
            Toast.makeText(fragment.activity, "上传失败", Toast.LENGTH_SHORT).apply { show() }
        }
    }
}
