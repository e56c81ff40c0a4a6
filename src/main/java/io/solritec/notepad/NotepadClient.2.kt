package io.solritec.notepad

import android.bluetooth.le.ScanResult
import io.reactivex.Observable
import io.reactivex.Single
import io.solritec.util.zip.CRC16
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

val SERV__BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
val CHAR__BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

val PENDO_A5_PREFIX = byteArrayOf(0x50, 0x44, 0x41, 0x35)
val WACOM_CLR_PREFIX = byteArrayOf(0x55, 0x47, 0x2D, 0x43, 0x4C, 0x52)
val SOLRITEC_PREFIX = byteArrayOf(0x57, 0x44, 0x4D)

val DESC__CLIENT_CHAR_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * False when the receiver is shorter than the prefix; an empty prefix always matches.
 */
fun ByteArray.startWith(prefix: ByteArray): Boolean {
    if (size < prefix.size) return false
    return prefix.foldIndexed(true) { index, prefixFlag, byte ->
        if (!prefixFlag) false else this[index] == byte
    }
}

/**
 * Only a byte of exactly 1 reads as true.
 */
val ByteBuffer.bool: Boolean
    get() = get() == 1.toByte()

val ByteBuffer.uint8: Int
    get() = get().toInt().and(0xFF)

val ByteBuffer.uint16: Int
    get() = short.toInt().and(0xFFFF)

/**
 * Masking to Long keeps 0xFFFFFFFF as 4294967295 instead of -1.
 */
val ByteBuffer.uint32: Long
    get() = int.toLong().and(0xFFFFFFFF)

/**
 * Checksums the whole backing array, ignoring position and limit; the result is two little-endian
 * bytes.
 */
val ByteBuffer.crc16: ByteArray
    get() {
        val crc = CRC16()
        crc.update(array())
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(crc.value.toShort()).array()
    }

val ByteBuffer.crc32: ByteArray
    get() {
        val crc = CRC32()
        crc.update(array())
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc.value.toInt()).array()
    }

// Maps each item to a Single one after another and emits the results in order
fun <T, R> Observable<T>.concatMapSingle(mapper: (T) -> Single<R>): Observable<R> =
    Observable.create { emitter ->
        concatMapCompletable { mapper(it).doOnSuccess { emitter.onNext(it) }.toCompletable() }
            .subscribe({ emitter.onComplete() }, { emitter.onError(it) })
    }

// First manufacturer id (little endian) followed by its data
val ScanResult.manufacturerData: ByteArray?
    get() = scanRecord.manufacturerSpecificData?.run {
        // Null rather than empty when no manufacturer entry exists.
        if (size() == 0) null
        else ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(keyAt(0).toShort()).array() + valueAt(0)
    }
