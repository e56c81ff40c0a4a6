/*
 * Pull-to-refresh listener that passes the triggering refresh layout straight to the fragment's
 * trySyncMemo.
 */
package com.solritec.smartnote.fragment

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

internal class RefreshHandler(private val fragment: NoteBrowseFragment) : OnRefreshListener {
    override fun onRefresh(refreshLayout: RefreshLayout) {
        fragment.trySyncMemo(refreshLayout)
    }

}
