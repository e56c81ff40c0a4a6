/*
 * Exception with a nullable message, raised through Maybe.error when a command's response signals
 * failure.
 */
package io.solritec.notepad

class NotepadError(message: String?) : Exception(message)
