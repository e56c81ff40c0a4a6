/*
 * Tag-length-value record, laid out as one tag byte, one length byte, then the value bytes.
 */
package io.solritec.notepad

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okio.ByteString

internal data class TagValue(val tag: Byte, val value: ByteArray) {

  /**
   * Parses a record. For example, [0x23, 1, 0] gives tag 0x23 and value [0].
   */
  constructor(bytes: ByteArray) : this(bytes.first(), ByteString.of(bytes, 2, bytes[1].toInt()).toByteArray())

  val valueBuffLE get() = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)

  val bytes
    get() = ByteBuffer
        .allocate(value.size + 2 + 0)
        .put(tag)
        .put(value.size.toByte())
        .put(value)
        .array()
}
