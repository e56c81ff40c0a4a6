/*
 * Disconnected state carrying a per-instance cause, unknown unless given.
 */
package io.solritec.notepad

class Disconnected(
    _cause: NotepadState.Cause = NotepadState.Cause.Unknown
) : NotepadState() {
  override val cause: NotepadState.Cause = _cause
}
