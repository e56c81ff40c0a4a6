package com.solritec.smartnote.util

import com.google.gson.annotations.SerializedName

class PrefSettings {
    // Stored as the raw value so it serializes as a plain number
    @SerializedName("pressureThreshold")
    private var _pressureThreshold = PressureThreshold.Middle.rawValue
    /**
     * first throws if the stored raw value matches no PressureThreshold, for example 300.
     */
    var pressureThreshold: PressureThreshold
        get() = PressureThreshold.values().first { it.rawValue == _pressureThreshold }
        set(value) {
            _pressureThreshold = value.rawValue
        }

    var isCloudSyncEnabled = false
}
