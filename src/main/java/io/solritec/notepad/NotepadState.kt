/*
 * Sealed base for notepad states; each subclass reports a Cause: Unknown, Unauthorized or
 * Unconfirmed.
 */
package io.solritec.notepad

sealed class NotepadState {
  abstract val cause: Cause

  enum class Cause {
    Unknown,
    Unauthorized,
    Unconfirmed
  }
}
