package io.solritec.notepad.wacom

import io.solritec.notepad.getUint16
import io.solritec.notepad.getUint8
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar

const val TAG = "WacomClient"

/**
 * Both bytes are equal, so byte order does not change the value: 0xDDDD reads as 56797.
 */
val LOST_POINT = ByteBuffer.wrap(byteArrayOf(0xDD.toByte(), 0xDD.toByte())).order(ByteOrder.LITTLE_ENDIAN).getUint16()
val END_POINT = ByteBuffer.wrap(byteArrayOf(0xFF.toByte(), 0xFF.toByte())).order(ByteOrder.LITTLE_ENDIAN).getUint16()

const val SAMPLE_INTERVAL_MS = 5

// Reads one BCD-encoded byte as a decimal number
private fun ByteBuffer.getHexDecimal(): Int = getUint8().let { (it / 16) * 10 + (it % 16) }

// Encodes a two-digit decimal number as one BCD byte
private fun Int.getDecimalHex(): Byte = ((this / 10) * 16 + (this % 10)).toByte()

/**
 * Reads six BCD bytes: year after 2000, month 1-12, day, hour, minute, second.
 */
fun ByteBuffer.getBufferDate(): Long {
    val calendar = Calendar.getInstance()
    // Calendar months are 0-based, so the stored month is lowered by one.
    calendar.set(getHexDecimal() + 2000, getHexDecimal() - 1, getHexDecimal(),
            getHexDecimal(), getHexDecimal(), getHexDecimal())
    return calendar.timeInMillis
}

fun Long.getDateBuffer(): ByteBuffer {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this

    // Inverse of getBufferDate; each field must fit two BCD digits, so the year must be 2000-2099.
    val byteArray = byteArrayOf((calendar.get(Calendar.YEAR) - 2000).getDecimalHex(),
            (calendar.get(Calendar.MONTH) + 1).getDecimalHex(),
            calendar.get(Calendar.DAY_OF_MONTH).getDecimalHex(),
            calendar.get(Calendar.HOUR_OF_DAY).getDecimalHex(),
            calendar.get(Calendar.MINUTE).getDecimalHex(),
            calendar.get(Calendar.SECOND).getDecimalHex())
    return ByteBuffer.wrap(byteArray)
}
