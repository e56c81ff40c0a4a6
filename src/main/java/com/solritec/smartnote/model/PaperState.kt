/*
 * Integer codes for a paper's text-parsing progress: parsing, waiting, failed and success.
 */
package com.solritec.smartnote.model

object PaperState {
    const val PARSING = 1
    const val PARSE_WAITING = 2
    const val PARSE_FAILED = 3
    const val PARSE_SUCCESS = 4
}
