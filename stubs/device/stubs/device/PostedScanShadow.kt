// Stands in for the radio behind the pen pad's adverts: Robolectric's scanner shadow hands the stored scan results
// to a callback inside startScan(), before a caller that starts the scan first can listen; a real scanner reports
// them later, from the Bluetooth stack. This shadow registers the scan and posts the results to the main looper.
package stubs.device

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers

@Implements(BluetoothLeScanner::class)
class PostedScanShadow : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        val stored = ReflectionHelpers.getField<MutableSet<ScanResult>>(this, "scanResults")
        val inRange = stored.toList()
        stored.clear()
        super.startScan(filters, settings, callback)
        stored.addAll(inRange)
        inRange.forEach { result ->
            Handler(Looper.getMainLooper()).post {
                if (callback in scanCallbacks && result in stored) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }
}
