/*
 * Queries all papers sorted by modifyTime descending and groups them into fragment.resultGroups by
 * section key. A Realm change listener keeps that grouping current and refreshes the adapter.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.model.Paper
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import io.realm.Sort

internal class ResultsProvider(private val fragment: NoteBrowseFragment) : () -> RealmResults<Paper> {
    // Papers are grouped by section key, with the newest section first.
    override fun invoke(): RealmResults<Paper> = fragment.realm.where(Paper::class.java).findAll().sort("modifyTime", Sort.DESCENDING).apply {
        // The change set argument is ignored, so every change rebuilds the whole map and redraws
        // the full list.
        addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Paper>> { t, _ ->
            fragment.resultGroups = t.groupBy({
                fragment.getSectionKey(it)
            }) {
                it
            }.toSortedMap(compareByDescending { it })
            fragment.paperAdapter.notifyDataSetChanged()
        })
    }.also {
        // Builds the first grouping here, so resultGroups is filled before any change arrives.
        // Within each group, papers keep their modifyTime order.
        fragment.resultGroups = it.groupBy({ fragment.getSectionKey(it) }) { it }.toSortedMap(compareByDescending { it })
    }
}
