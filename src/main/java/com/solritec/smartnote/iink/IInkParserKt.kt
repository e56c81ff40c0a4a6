@file:JvmName("IInkParserKt")

package com.solritec.smartnote.iink

/**
 * Log tag shared by the iink files in this module.
 */
internal const val TAG = "IInkParser"
