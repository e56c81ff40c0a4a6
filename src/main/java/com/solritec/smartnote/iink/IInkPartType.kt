/*
 * Part types with the type strings passed to createPart.
 */
package com.solritec.smartnote.iink

enum class IInkPartType(val rawValue: String) {
    TEXT("Text")
}
