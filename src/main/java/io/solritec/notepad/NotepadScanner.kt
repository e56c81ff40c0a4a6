/*
 * Wraps the system Bluetooth LE scanner so callers can start and stop a scan and receive matching
 * devices through a settable callback. Each single scan result is checked with
 * NotepadClient.support. Accepted results become a NotepadScanResult holding the device name,
 * address, manufacturer data and RSSI. Failures and batch results are only logged, and accepted
 * results arriving while callback is null are dropped.
 */
package io.solritec.notepad

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log

internal class NotepadScanner(context: Context) {

  private val TAG = "NotepadScanner"

  private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

  private val scanCallback = object : ScanCallback() {
    override fun onScanFailed(errorCode: Int) {
      Log.v(TAG, "onScanFailed: $errorCode")
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
      Log.v(TAG, "onScanResult: $callbackType + $result")
      // A result without a device throws here, on the scanner's callback thread.
      val scanDevice = result?.device ?: throw TypeCastException("null cannot be cast to non-null type android.bluetooth.BluetoothDevice")

      scanDevice.bondState
      if (NotepadClient.support(result)) {
        callback?.onScanResult(NotepadScanResult(scanDevice.name, scanDevice.address, result.manufacturerData!!, result.rssi))
      }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
      Log.v(TAG, "onBatchScanResults: $results")
    }
  }

  fun startScan() {
    // Start and stop pass the same scanCallback instance, which stopScan needs to find the running
    // scan.
    bluetoothManager.adapter.bluetoothLeScanner.startScan(scanCallback)
  }

  fun stopScan() {
    bluetoothManager.adapter.bluetoothLeScanner.stopScan(scanCallback)
  }

  interface Callback {
    fun onScanResult(result: NotepadScanResult)
  }

  var callback: Callback? = null
}
