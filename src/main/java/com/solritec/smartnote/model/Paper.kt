/*
 * Realm entity for one note page, keyed by its creation time in milliseconds, whose data file is
 * named "<key>.pts" under the app's files directory. create inserts a record and derives the file
 * name from the key. getFileBy and getKeyBy convert between key and file without touching Realm,
 * and createThumb only picks a path for a thumbnail.
 */
package com.solritec.smartnote.model

import android.content.Context
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File

open class Paper : RealmObject() {

    @PrimaryKey
    var createTime: Long = 0
    var modifyTime: Long = 0

    var remoteId: Long? = null
    var fileName: String? = null
    var thumbPath: String? = null
    var convertedText: String = ""

    var state: Int? = 0
    var skinIndex: Int = 0
    var labels: RealmList<Label>? = null

    /**
     * Throws if fileName is still null, since File rejects a null child name.
     */
    fun getFile(context: Context): File = File(context.filesDir, fileName)

    companion object {
        const val INVALID_KEY = -1L
        const val AUTO_CREATE_KEY = 0L

        const val CREATE_TIME = "createTime"
        const val MODIFY_TIME = "modifyTime"
        const val REMOTE_ID = "remoteId"
        const val KEY = CREATE_TIME
        const val STATE = "state"
        const val LABELS = "labels"
        const val CONVERTED_TEXT = "convertedText"

        // The default key is the current time, so two calls in the same millisecond collide on the
        // primary key and createObject throws; the finally then cancels the open transaction. For
        // example, key 1500 gives modifyTime 1500 and fileName "1500.pts".
        fun create(realm: Realm, key: Long = System.currentTimeMillis()) :Paper {
            try {
                realm.beginTransaction()

                val paper = realm.createObject(Paper::class.java, key).apply {
                    modifyTime = createTime
                    fileName = "$key.pts"
                    skinIndex = 0
                }
                realm.commitTransaction()
                return paper
            } finally {
                if (realm.isInTransaction)
                    realm.cancelTransaction()
            }
        }

        fun getFileBy(context: Context, key: Long) = File(context.filesDir, "$key.pts")

        // Reverses getFileBy's naming, so "1500.pts" gives 1500. A name that is not a number once
        // the suffix is removed throws NumberFormatException.
        fun getKeyBy(fileName: String) = fileName.removeSuffix(".pts").toLong()

        // Creates the thumbnail directory if it is missing and returns a file in it named by the
        // current time, without creating that file. Returns null if the directory cannot be made.
        fun createThumb(context: Context): File? {
            val file = File(context.filesDir, "thumbnail")
            if (!file.exists() && !file.mkdirs())
                return null
            return File(file, System.currentTimeMillis().toString())
        }
    }
}
