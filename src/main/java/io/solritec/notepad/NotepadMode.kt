/*
 * Enumerates the two notepad modes, REALTIME and COMMON, as named constants.
 */
package io.solritec.notepad

enum class NotepadMode {
    REALTIME,
    COMMON
}
