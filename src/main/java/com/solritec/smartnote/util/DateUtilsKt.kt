package com.solritec.smartnote.util

import java.text.SimpleDateFormat
import java.util.Locale

val HH_mm = SimpleDateFormat("HH:mm")

val MM_dd = SimpleDateFormat("MM月dd日")

val yyyy_MM_dd = SimpleDateFormat("yyyy年MM月dd日")

val yyyy_MM_dd_HH_mm = SimpleDateFormat("yyyy年MM月dd日 HH:mm")

/**
 * Locale.CHINESE gives Chinese weekday names; the other formats use the default locale.
 */
val E = SimpleDateFormat("E", Locale.CHINESE)
