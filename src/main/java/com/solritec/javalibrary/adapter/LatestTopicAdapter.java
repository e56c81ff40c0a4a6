/*
 * Binds a list of SharedPaper entries to cards in a RecyclerView built on the refresh library's
 * BaseRecyclerAdapter. The adapter keeps its own ArrayList, which the constructor fills and which
 * setData, addAll and the insert/remove helpers replace or extend. Each bind reads that list by
 * position. Holders created in onCreateViewHolder resolve their child views and share the adapter
 * itself as click and long-click listener. Each bind stores the position in the item view's tag,
 * and onClick and onLongClick read it back to tell the OnItemClickListener which row was touched.
 */
package com.solritec.javalibrary.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.javalibrary.view.recyclerview.OnItemClickListener;
import com.solritec.smartnote.R;
import com.solritec.smartnote.util.ImageUtilsKt;

import java.util.ArrayList;
import java.util.List;

public class LatestTopicAdapter extends BaseRecyclerAdapter<LatestTopicAdapter.SimpleAdapterViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Backing list owned by the adapter; callers' lists are copied into it, so later adds or
     * removals on a caller's list do not change what is shown until setData or addAll is called.
     */
    private ArrayList<SharedPaper> list = new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private Context context;
    private View mHeaderView;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;

    public LatestTopicAdapter(List<SharedPaper> data, Context context) {
        this.context = context;
        list.clear();
        list.addAll(data);
    }

    @Override
    public void onBindViewHolder(SimpleAdapterViewHolder holder, int position, boolean isItem) {

        // The tag holds the current position so the shared listeners report the right row after a
        // view is recycled; onClick and onLongClick cast it straight back to int.
        holder.itemView.setTag(position);
        SharedPaper item = list.get(position);
        holder.contentTv.setText(item.description);
        // likeCount is shown as a plain decimal string, e.g. 12 becomes "12".
        holder.praiseCountTv.setText(String.valueOf(item.likeCount));
        if (item.isLiked) { // 如果喜欢
            holder.ivLike.setImageResource(R.mipmap.ic_user_liked);
        } else { //  不喜欢
            holder.ivLike.setImageResource(R.mipmap.ic_user_like);
        }
        ImageUtilsKt.loadImage(Glide.with(context), holder.workPic, item.thumbFileName);
        loadImage(context, holder.ivAvatar, item.avatarFileName);
        // A null or empty nickname falls back to a fixed placeholder text, so a recycled view
        // never keeps the previous row's name.
        if (!TextUtils.isEmpty(item.nickName)) {
            holder.userNickname.setText(item.nickName);
        } else {
            holder.userNickname.setText("unkonw");
        }
    }

    /**
     * Stores the header view and forces a full rebind; nothing in this class inflates or binds the
     * header itself.
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    @Override
    public int getAdapterItemCount() {
        return list.size();
    }

    @Override
    public SimpleAdapterViewHolder getViewHolder(View view) {
        return new SimpleAdapterViewHolder(view, false);
    }

    /**
     * Replaces the whole content and redraws every row.
     */
    public void setData(List<SharedPaper> data) {
        list.clear();
        list.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public SimpleAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recylerview, parent, false);
        SimpleAdapterViewHolder holder = new SimpleAdapterViewHolder(view, true);
        // The click and long-click listeners are attached once per created view. The position comes
        // from the tag set at each bind.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return holder;
    }

    /**
     * Delegates to the base adapter's list helper with the backing list; add passes list.size() as
     * the position to append at the end.
     */
    public void insert(SharedPaper item, int position) {
        insert(list, item, position);
    }

    public void add(SharedPaper item) {
        insert(list, item, list.size());
    }

    /**
     * Appends without clearing, unlike setData, then refreshes all rows.
     */
    public void addAll(List<SharedPaper> data) {
        list.addAll(data);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        remove(list, position);
    }

    public void clear() {
        clear(list);
    }

    @Override
    public int getAdapterItemViewType(int i) {

        // Only position 0 is reported as TYPE_HEADER; every other position is TYPE_NORMAL.
        if (i == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    /**
     * RecyclerView的点击事件使用回调接口回调，注意点击事件要写在onCreateViewHolder方法内.
     */
    @Override
    public void onClick(View v) {
        if (mItemClickListener != null)
            mItemClickListener.
                    onItemClick((int) v.getTag());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press when a listener exists, so the view does not also
        // fire a regular click; with no listener, false lets the event continue.
        if (mItemClickListener != null) {
            mItemClickListener.onItemLongClick((int) v.getTag());
            return true;
        }
        return false;
    }

    /**
     * Returns null for positions at or past the end, e.g. with 3 items position 3 yields null; a
     * negative position reaches list.get and throws.
     */
    public SharedPaper getItem(int position) {
        SharedPaper result = null;
        if (position < list.size()) {
            result = list.get(position);
        }
        return result;
    }

    /**
     * Finds the first entry with the same id and copies newItem's fields into that existing
     * object, so other references to it see the change; with no match nothing is notified.
     */
    public void updateItem(SharedPaper newItem) {
        boolean isRefresh = false;
        for (SharedPaper item : list) {
            if (item.id == newItem.id) {
                item.copy(newItem);
                isRefresh = true;
                break;
            }
        }
        if (isRefresh) {
            notifyDataSetChanged();
        }
    }

    // 加载圆角图片
    private void loadImage(Context context, ImageView imageView, String urlString) {
        RequestManager manager = Glide.with(context);
        ImageUtilsKt.loadRoundedImage2(manager, imageView, urlString, 0.8f);
    }

    public class SimpleAdapterViewHolder extends RecyclerView.ViewHolder {

        public int position;
        private View rootView;
        private TextView contentTv;
        private TextView praiseCountTv;
        private ImageView ivLike;
        private ImageView workPic;
        private ImageView ivAvatar;
        private TextView userNickname;

        /**
         * init decides whether child views are looked up; the lookups expect the ids of the
         * item_recylerview layout inflated in onCreateViewHolder.
         */
        private SimpleAdapterViewHolder(View view, boolean init) {
            super(view);
            if (init) {
                contentTv = view.findViewById(R.id.content_tv);
                praiseCountTv = view.findViewById(R.id.praiseCount_tv);
                ivLike = view.findViewById(R.id.iv_like);
                userNickname = view.findViewById(R.id.userNickname);
                workPic = view.findViewById(R.id.workPic_im);
                rootView = view.findViewById(R.id.card_view);
                ivAvatar = view.findViewById(R.id.iv_user_avatar);
            }
        }
    }
}
