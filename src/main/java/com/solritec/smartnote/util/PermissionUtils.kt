/*
 * Turns an Android runtime permission request into a Completable for activities and fragments.
 * Each function completes at once if the permission is already held. Otherwise it makes the
 * request on subscription and waits on a caller-supplied stream of (request code, grant result)
 * pairs, which the caller must feed after subscribing.
 */
package com.solritec.smartnote.util

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import io.reactivex.Completable
import io.reactivex.Observable
import pub.devrel.easypermissions.EasyPermissions
import java.util.concurrent.TimeUnit

fun Activity.ensurePermission(permissionRequest: PermissionRequest,
                              resultObservable: Observable<Pair<Int, Int>>): Completable {
    if (EasyPermissions.hasPermissions(this, permissionRequest.permission))
        return Completable.complete()
    return resultObservable
            .doOnSubscribe {
                // The request is made only on subscription, so the result stream is already being
                // watched when the answer arrives.
                EasyPermissions.requestPermissions(this@ensurePermission, permissionRequest.rational,
                        permissionRequest.requestCode, permissionRequest.permission)
            }
            .filter {
                // A denial or a pair with another code is dropped, so a failure only shows up as
                // NoSuchElementException from firstOrError after 10 seconds without a grant.
                it.first == permissionRequest.requestCode && it.second == PackageManager.PERMISSION_GRANTED
            }.take(10, TimeUnit.SECONDS).firstOrError().toCompletable()
}

fun Fragment.ensurePermission(permissionRequest: PermissionRequest,
                              resultObservable: Observable<Pair<Int, Int>>): Completable {
    // The check uses the host activity, but the request below goes through the fragment itself.
    if (EasyPermissions.hasPermissions(activity, permissionRequest.permission))
        return Completable.complete()
    return resultObservable
            .doOnSubscribe {
                EasyPermissions.requestPermissions(this@ensurePermission, permissionRequest.rational,
                        permissionRequest.requestCode, permissionRequest.permission)
            }
            .filter {
                it.first == permissionRequest.requestCode && it.second == PackageManager.PERMISSION_GRANTED
            }.take(10, TimeUnit.SECONDS).firstOrError().toCompletable()
}
