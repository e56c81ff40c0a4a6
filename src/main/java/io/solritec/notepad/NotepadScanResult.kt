/*
 * Parcelable record of one scan hit; @JvmOverloads lets Java callers omit rssi, or both rssi and
 * name.
 */
package io.solritec.notepad

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NotepadScanResult @JvmOverloads constructor(
    val name: String? = null,
    val address: String,
    val data: ByteArray,
    val rssi: Int = 0
): Parcelable
