/*
 * Passes each BLE scan result through NotepadClient.support and hands the device name, address,
 * manufacturer data and RSSI of every accepted one to the optional callback. Scan failures and
 * batch results are only logged and reach no caller.
 */
package io.solritec.notepad

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

private const val TAG = "NotepadScanCallback"

class NotepadScanCallback : ScanCallback() {

    /**
     * While this is null, supported results are dropped without a NotepadScanResult ever being
     * built.
     */
    var callback: ((scanResult: NotepadScanResult) -> Unit)? = null

    override fun onScanFailed(errorCode: Int) {
        Log.v(TAG, "onScanFailed: $errorCode")
    }

    override fun onScanResult(callbackType: Int, scanResult: ScanResult?) {
        Log.v(TAG, "onScanResult: $callbackType + $scanResult")

        (scanResult?.device as BluetoothDevice).bondState

        if (!NotepadClient.support(scanResult)) return

        callback?.invoke(
            NotepadScanResult(
                scanResult.device.name,
                scanResult.device.address,
                scanResult.manufacturerData!!,
                scanResult.rssi
            )
        )
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        Log.v(TAG, "onBatchScanResults: $results")
    }
}
