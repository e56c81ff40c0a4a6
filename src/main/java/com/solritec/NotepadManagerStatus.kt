/*
 * Models the notepad manager's connection states as a closed set. Only Disconnected can carry a
 * chosen cause; Connecting, AwaitConfirm and Connected always report NotepadState.Cause.Unknown.
 */
package com.solritec

import io.solritec.notepad.NotepadState

sealed class NotepadManagerStatus {
    abstract val cause: NotepadState.Cause

    /**
     * When no cause is given, the cause defaults to Unknown.
     */
    class Disconnected(override val cause: NotepadState.Cause = NotepadState.Cause.Unknown) : NotepadManagerStatus()

    object Connecting : NotepadManagerStatus() {
        override val cause: NotepadState.Cause = NotepadState.Cause.Unknown
    }

    object AwaitConfirm : NotepadManagerStatus() {
        override val cause: NotepadState.Cause = NotepadState.Cause.Unknown
    }

    object Connected : NotepadManagerStatus() {
        override val cause: NotepadState.Cause = NotepadState.Cause.Unknown
    }
}
