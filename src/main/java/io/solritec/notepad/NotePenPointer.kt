/*
 * Serializable pen sample; create decodes raw little-endian bytes into samples, with t fixed at
 * -1.
 */
package io.solritec.notepad

import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class NotePenPointer(val x: Int, val y: Int, val t: Long, val p: Int) : Serializable {
  companion object {
    fun create(bytes: ByteArray): Array<NotePenPointer> {
      val data = ByteBuffer.wrap(bytes).apply {
        order(ByteOrder.LITTLE_ENDIAN)
      }
      // Each pointer is three little-endian uint16 values: x, y, pressure
      return (bytes.size / 6).let {
        Array(it) {
          NotePenPointer(data.uint16, data.uint16, -1, data.uint16)
        }
      }
    }
  }
}
