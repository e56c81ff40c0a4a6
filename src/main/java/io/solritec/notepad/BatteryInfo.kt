/*
 * Battery reading pairing a charge percentage with its charging flag.
 */
package io.solritec.notepad

data class BatteryInfo(
    val percent: Int,
    val charging: Boolean
)
