/*
 * Sets Realm's default configuration at schema version 4 and upgrades older databases step by
 * step. migrate runs every block whose version is at or above the stored one. A version-0 database
 * therefore passes through all four blocks in order, and each block relies on the earlier ones
 * having run. The extension functions open a default Realm for the life of a Completable.
 */
package com.solritec.smartnote.util

import android.content.Context
import android.util.Log
import com.solritec.smartnote.model.Label
import com.solritec.smartnote.model.Paper
import io.reactivex.Completable
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

private const val TAG = "RealmUtils"

object RealmUtils : RealmMigration {

    /**
     * This must run before any Realm.getDefaultInstance call, including the ones in the helpers
     * below.
     */
    fun init(context: Context) {
        Realm.init(context)
        val config = RealmConfiguration.Builder()
                .schemaVersion(4)
                .migration(this)
                .build()
        Realm.setDefaultConfiguration(config)
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        Log.d("RealmUtils", "migrate $oldVersion, $newVersion");
        // Every block edits Paper, so its schema is fetched once here. The !! throws if the schema
        // has no Paper class.
        val paperSchema = realm.schema[Paper::class.java.simpleName]!!
        /**
         * version 0
         */
        if (oldVersion <= 0) {
            // Existing rows copy createTime into the new modifyTime field instead of keeping the
            // added field's default.
            paperSchema.setNullable("createTime", false)
                    .addField("modifyTime", Long::class.java)
                    .transform { dynamicRealmObject ->
                        dynamicRealmObject.setLong("modifyTime", dynamicRealmObject.getLong("createTime"))
                    }
        }
        /**
         * version 1
         */
        if (oldVersion <= 1) {
            paperSchema.addField("remoteId", Long::class.java)
                    .setNullable("remoteId", true)
        }
        /**
         * version 2
         */
        if (oldVersion <= 2) {
            // Label has to exist before Paper can reference it through the labels list.
            val labelSchema = realm.schema.create(Label::class.java.simpleName)
                    .addField("title", String::class.java, FieldAttribute.PRIMARY_KEY)
                    .setNullable("title", false)
            paperSchema.addRealmListField("labels", labelSchema)
        }
        /**
         * version 3
         */
        if (oldVersion <= 3) {
            paperSchema.addField("state", Int::class.java).setNullable("state", true)
        }
    }
}

/**
 * The Realm opens on subscribe and closes when the Completable ends or is disposed. function must
 * therefore finish its Realm work inside the returned Completable.
 */
fun Realm.useCompletableFunction(function: (Realm) -> Completable) = Completable.using(
        { Realm.getDefaultInstance() },
        { function(it) },
        { it.close() }
)

/**
 * action runs on the subscribing thread with the Realm that using opened.
 */
fun Realm.useCompletableAction(action: (Realm) -> Unit) = Completable.using(
        { Realm.getDefaultInstance() },
        { Completable.fromAction { action(it) } },
        { it.close() }
)
