package io.solritec.util.zip

/**
 * CRC-16/ARC (polynomial 0x8005, reflected, initial value 0), read like java.util.zip.CRC32:
 * update() with the bytes, then value. "123456789" gives 0xBB3D.
 */
class CRC16 {
    var value = 0L
        private set

    fun update(bytes: ByteArray) {
        var crc = value.toInt()
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        value = crc.toLong()
    }
}
