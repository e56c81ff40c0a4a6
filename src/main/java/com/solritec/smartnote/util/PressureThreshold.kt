/*
 * Three pressure levels, each paired with the raw number PrefSettings persists.
 */
package com.solritec.smartnote.util

enum class PressureThreshold(val rawValue: Int) {
    Light(0), Middle(200), Heavy(400)
}
