/*
 * Receives a count from an RxJava stream and branches on it: zero starts a memo sync directly, and
 * any other value, null included, shows an alert on the UI thread.
 */
package com.solritec.smartnote.fragment

import android.util.Log
import com.solritec.smartnote.NotepadManager
import io.reactivex.functions.Consumer

internal class TrySyncMemoConsumer(val fragment: NoteBrowseFragment) : Consumer<Int> {

    override fun accept(syncCount: Int?) {
        Log.d("NoteBrowseFragment","文件得个数"+syncCount)
        when (syncCount) {
            0 -> {
                // This throws if the fragment has no activity, because activity is forced to be
                // non-null.
                NotepadManager.trySyncMemo(fragment.activity!!)
            }
            else -> {
                fragment.activity?.runOnUiThread(TrySyncMemoAlert(this, syncCount))
            }
        }
    }

}
