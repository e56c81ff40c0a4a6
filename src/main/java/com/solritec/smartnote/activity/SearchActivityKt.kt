package com.solritec.smartnote.activity

import android.graphics.Color

import com.xeoh.android.texthighlighter.TextHighlighter

/**
 * Shared by the whole file; matches are drawn in red.
 */
private val textHighlighter: TextHighlighter = TextHighlighter()
        .setForegroundColor(Color.RED)

/**
 * Ignores letter case when matching.
 */
private val matcher: TextHighlighter.Matcher = TextHighlighter.CASE_INSENSITIVE_MATCHER
