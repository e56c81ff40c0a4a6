// Stands in for Anko (org.jetbrains.anko.sdk25.coroutines): listeners that run a suspend handler on
// the main dispatcher of kotlinx-coroutines, written from this project's callers.
package org.jetbrains.anko.sdk25.coroutines

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Unlike Anko's listeners, these take no coroutine-context argument, and every handler always
 * starts on Dispatchers.Main.
 */
private fun onMain(block: suspend CoroutineScope.() -> Unit) {
    CoroutineScope(Dispatchers.Main).launch(block = block)
}

fun View.onClick(handler: suspend CoroutineScope.(v: View?) -> Unit) =
    setOnClickListener { v -> onMain { handler(v) } }

fun CompoundButton.onCheckedChange(handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
    setOnCheckedChangeListener { buttonView, isChecked -> onMain { handler(buttonView, isChecked) } }

fun TextView.textChangedListener(init: TextChangeHandlers.() -> Unit) = addTextChangedListener(TextChangeHandlers().apply(init))

class TextChangeHandlers : TextWatcher {
    private var changed: (suspend CoroutineScope.(CharSequence?, Int, Int, Int) -> Unit)? = null

    fun onTextChanged(listener: suspend CoroutineScope.(text: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
        changed = listener
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        changed?.let { onMain { it(s, start, before, count) } }
    }

    // Anko's watcher also lets callers set before-change and after-change handlers. Here both
    // callbacks do nothing and have no setter, as do the tracking-touch callbacks of the seek-bar
    // handlers below.
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
}

fun SeekBar.onSeekBarChangeListener(init: SeekBarChangeHandlers.() -> Unit) = setOnSeekBarChangeListener(SeekBarChangeHandlers().apply(init))

class SeekBarChangeHandlers : SeekBar.OnSeekBarChangeListener {
    private var changed: (suspend CoroutineScope.(SeekBar?, Int, Boolean) -> Unit)? = null

    fun onProgressChanged(listener: suspend CoroutineScope.(seekBar: SeekBar?, progress: Int, fromUser: Boolean) -> Unit) {
        changed = listener
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        changed?.let { onMain { it(seekBar, progress, fromUser) } }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
