/*
 * Singleton notepad state awaiting confirmation, reporting an unknown cause.
 */
package io.solritec.notepad

object AwaitConfirm : NotepadState() {
  override val cause = NotepadState.Cause.Unknown
}
