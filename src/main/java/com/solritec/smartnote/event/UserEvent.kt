/*
 * Signals a login state change; the singleton object carries no new-state data.
 */
package com.solritec.smartnote.event

sealed class UserEvent {
    object LoginStateChange : UserEvent()
}
