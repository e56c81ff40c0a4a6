/*
 * Realm entity for a label whose unique title is its primary key, with a reverse link listing
 * every Paper whose labels list contains it.
 */
package com.solritec.smartnote.model

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Label : RealmObject() {
    @PrimaryKey
    var title: String = ""
        private set

    @LinkingObjects(Paper.LABELS)
    val papers: RealmResults<Paper>? = null

    companion object {
        const val TITLE = "title"

        /**
         * Shared unmanaged instance with an empty title, handed out by getEmpty.
         */
        private val Empty = Label()

        fun getEmpty(): Label = Empty

        /**
         * Commits the new label in its own transaction, and the finally cancels it if createObject
         * throws, such as on a duplicate title. This leaves the realm out of any transaction, and
         * the realm must not already be in one when it is called.
         */
        fun create(realm: Realm, title: String): Label {
            try {
                realm.beginTransaction()

                val label = realm.createObject(Label::class.java, title)
                realm.commitTransaction()
                return label
            } finally {
                if (realm.isInTransaction)
                    realm.cancelTransaction()
            }
        }
    }
}
