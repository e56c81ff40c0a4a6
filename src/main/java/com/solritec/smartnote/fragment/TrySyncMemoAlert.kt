/*
 * Shows the fragment's sync alert with a count, posted to the UI thread.
 */
package com.solritec.smartnote.fragment

internal class TrySyncMemoAlert(private val consumer: TrySyncMemoConsumer, private val syncCount: Int?) : Runnable {

    override fun run() {
        consumer.fragment.showSyncAlert(syncCount)
    }

}
