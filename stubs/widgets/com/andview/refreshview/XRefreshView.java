// Stand-in for XRefreshView: a layout around a RecyclerView. startRefresh() or a pull down at the
// list's top calls onRefresh; scrolling to the list's end calls onLoadMore (unless the load is
// complete) and the adapter's footer shows the state; stopRefresh/stopLoadMore end them.
package com.andview.refreshview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;

public class XRefreshView extends FrameLayout {
    /**
     * Only onRefresh and onLoadMore are here, and no other callback is ever made; the library's
     * listener also has callbacks such as onRelease and onHeaderMove.
     */
    public static class SimpleXRefreshListener {
        public void onRefresh() {}

        public void onLoadMore(boolean isSilence) {}
    }

    private SimpleXRefreshListener listener;
    private boolean pullRefreshEnable = true, pullLoadEnable, moveForHorizontal, pinnedContent;
    private boolean refreshing, loading, loadComplete;
    private int pinnedTime;
    private long lastRefreshTime = -1;
    private float downX, downY;

    private final RecyclerView.OnScrollListener atEnd = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dy > 0 && !rv.canScrollVertically(1) && pullLoadEnable && !loadComplete && !loading && !refreshing
                    && listener != null) {
                loading = true;
                showFooter();
                listener.onLoadMore(false);
            }
        }
    };

    public XRefreshView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RecyclerView) ((RecyclerView) child).addOnScrollListener(atEnd);
    }

    public void setXRefreshViewListener(SimpleXRefreshListener listener) { this.listener = listener; }

    public void setPullRefreshEnable(boolean enable) { pullRefreshEnable = enable; }

    public void setPullLoadEnable(boolean enable) { pullLoadEnable = enable; }

    public void setMoveForHorizontal(boolean move) { moveForHorizontal = move; }

    public void setPinnedContent(boolean pinned) { pinnedContent = pinned; }

    public void setPinnedTime(int ms) { pinnedTime = ms; }

    public void restoreLastRefreshTime(long time) { lastRefreshTime = time; }

    public long getLastRefreshTime() { return lastRefreshTime; }

    public void startRefresh() {
        if (refreshing || !pullRefreshEnable) return;
        refreshing = true;
        loadComplete = false;
        if (!pinnedContent) setContentOffset(getHeight() / 8f);
        if (listener != null) listener.onRefresh();
    }

    public void stopRefresh(boolean success) {
        refreshing = false;
        showFooter();
        postDelayed(() -> { if (!refreshing) setContentOffset(0); }, pinnedTime);
    }

    public void stopLoadMore() {
        loading = false;
        showFooter();
    }

    public void setLoadComplete(boolean complete) {
        loadComplete = complete;
        showFooter();
    }

    private void showFooter() {
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof RecyclerView)) continue;
            RecyclerView.Adapter<?> a = ((RecyclerView) getChildAt(i)).getAdapter();
            View footer = a instanceof BaseRecyclerAdapter ? ((BaseRecyclerAdapter<?>) a).getCustomLoadMoreView() : null;
            if (footer instanceof XRefreshViewFooter) ((XRefreshViewFooter) footer).onState(loading, loadComplete);
        }
    }

    /**
     * No header is drawn: a pull or refresh only moves the children down and leaves blank space
     * above them, where XRefreshView shows its header view.
     */
    private void setContentOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setTranslationY(offset);
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).canScrollVertically(-1)) return false;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return false;
        }
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled() && pullRefreshEnable && !refreshing
                && dy > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && !(moveForHorizontal && Math.abs(dx) > dy) && contentAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pulled = Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return isEnabled() && pullRefreshEnable && !refreshing;
            case MotionEvent.ACTION_MOVE:
                if (!pinnedContent) setContentOffset(Math.min(pulled, getHeight() / 4f));
                return true;
            case MotionEvent.ACTION_UP:
                if (pulled > getHeight() / 8f) startRefresh();
                else setContentOffset(0);
                return true;
            case MotionEvent.ACTION_CANCEL:
                setContentOffset(0);
                return true;
        }
        return false;
    }
}
