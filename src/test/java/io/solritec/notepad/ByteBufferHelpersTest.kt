/*
 * Tests the ByteBuffer and ByteArray helpers. These are unsigned little-endian reads that move the
 * buffer position, a prefix check, tag-length-value framing, CRC-32 and CRC-16, and the date
 * codecs of the pendo and wacom packages, which are imported under aliases because both packages
 * use the same names.
 */
package io.solritec.notepad

import io.solritec.notepad.pendo.bufferDate as pendoDate
import io.solritec.notepad.pendo.dateBuffer as pendoBuffer
import io.solritec.notepad.wacom.bufferDate as wacomDate
import io.solritec.notepad.wacom.dateBuffer as wacomBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Takes Ints so values above 127, such as 0xFF, can be written; toByte wraps them into signed
 * bytes.
 */
private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

class ByteBufferHelpersTest {
    private fun le(vararg b: Int) = ByteBuffer.wrap(bytes(*b)).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun readsFramesChecksumsAndDates() {
        // The reads take bytes in turn: uint8 takes FF (255), uint16 takes FE FF (0xFFFE), uint32
        // takes four FF bytes, and the two bool reads take 1 then 2, which the test expects to
        // give true then false.
        le(0xFF, 0xFE, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 1, 2).run {
            assertEquals(255, uint8)
            assertEquals(0xFFFE, uint16)
            assertEquals(0xFFFFFFFFL, uint32)
            assertTrue(bool)
            assertFalse(bool)
        }
        assertTrue(bytes(1, 2, 3).startWith(bytes(1, 2)))
        assertFalse(bytes(1).startWith(bytes(1, 2)))
        assertFalse(bytes(1, 2).startWith(bytes(2)))

        // The layout is tag 0x23, then length 1, then value [0]; the trailing 9 lies past the
        // length and is not part of the value.
        TagValue(bytes(0x23, 1, 0, 9)).run { assertEquals(0x23.toByte(), tag); assertArrayEquals(bytes(0), value) }
        assertArrayEquals(bytes(0x11, 2, 7, 8), TagValue(0x11, bytes(7, 8)).bytes)

        val check = ByteBuffer.wrap("123456789".toByteArray())
        // These are the standard check values for "123456789": CRC-32 0xCBF43926 and CRC-16/ARC
        // 0xBB3D, each given low byte first. The same buffer is read for both.
        assertArrayEquals(bytes(0x26, 0x39, 0xF4, 0xCB), check.crc32)
        assertArrayEquals(bytes(0x3D, 0xBB), check.crc16)

        // Pendo: u32 LE seconds; Wacom: six BCD bytes YY MM DD hh mm ss
        assertEquals(1_000_000L, le(0xE8, 3, 0, 0).pendoDate)
        // 1_000_999 ms becomes 1000 s (0x03E8), so the encoder drops the milliseconds.
        assertArrayEquals(bytes(0xE8, 3, 0, 0), 1_000_999L.pendoBuffer.array())
        // Calendar months count from 0, so 1 is February; the date uses the default time zone.
        val date = Calendar.getInstance().apply { set(2024, 1, 29, 13, 5, 9); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertArrayEquals(bytes(0x24, 0x02, 0x29, 0x13, 0x05, 0x09), date.wacomBuffer.array())
        assertEquals(date, date.wacomBuffer.wacomDate)
    }
}
