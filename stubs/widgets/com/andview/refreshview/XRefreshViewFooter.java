// Stand-in for XRefreshView's XRefreshViewFooter: the load-more row at the end of a list, telling
// whether more is loading or nothing more is left.
package com.andview.refreshview;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class XRefreshViewFooter extends TextView {
    public XRefreshViewFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        onState(false, false);
    }

    void onState(boolean loading, boolean complete) {
        setText(complete ? "没有更多了" : loading ? "正在加载…" : "上拉加载更多");
    }
}
