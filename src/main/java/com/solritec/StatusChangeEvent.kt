/*
 * Wraps one NotepadManagerStatus so it can be passed around as an event.
 */
package com.solritec

class StatusChangeEvent(val status: NotepadManagerStatus)
