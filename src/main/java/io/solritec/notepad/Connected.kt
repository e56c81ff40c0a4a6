/*
 * Singleton notepad state for an established connection, cause unknown.
 */
package io.solritec.notepad

object Connected : NotepadState() {
  override val cause = NotepadState.Cause.Unknown
}
