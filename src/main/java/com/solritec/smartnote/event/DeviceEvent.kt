/*
 * Wraps each kind of device reading in a subtype of one sealed event type.
 */
package com.solritec.smartnote.event

import io.solritec.notepad.BatteryInfo
import io.solritec.notepad.MemoSummary
import io.solritec.notepad.VersionInfo

sealed class DeviceEvent {
    class DeviceNameEvent(val name: String) : DeviceEvent()

    /**
     * Battery and version payloads are var, so holders may swap them after construction.
     */
    class BatteryInfoEvent(var batteryInfo: BatteryInfo) : DeviceEvent()

    class MemoSummaryEvent(val memoSummary: MemoSummary) : DeviceEvent()

    class VersionInfoEvent(var versionInfo: VersionInfo) : DeviceEvent()
}
