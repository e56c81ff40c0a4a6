@file:JvmName("PendoCommandKt")

package io.solritec.notepad.pendo

/**
 * Default response tag for commands built without an explicit one.
 */
internal const val TAG__RESP_COMMON: Byte = 0x23

/**
 * The single value byte that marks a successful common response.
 */
internal const val VALUE__RESP_SUCCESS: Byte = 0
