// Stands in for Anko (org.jetbrains.anko): layout DSL, written from this project's callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.Switch
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.internals.AnkoInternals

/** A holder for one built root view; with setContentView it becomes the activity's content. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) = throw UnsupportedOperationException()
    override fun removeView(view: View) = throw UnsupportedOperationException()

    companion object {
        fun create(ctx: Context): AnkoContext<Context> = AnkoContextImpl(ctx, ctx, false)
    }
}

open class AnkoContextImpl<T>(override val ctx: Context, override val owner: T, private val setContentView: Boolean) : AnkoContext<T> {
    private var root: View? = null
    override val view: View get() = root ?: throw IllegalStateException("No view was built in this AnkoContext")

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        check(root == null) { "AnkoContext already holds a view" }
        root = view
        // Anko's AnkoContextImpl ignores the params passed here, while this stub applies any
        // non-null params to the view.
        if (params != null) view.layoutParams = params
        // Anko unwraps ContextWrappers to find the activity, while this stub casts ctx directly,
        // so a wrapped activity context throws ClassCastException.
        if (setContentView) (ctx as Activity).setContentView(view)
    }
}

inline fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> = AnkoContextImpl(this, this, false).apply(init)

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** Sets [params], run through [init], on this view and returns the view. */
@PublishedApi internal fun <T : View, P : ViewGroup.LayoutParams> T.setParams(params: P, init: P.() -> Unit): T {
    params.init()
    layoutParams = params
    return this
}

/** For a view whose parent is none of the layouts below: margin params. */
fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: ViewGroup.MarginLayoutParams.() -> Unit = {}): T =
    setParams(ViewGroup.MarginLayoutParams(width, height), init)

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LayoutParams.() -> Unit = {}): T =
        setParams(LayoutParams(width, height), init)

    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float, init: LayoutParams.() -> Unit = {}): T =
        setParams(LayoutParams(width, height, weight), init)
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LayoutParams.() -> Unit = {}): T =
        setParams(LayoutParams(width, height), init)
}

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LayoutParams.() -> Unit = {}): T =
        setParams(LayoutParams(width, height), init)

    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, gravity: Int, init: LayoutParams.() -> Unit = {}): T =
        setParams(LayoutParams(width, height, gravity), init)
}

fun RelativeLayout.LayoutParams.below(view: View) = addRule(RelativeLayout.BELOW, view.id)
fun RelativeLayout.LayoutParams.rightOf(view: View) = addRule(RelativeLayout.RIGHT_OF, view.id)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
fun RelativeLayout.LayoutParams.centerHorizontally() = addRule(RelativeLayout.CENTER_HORIZONTAL)
fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)

// Builders: the view is created, its block run, then it is added to the receiver.
inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}) = ankoView({ _FrameLayout(it) }, 0, init)
inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit = {}) = ankoView({ _FrameLayout(it) }, 0, init)
inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}) = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit = {}) = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}) = ankoView({ _LinearLayout(it) }, 0, init)
inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}) = ankoView({ vertical(it) }, 0, init)
inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit = {}) = ankoView({ vertical(it) }, 0, init)
@PublishedApi internal fun vertical(ctx: Context) = _LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

/**
 * Anko runs init first and then sets the text, so the argument wins. This stub sets the text
 * first, so a text set inside init wins. imageView with imageResource below does the same with its
 * image.
 */
inline fun ViewManager.textView(text: CharSequence? = null, init: TextView.() -> Unit = {}) =
    ankoView({ TextView(it) }, 0) { setText(text); init() }
inline fun ViewManager.textView(text: Int, init: TextView.() -> Unit = {}) =
    ankoView({ TextView(it) }, 0) { setText(text); init() }
inline fun ViewManager.imageView(init: ImageView.() -> Unit = {}) = ankoView({ ImageView(it) }, 0, init)
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}) =
    ankoView({ ImageView(it) }, 0) { setImageResource(imageResource); init() }
inline fun ViewManager.editText(init: EditText.() -> Unit = {}) = ankoView({ EditText(it) }, 0, init)
inline fun ViewManager.space(init: Space.() -> Unit = {}) = ankoView({ Space(it) }, 0, init)
inline fun ViewManager.view(init: View.() -> Unit = {}) = ankoView({ View(it) }, 0, init)
inline fun ViewManager.seekBar(init: SeekBar.() -> Unit = {}) = ankoView({ SeekBar(it) }, 0, init)
inline fun ViewManager.switch(init: Switch.() -> Unit = {}) = ankoView({ Switch(it) }, 0, init)
inline fun ViewManager.webView(init: WebView.() -> Unit = {}) = ankoView({ WebView(it) }, 0, init)

/** Inflates [layoutId] against the receiver (for its layout params), runs [init], then adds it. */
inline fun <reified T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit = {}): T =
    ankoView({ LayoutInflater.from(it).inflate(layoutId, this as? ViewGroup, false) as T }, 0, init)
