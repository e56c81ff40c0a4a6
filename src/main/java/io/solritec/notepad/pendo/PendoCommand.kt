/*
 * Builds notepad commands from tag-value records. The request is encoded as a TagValue. A response
 * is intercepted when its tag equals the expected response tag, which defaults to
 * TAG__RESP_COMMON.
 */
package io.solritec.notepad.pendo

import io.reactivex.Maybe
import io.solritec.notepad.NotepadCommand
import io.solritec.notepad.TagValue

internal const val TAG__RESP_COMMON: Byte = 0x23

internal const val VALUE__RESP_SUCCESS: Byte = 0

internal class PendoCommand<Response>(
        request: ByteArray,
        intercept: (ByteArray) -> Boolean,
        handle: (ByteArray) -> Maybe<Response>
) : NotepadCommand<Response>(request, intercept, handle) {

  /**
   * Status-only form: a response whose value is exactly [VALUE__RESP_SUCCESS] completes empty, and
   * any other value goes to NotepadCommand.onError with messageHead.
   */
  constructor(
          requestTag: Byte,
          requestValue: ByteArray,
          responseTag: Byte = TAG__RESP_COMMON,
          messageHead: String = "PENDO_COMMAND"
  ) : this(
          TagValue(requestTag, requestValue).bytes,
          { TagValue(it).tag == responseTag },
          { if (TagValue(it).value contentEquals byteArrayOf(VALUE__RESP_SUCCESS)) Maybe.empty() else NotepadCommand.onError<Response>(messageHead, it) }
  )

  /**
   * Hands the parsed response record to tagValueHandle for decoding.
   */
  constructor(
          requestTag: Byte,
          requestValue: ByteArray,
          responseTag: Byte = TAG__RESP_COMMON,
          tagValueHandle: ((TagValue) -> Maybe<Response>)
  ) : this(
          TagValue(requestTag, requestValue).bytes,
          { TagValue(it).tag == responseTag },
          { tagValueHandle(TagValue(it)) }
  )
}
