// Stands in for Anko (org.jetbrains.anko.support.v4): support-library fragment helpers, written from this project's callers.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.toast

/** Builds a view tree for this fragment, in its host's context. */
inline fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> =
    AnkoContextImpl(requireContext(), this, false).apply(init)

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent = requireContext().intentFor<T>(*params)
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) = startActivity(intentFor<T>(*params))
fun Fragment.toast(message: CharSequence): Toast = requireActivity().toast(message)
fun Fragment.alert(message: CharSequence, init: AlertBuilder.() -> Unit = {}): AlertBuilder = requireActivity().alert(message, init)
