package com.solritec.smartnote.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * File-private log tag, visible only to code in this file.
 */
private val TAG = "NoteReceiver"

/**
 * Registered by App at start for the Bluetooth adapter's state changes (an implicit broadcast that
 * manifest receivers no longer get); each new state is handed to bluetoothStateObservable.
 */
class NoteReceiver : BroadcastReceiver() {

    companion object {
        private val bluetoothState = PublishSubject.create<Int>()

        val bluetoothStateObservable: Observable<Int> = bluetoothState
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED)
            bluetoothState.onNext(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
    }
}
