@file:JvmName("RealmUtilsKt")

package com.solritec.smartnote.util

import io.reactivex.Completable
import io.realm.Realm

private const val TAG = "RealmUtils"

/**
 * The receiver is never used. Each subscription opens its own default instance and closes it on
 * completion, error or dispose.
 */
fun Realm.useCompletableFunction(function: (Realm) -> Completable) = Completable.using(
        { Realm.getDefaultInstance() },
        { function(it) },
        { it.close() }
)

fun Realm.useCompletableAction(action: (Realm) -> Unit) = Completable.using(
        { Realm.getDefaultInstance() },
        { Completable.fromAction { action(it) } },
        { it.close() }
)
