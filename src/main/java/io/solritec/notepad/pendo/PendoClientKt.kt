@file:JvmName("PendoClientKt")

package io.solritec.notepad.pendo

import io.solritec.notepad.uint32
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

internal const val TAG = "PendoClient"

/*
 * Reads a little-endian uint32 UNIX timestamp in seconds and returns it in milliseconds.
 */
val ByteBuffer.bufferDate: Long get() {
  // Seconds become milliseconds, so 1,000 gives 1,000,000.
  return  order(ByteOrder.LITTLE_ENDIAN).uint32
    .let { TimeUnit.SECONDS.toMillis(it) }
}

/*
 * Writes a millisecond timestamp as a little-endian 4-byte seconds value.
 */
val Long.dateBuffer: ByteBuffer get() =
    TimeUnit.MILLISECONDS.toSeconds(this).toInt().let {
      // Sub-second milliseconds are truncated. The returned buffer sits at position 4, so rewind
      // it or use array() to read it.
      ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(it)
    }
