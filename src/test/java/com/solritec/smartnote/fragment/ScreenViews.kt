package com.solritec.smartnote.fragment

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solritec.smartnote.iink.IInkParser
import com.solritec.smartnote.model.Paper
import io.realm.Realm
import io.solritec.notepad.NotePenPointer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs what the main thread has been handed (Anko's click handlers run there). */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun View.find(predicate: (View) -> Boolean): View? = when {
    predicate(this) -> this
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(predicate) }.firstOrNull()
    else -> null
}

internal inline fun <reified T : View> View.first(): T = find { it is T } as T

internal fun View.text(text: String): TextView? = find { it is TextView && it.text.toString() == text } as TextView?

/** Taps the row, button or item that shows [text], as a user would. */
internal fun View.tap(text: String) {
    var v: View = text(text) ?: error("\"$text\" is not on screen")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    idle()
}

internal val Activity.screen: View get() = window.decorView

/** A paper of one short stroke, written through the ink parser as an imported memo is. */
internal fun paper(key: Long, modifyTime: Long = key, state: Int = 0): Long {
    val ctx = RuntimeEnvironment.getApplication()
    Realm.getDefaultInstance().use { realm -> Paper.create(realm, key) }
    IInkParser().apply {
        openPackage(Paper.getFileBy(ctx, key))
        importPointers(strokePoints(key))
        exportPaper(key)
        closePackage()
    }
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { realm.where(Paper::class.java).equalTo("createTime", key).findFirst()!!.apply {
            this.modifyTime = modifyTime
            this.state = state
        } }
    }
    return key
}

internal fun strokePoints(t: Long) = arrayOf(NotePenPointer(1000, 1000, t, 300), NotePenPointer(4000, 3000, t + 10, 300),
        NotePenPointer(4000, 3000, t + 20, 0))
