/*
 * Cleans user-entered names. One function removes every character outside ASCII letters, digits
 * and the CJK range U+4E00–U+9FA5. The other cuts a string to a prefix whose UTF-8 form stays
 * within 15 bytes.
 */
package com.solritec.smartnote.util

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.regex.Pattern

object TextUtils {
    private val invalidNamePattern = Pattern.compile("[^a-zA-Z0-9\u4E00-\u9FA5]")
    fun filterName(name: String): String {
        val matcher = invalidNamePattern.matcher(name)
        return matcher.replaceAll("").trim()
    }

    // Longest prefix of str whose UTF-8 encoding fits in 15 bytes
    fun getMaxLengthString(str: String): String? {
        try {
            val nameStringBuffer = StringBuffer()
            var newString = ""
            val charArray = str.toCharArray()
            for (c in charArray) {
                nameStringBuffer.append(c.toString())
                val candidate = nameStringBuffer.toString()
                val nameLength = candidate.toByteArray(Charset.forName("UTF-8")).size
                // The whole prefix is re-encoded on each pass. Five CJK characters take 15 bytes
                // and are kept, but a sixth makes 18, so the loop stops and returns the five.
                if (nameLength > 15) {
                    break
                }
                newString = candidate
            }
            return newString
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return null
    }
}
