package com.solritec.smartnote.activity

import android.graphics.Color

import com.xeoh.android.texthighlighter.TextHighlighter

/**
 * Shared by SearchActivity; matches are drawn in red.
 */
internal val textHighlighter: TextHighlighter = TextHighlighter()
        .setForegroundColor(Color.RED)

/**
 * Ignores letter case when matching.
 */
internal val matcher: TextHighlighter.Matcher = TextHighlighter.CASE_INSENSITIVE_MATCHER
