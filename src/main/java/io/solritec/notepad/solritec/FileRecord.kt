/*
 * Parses one Motorola S-record text line into its record type, load address and data bytes,
 * checking the byte count and checksum in the secondary constructor and throwing
 * InvalidParameterException on mismatch.
 */
package io.solritec.notepad.solritec

import java.security.InvalidParameterException
import kotlin.experimental.inv
import kotlin.properties.Delegates
import okio.ByteString

class FileRecord private constructor() {

    var header: String by Delegates.notNull()
    var address: Long by Delegates.notNull()
    var data: ByteArray by Delegates.notNull()

    constructor(line: String) : this() {
        header = line.substring(0..1)
        // The count covers address, data and checksum bytes, so it must equal the decoded length
        // of everything after it.
        val size = line.substring(2..3).toInt(16)
        val value = ByteString.decodeHex(line.substring(4))
        if (size != value.size()) {
            throw InvalidParameterException("Invalid value size")
        }
        // S2 and S3 use 3- and 4-byte addresses; all other types, including unknown ones, use 2.
        val addressSize: Int = when (header) {
            RECORD_TYPE_DATA_1 -> 2
            RECORD_TYPE_DATA_2 -> 3
            RECORD_TYPE_DATA_3 -> 4
            RECORD_TYPE_HEADER -> 2
            RECORD_TYPE_TERMINATION -> 2
            else -> 2
        }
        address = value.substring(0, addressSize).hex().toLong(16)
        data = value.substring(addressSize, value.size() - 1).toByteArray()
        val checksum = value.getByte(value.size() - 1)
        // Wrapping byte sum of count, address and data; for S1030000FC that is 03+00+00=03, whose
        // complement FC matches.
        val sum = ByteString.decodeHex(line.substring(2)).toByteArray().dropLast(1).reduce { acc, i -> (acc + i).toByte() }
        if (!(sum.inv() == checksum)) {
            throw InvalidParameterException("Invalid checksum")
        }
    }

    companion object {
        val RECORD_TYPE_HEADER = "S0"
        val RECORD_TYPE_DATA_1 = "S1"
        val RECORD_TYPE_DATA_2 = "S2"
        val RECORD_TYPE_DATA_3 = "S3"
        val RECORD_TYPE_TERMINATION = "S8"

        val RECORD_TYPE_DATAs = arrayOf(RECORD_TYPE_DATA_1, RECORD_TYPE_DATA_2, RECORD_TYPE_DATA_3)
    }
}
