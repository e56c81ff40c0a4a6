// Stand-in for SmartRefreshLayout 1.x's ClassicsHeader: a row with a progress image and a title
// whose text the app sets; the image shows while a refresh runs.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ClassicsHeader extends LinearLayout {
    private final ImageView progress;
    private final TextView title;

    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        progress = new ImageView(context);
        progress.setVisibility(INVISIBLE);
        title = new TextView(context);
        addView(progress);
        addView(title);
    }

    public TextView getTitleText() { return title; }

    public ClassicsHeader setProgressResource(int resId) {
        progress.setImageResource(resId);
        return this;
    }

    /** Called by SmartRefreshLayout when a refresh starts or ends. */
    public void onRefreshing(boolean refreshing) {
        progress.setVisibility(refreshing ? View.VISIBLE : INVISIBLE);
    }
}
