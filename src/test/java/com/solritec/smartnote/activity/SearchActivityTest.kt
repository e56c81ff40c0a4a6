/*
 * Fills Realm with three papers, searches a word in SearchActivity and follows it through the
 * result list, the paper it opens and the search history that keeps the word.
 */
package com.solritec.smartnote.activity

import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solritec.smartnote.R
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.PreferenceUtils
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    /** J18: a word lists the papers holding it, highlighted; opening one keeps the word in the history, where it can be deleted. */
    @Test
    fun wordFindsPapersAndIsKeptInHistory() {
        // Keys 1 and 2 hold "hello" and key 3 does not, so two results are expected.
        Realm.getDefaultInstance().use { realm ->
            mapOf(1L to "say hello", 2L to "hello again", 3L to "bye").forEach { (key, text) ->
                val paper = Paper.create(realm, key)
                // Realm only accepts writes inside a transaction.
                realm.executeTransaction { paper.convertedText = text }
            }
        }
        val screen = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = screen.window.decorView.allViews().filterIsInstance<EditText>().single()
        input.setText("hello")
        // Lets the screen handle the new text before the list is read.
        idleFrames()
        // The results list is told apart from any other list on the screen by its adapter.
        val results = screen.window.decorView.allViews().filterIsInstance<RecyclerView>().first { it.adapter === screen.paperAdapter }
        assertEquals(2, results.adapter!!.itemCount)
        val content = results.getChildAt(0).findViewById<TextView>(R.id.content).text as Spanned
        // Each matching text holds the word once, so the first row carries a single colour span.
        assertEquals(1, content.getSpans(0, content.length, ForegroundColorSpan::class.java).size)

        results.getChildAt(0).tap()
        assertEquals(PaperActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Opening a result is what puts the word into the history.
        assertEquals(listOf("hello"), PreferenceUtils.getSearchHistory())

        // An empty input shows the history instead of results.
        input.setText("")
        idleFrames()
        val word = screen.textView("hello")
        assertTrue(word.isShown)
        (word.parent as View).findViewById<View>(R.id.item_delete).tap()
        assertEquals(emptyList<String>(), PreferenceUtils.getSearchHistory())
        // With the only word deleted, the row holding the history heading is hidden.
        assertEquals(View.GONE, (screen.textView("搜索历史").parent as View).visibility)
    }
}
