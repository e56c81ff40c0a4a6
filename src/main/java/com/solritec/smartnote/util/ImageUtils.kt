package com.solritec.smartnote.util

object ImageUtils {
}
