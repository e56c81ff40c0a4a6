/*
 * Builds NotepadCommands from tag-value requests: each request is serialized with TagValue, a
 * reply is intercepted when its tag equals the expected response tag, and the handler maps it to a
 * Maybe.
 */
package io.solritec.notepad.wacom

import io.reactivex.Maybe
import io.solritec.notepad.NotepadCommand
import io.solritec.notepad.TagValue

private const val TAG__RESP_COMMON = 0xB3.toByte()
private const val VALUE__RESP_SUCCESS = 0x00.toByte()

class WacomCommand<Response> : NotepadCommand<Response> {
    constructor(request: ByteArray, intercept: (ByteArray) -> Boolean, handle: (ByteArray) -> Maybe<Response>)
            : super(request, intercept, handle)

    // Status-only variant: a reply whose value is exactly the single success byte completes empty,
    // and any other value goes to NotepadCommand.onError with messageHead.
    constructor(requestTag: Byte, requestValue: ByteArray, responseTag: Byte = TAG__RESP_COMMON, messageHead: String = "PENDO_COMMAND")
            : this(TagValue(requestTag, requestValue).bytes,
            { TagValue(it).tag == responseTag },
            { if (TagValue(it).value.contentEquals(byteArrayOf(VALUE__RESP_SUCCESS))) Maybe.empty() else NotepadCommand.onError(messageHead, it) })

    internal constructor(requestTag: Byte, requestValue: ByteArray, responseTag: Byte = TAG__RESP_COMMON, tagValueHandle: (TagValue) -> Maybe<Response>)
            : this(TagValue(requestTag, requestValue).bytes,
            { TagValue(it).tag == responseTag },
            { tagValueHandle(TagValue(it)) })
}
