package com.solritec.smartnote

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and its clock) until [done], 10 s at most: the pad, the server and Rx answer on other threads. */
fun until(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
    return done()
}
