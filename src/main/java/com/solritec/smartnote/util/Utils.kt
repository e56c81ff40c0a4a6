/*
 * Conversion helpers turn timestamp strings into epoch milliseconds, Bitmaps into PNG bytes, and
 * byte counts into size labels or mebibytes.
 */
package com.solritec.smartnote.util

import android.annotation.SuppressLint
import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {
    fun parseTimeToLong(timeStamp: String): Long {
        // The last three characters are dropped so that six fractional digits become the three the
        // .SSS pattern expects. A string shorter than three characters throws, and an unparsable
        // one returns 0.
        val date = timeStamp.substring(0, timeStamp.length - 3)
        var parsedDate: Date? = null
        try {
            @SuppressLint("SimpleDateFormat")
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)
            parsedDate = format.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return parsedDate?.time ?: 0
    }

    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        // The recycle call comes after compress has written the bytes, so callers passing true
        // must not use bmp afterwards.
        if (needRecycle) {
            bmp.recycle()
        }
        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun formatFileSize(size: Long): String {
        val kiloByte = size / 1024.0
        val megaByte = kiloByte / 1024.0
        val gigaByte = megaByte / 1024.0
        val teraBytes = gigaByte / 1024.0

        val df = DecimalFormat("0.00")

        // Units are tried from largest down, and each must exceed 1. For example, 1536 gives 1.50
        // KB, while exactly 1024 gives 1024.00 Bytes.
        return when {
            teraBytes > 1 -> df.format(teraBytes) + " TB"
            gigaByte > 1 -> df.format(gigaByte) + " GB"
            megaByte > 1 -> df.format(megaByte) + " MB"
            kiloByte > 1 -> df.format(kiloByte) + " KB"
            else -> df.format(size.toDouble()) + " Bytes"
        }
    }

    /**
     * This divides by 1024 × 1024, so 3145728 bytes gives 3.0.
     */
    fun byteToMebi(byteCount: Long): Float {
        var mebi: Float = 1024.0f
        mebi *= 1024.0f
        return 1.0f * byteCount / mebi
    }

}
