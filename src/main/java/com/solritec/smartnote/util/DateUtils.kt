/*
 * Converts timestamps into display labels. It first truncates a time to the start of its day, week
 * or year, then compares those truncated values against the current time. getDescriptionInDay
 * checks the cases from nearest to farthest: today, yesterday, weekday name in Chinese, month and
 * day, and finally the full date.
 */
package com.solritec.smartnote.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

val HH_mm = SimpleDateFormat("HH:mm")

val MM_dd = SimpleDateFormat("MM月dd日")

val yyyy_MM_dd = SimpleDateFormat("yyyy年MM月dd日")

val yyyy_MM_dd_HH_mm = SimpleDateFormat("yyyy年MM月dd日 HH:mm")

val E = SimpleDateFormat("E", Locale.CHINESE)

object DateUtils {
    fun getByDate(timeMillis: Long): Long = getTimeMillis(timeMillis, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH)

    fun getByWeek(timeMillis: Long): Long = getTimeMillis(timeMillis, Calendar.YEAR, Calendar.WEEK_OF_YEAR)

    fun getByYear(timeMillis: Long): Long = getTimeMillis(timeMillis, Calendar.YEAR)

    // Keeps only the listed fields of the timestamp. After clear(), every other field falls back
    // to its default, so YEAR+MONTH+DAY_OF_MONTH gives midnight of that day in the default time
    // zone.
    private fun getTimeMillis(timeMillis: Long, vararg fields: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        val fieldsWithValue = fields.map { Pair(it, calendar.get(it)) }
        calendar.clear()
        fieldsWithValue.forEach { calendar.set(it.first, it.second) }
        return calendar.timeInMillis
    }

    fun getDescriptionInDay(timeMillis: Long): String {
        val timeMillisNow = System.currentTimeMillis()
        return when {
            getByDate(timeMillis) == getByDate(timeMillisNow) -> "今天"
            // Two day starts that are one day apart differ by 86,400,000 ms, which falls inside
            // the range. A difference of 0 is already caught by the "today" case above.
            getByDate(timeMillisNow) - getByDate(timeMillis) in 1..TimeUnit.DAYS.toMillis(1) -> "昨天"
            getByWeek(timeMillis) == getByWeek(timeMillisNow) -> E.format(Date(timeMillis))
            getByYear(timeMillis) == getByYear(timeMillisNow) -> MM_dd.format(Date(timeMillis))
            else -> yyyy_MM_dd.format(Date(timeMillis))
        }
    }
}
