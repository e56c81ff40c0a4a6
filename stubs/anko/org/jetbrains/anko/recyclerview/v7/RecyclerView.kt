// Stands in for Anko (org.jetbrains.anko.recyclerview.v7), written from this project's callers.
package org.jetbrains.anko.recyclerview.v7

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.recyclerView(init: RecyclerView.() -> Unit = {}): RecyclerView = ankoView({ RecyclerView(it) }, 0, init)
inline fun Activity.recyclerView(init: RecyclerView.() -> Unit = {}): RecyclerView = ankoView({ RecyclerView(it) }, 0, init)
