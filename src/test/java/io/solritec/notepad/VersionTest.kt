/*
 * Checks that Version.bytes holds only the parts that were given, so Version(1, patch = 3) gives
 * two bytes.
 */
package io.solritec.notepad

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class VersionTest {
    @Test
    fun versionBytesKeepOnlyTheGivenParts() {
        assertArrayEquals(byteArrayOf(1, 2, 3), Version(1, 2, 3).bytes)
        assertArrayEquals(byteArrayOf(1, 3), Version(1, patch = 3).bytes)
        assertArrayEquals(byteArrayOf(4), Version(4).bytes)
    }
}
