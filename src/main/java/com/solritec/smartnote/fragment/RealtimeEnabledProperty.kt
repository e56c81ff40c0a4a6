/*
 * Delegated Boolean property where each assignment enables or disables the real-time, color and
 * thickness toolbar items and their icons together.
 */
package com.solritec.smartnote.fragment

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class RealtimeEnabledProperty(val initialValue: Boolean,
                              initializer: Boolean,
                              val fragment: PaperComposeFragment) : ObservableProperty<Boolean>(initializer) {
    /**
     * Posting to the UI thread lets any thread assign the value, but it throws if the fragment has
     * no activity.
     */
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) = fragment.activity!!.runOnUiThread {
        fragment.run {
            itemRealtime.isEnabled = newValue
            itemRealtimeIcon.isEnabled = newValue
            itemColor.isEnabled = newValue
            itemColorIcon.isEnabled = newValue
            itemThickness.isEnabled = newValue
            itemThicknessIcon.isEnabled = newValue
        }
    }
}
