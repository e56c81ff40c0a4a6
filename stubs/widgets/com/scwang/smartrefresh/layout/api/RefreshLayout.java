// Stand-in for SmartRefreshLayout 1.x's RefreshLayout interface: what a refresh listener may call.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();

    RefreshLayout finishRefresh(int delayed);
}
