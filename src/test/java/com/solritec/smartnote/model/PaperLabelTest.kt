/*
 * Checks Paper.create and labels on a real Realm. A new paper's modifyTime starts at its key, and
 * its fileName maps back to the key. A second paper with the same key throws and leaves no
 * transaction open. A label's papers list follows the papers that add it and drops a paper once it
 * is deleted.
 */
package com.solritec.smartnote.model

import com.solritec.smartnote.util.RealmUtils
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaperLabelTest {
    @Test
    fun papersAreKeyedAndLabelsListTheirPapers() {
        // The test runs on a plain Application, so Realm has to be set up here before
        // getDefaultInstance.
        RealmUtils.init(RuntimeEnvironment.getApplication())
        Realm.getDefaultInstance().use { realm ->
            val paper = Paper.create(realm, 1700000000000L)
            assertEquals(1700000000000L, paper.modifyTime)
            assertEquals(1700000000000L, Paper.getKeyBy(paper.fileName!!))
            // The same key again breaks the primary key and is rolled back.
            assertThrows(IllegalArgumentException::class.java) { Paper.create(realm, 1700000000000L) }
            // The failed create must not leave its transaction open, or later writes on this Realm
            // would fail.
            assertFalse(realm.isInTransaction)
            assertEquals(1L, realm.where(Paper::class.java).count())

            val label = Label.create(realm, "work")
            realm.executeTransaction { paper.labels!!.add(label) }
            // label.papers is filled from paper.labels without writing the label itself.
            assertEquals(listOf(paper), label.papers!!.toList())
            realm.executeTransaction { paper.deleteFromRealm() }
            assertEquals(0, label.papers!!.size)
        }
    }
}
