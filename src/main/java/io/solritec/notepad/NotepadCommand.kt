/*
 * Bundles a command's request bytes with a predicate that picks out its response bytes and a
 * handler that turns them into a Maybe result.
 */
package io.solritec.notepad

import io.reactivex.Maybe
import java.util.Arrays

const val COMMAND_TIMEOUT_MS = 2000L

abstract class NotepadCommand<Response>(
    val request: ByteArray,
    val intercept: ByteArray.() -> Boolean,
    val handle: ByteArray.() -> Maybe<Response>
) {
    companion object {
        fun <Response> onError(messageHead: String, response: ByteArray): Maybe<Response> =
            Maybe.error(NotepadError("$messageHead fail: response ${Arrays.toString(response)}"))
    }
}
