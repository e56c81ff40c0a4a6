/*
 * Version whose bytes hold major, then minor and patch only when they are set, one byte each.
 */
package io.solritec.notepad

data class Version internal constructor(val major: Int, val minor: Int? = null, val patch: Int? = null) {
  val bytes
    get() = mutableListOf<Byte>(major.toByte()).apply {
      minor?.let { add(it.toByte()) }
      patch?.let { add(it.toByte()) }
    }.toByteArray()
}
