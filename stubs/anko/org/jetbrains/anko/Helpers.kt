// Stands in for Anko (org.jetbrains.anko): sizes, view properties, intents, dialogs and threads, written from this project's callers.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.Serializable

fun Context.dip(value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
fun Context.sp(value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics).toInt()
fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)
/** The size held by a theme attribute, such as the action bar height. */
fun Context.dimenAttr(attribute: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attribute, value, true)
    return TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
}
fun View.dip(value: Int): Int = context.dip(value)
fun View.dimen(resource: Int): Int = context.dimen(resource)
fun AnkoContext<*>.dip(value: Int): Int = ctx.dip(value)

/**
 * This stub throws UnsupportedOperationException, while Anko's noGetter throws AnkoException.
 */
internal fun noGetter(): Nothing = throw UnsupportedOperationException("This property can only be set")

var View.padding: Int
    get() = noGetter()
    set(value) = setPadding(value, value, value, value)
var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)
var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)
var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)
var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)
var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(value) = setMargins(value, value, value, value)

var View.backgroundResource: Int
    get() = noGetter()
    set(value) = setBackgroundResource(value)
var View.backgroundColorResource: Int
    get() = noGetter()
    set(value) = setBackgroundColor(ContextCompat.getColor(context, value))
var ImageView.imageResource: Int
    get() = noGetter()
    set(value) = setImageResource(value)
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(value) = setHintTextColor(value)
var TextView.textColorResource: Int
    get() = noGetter()
    set(value) = setTextColor(ContextCompat.getColor(context, value))
var TextView.textSizeDimen: Int
    get() = noGetter()
    set(value) = setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(value))
var TextView.textAppearance: Int
    get() = noGetter()
    @Suppress("DEPRECATION") set(value) = setTextAppearance(context, value)

/** Appends [text] with [spans] laid over it. */
fun SpannableStringBuilder.append(text: CharSequence, vararg spans: Any): SpannableStringBuilder {
    val start = length
    append(text)
    for (span in spans) setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}

@PublishedApi internal fun Intent.putExtras(params: Array<out Pair<String, Any?>>): Intent {
    // An unsupported value type throws IllegalArgumentException here, where Anko throws
    // AnkoException.
    for ((key, value) in params) when (value) {
        null -> putExtra(key, null as Serializable?)
        is Parcelable -> putExtra(key, value)
        is Serializable -> putExtra(key, value)
        else -> throw IllegalArgumentException("Extra $key has an unsupported type ${value.javaClass.name}")
    }
    return this
}

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent = Intent(this, T::class.java).putExtras(params)
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) = startActivity(intentFor<T>(*params))
inline fun <reified T : Activity> AnkoContext<*>.startActivity(vararg params: Pair<String, Any?>) = ctx.startActivity<T>(*params)

/** Runs [f] at once on the main thread, else posts it there. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() === Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

class AlertBuilder(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun build(): AlertDialog = builder.create()
    fun show(): AlertDialog = builder.show()
}

/**
 * This stub takes no title and requires init to be a non-null lambda, while Anko's alert also has
 * an optional title argument.
 */
fun Context.alert(message: CharSequence, init: AlertBuilder.() -> Unit = {}): AlertBuilder =
    AlertBuilder(this).apply { builder.setMessage(message); init() }

/** A spinning progress dialog, already shown. */
@Suppress("DEPRECATION")
fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog = ProgressDialog(this).apply {
    isIndeterminate = true
    setMessage(message)
    show()
}
