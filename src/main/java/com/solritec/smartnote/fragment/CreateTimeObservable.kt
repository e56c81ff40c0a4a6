/*
 * Delegate that, after each change of a nullable creation time, redraws the adapter rows whose
 * paper has the old or the new time.
 */
package com.solritec.smartnote.fragment

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class CreateTimeObservable(initialValue: Long?, val fragment: NoteBrowseFragment) : ObservableProperty<Long?>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: Long?, newValue: Long?) {
    // The redraw is posted to the UI thread and is skipped when the fragment has no activity.
    fragment.activity?.runOnUiThread {
      fragment.apply {
        results
            .filter { oldValue != null && it.createTime == oldValue || newValue != null && it.createTime == newValue }
            .forEach { paperAdapter.notifyItemChanged(results.indexOf(it)) }
      }
    }
  }
}
