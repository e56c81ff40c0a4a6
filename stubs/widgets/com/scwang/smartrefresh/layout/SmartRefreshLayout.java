// Stand-in for SmartRefreshLayout 1.x: a layout holding a header and its content. A pull down while
// the content is at its top (or autoRefresh()) shows the header, pushes the content down and calls
// the refresh listener; finishRefresh() puts them back.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private ClassicsHeader header;
    private int headerHeight;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean dragging;

    public SmartRefreshLayout(Context context) {
        super(context);
        headerHeight = Math.round(100 * getResources().getDisplayMetrics().density);
    }

    public RefreshLayout setRefreshHeader(ClassicsHeader header) {
        if (this.header != null) removeView(this.header);
        this.header = header;
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        setOffset(0);
        return this;
    }

    public RefreshLayout setHeaderHeight(float dp) {
        headerHeight = Math.round(dp * getResources().getDisplayMetrics().density);
        if (header != null) header.getLayoutParams().height = headerHeight;
        setOffset(refreshing ? headerHeight : 0);
        return this;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isRefreshing() { return refreshing; }

    public boolean autoRefresh() {
        if (refreshing) return false;
        refreshing = true;
        setOffset(headerHeight);
        if (header != null) header.onRefreshing(true);
        if (listener != null) listener.onRefresh(this);
        return true;
    }

    @Override
    public RefreshLayout finishRefresh() { return finishRefresh(0); }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        Runnable done = () -> {
            refreshing = false;
            setOffset(0);
            if (header != null) header.onRefreshing(false);
        };
        if (delayed <= 0 && Looper.myLooper() == Looper.getMainLooper()) done.run();
        else new Handler(Looper.getMainLooper()).postDelayed(done, delayed);
        return this;
    }

    /**
     * Offsets are set at once here, while the library animates the header sliding in when a
     * refresh starts and back out when it finishes.
     */
    private void setOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(child == header ? offset - headerHeight : offset);
        }
    }

    private static boolean canScrollUp(View v) {
        if (v.canScrollVertically(-1)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (canScrollUp(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /**
     * Only a downward pull at the top is caught here, while the library can also load more when
     * the content is pulled up past its end.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled() && !refreshing
                && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop() && !canScrollUp(this)) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pulled = Math.min(Math.max(0, (ev.getY() - downY) / 2), 2 * headerHeight);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return isEnabled() && !refreshing;
            case MotionEvent.ACTION_MOVE:
                dragging = isEnabled() && !refreshing;
                if (dragging) setOffset(pulled);
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && pulled >= headerHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) autoRefresh();
                else if (!refreshing) setOffset(0);
                dragging = false;
                return true;
        }
        return false;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(int width, int height) { super(width, height); }
    }
}
