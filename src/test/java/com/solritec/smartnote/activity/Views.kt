package com.solritec.smartnote.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Every view under this one, itself first. */
fun View.allViews(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).allViews() } } ?: emptySequence())

/** The TextView of the screen showing [text]. */
fun Activity.textView(text: String): TextView =
        window.decorView.allViews().filterIsInstance<TextView>().first { it.text.toString() == text }

/** Taps the view and lets the main thread run what the tap started. */
fun View.tap() {
    performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the main thread run, frames included, so lists lay out their rows. */
fun idleFrames() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
