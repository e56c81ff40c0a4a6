/*
 * Delegated binder property. Assigning a binder binds the active paper through it and then points
 * it at the render view. Assigning any value, null included, updates the fragment's real-time
 * flag.
 */
package com.solritec.smartnote.fragment

import android.annotation.SuppressLint

import com.solritec.smartnote.service.NoteService

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

@SuppressLint("CheckResult")
class RenderBinderProperty(val initialValue: NoteService.RenderBinder?,
                           initializer: NoteService.RenderBinder?,
                           val fragment: PaperComposeFragment) : ObservableProperty<NoteService.RenderBinder?>(initializer) {
    override fun afterChange(property: KProperty<*>, oldValue: NoteService.RenderBinder?, newValue: NoteService.RenderBinder?) {
        // Once the paper is bound, point the binder at the render view with its current size
        newValue?.run {
            bindPaper(fragment.activePaperKey)
                    .subscribe {
                        // Posting defers reading the size to the view's message queue, after
                        // layout passes already queued.
                        fragment.renderView.post {
                            updateTarget(fragment.renderView, fragment.renderView.run { width to height })
                        }
                    }
        }
        fragment.activity?.runOnUiThread {
            fragment.realTimeActivated = newValue != null
        }
    }
}
