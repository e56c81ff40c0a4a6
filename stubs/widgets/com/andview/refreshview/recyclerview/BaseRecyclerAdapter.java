// Stand-in for XRefreshView's BaseRecyclerAdapter: a RecyclerView adapter whose subclass gives the
// item count, types, holders and binding, and which adds the load-more footer as the last row.
package com.andview.refreshview.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_FOOTER = -404;
    private View footer;

    public abstract int getAdapterItemCount();

    public abstract VH getViewHolder(View view);

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem);

    public abstract void onBindViewHolder(VH holder, int position, boolean isItem);

    public int getAdapterItemViewType(int position) { return 0; }

    public void setCustomLoadMoreView(View footer) {
        this.footer = footer;
        notifyDataSetChanged();
    }

    public View getCustomLoadMoreView() { return footer; }

    private boolean isFooter(int position) { return footer != null && position == getAdapterItemCount(); }

    @Override
    public int getItemCount() { return getAdapterItemCount() + (footer != null ? 1 : 0); }

    @Override
    public int getItemViewType(int position) { return isFooter(position) ? TYPE_FOOTER : getAdapterItemViewType(position); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) return onCreateViewHolder(parent, viewType, true);
        if (footer.getLayoutParams() == null) footer.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(-1, -2));
        return getViewHolder(footer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isFooter(position)) onBindViewHolder((VH) holder, position, true);
        else if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
    }

    protected <T> void insert(List<T> list, T item, int position) {
        list.add(position, item);
        notifyItemInserted(position);
    }

    protected void remove(List<?> list, int position) {
        list.remove(position);
        notifyItemRemoved(position);
    }

    protected void clear(List<?> list) {
        list.clear();
        notifyDataSetChanged();
    }
}
