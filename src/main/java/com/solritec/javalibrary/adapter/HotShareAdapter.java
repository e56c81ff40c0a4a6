/*
 * Binds a list of SharedPaper records to a RecyclerView, with one topic header row above them.
 * Adapter row 0 is the header, filled from the TopicInfo given to setHeader, and each later row n
 * shows list element n-1, so the row count is the list size plus one and insert and remove notify
 * at index+1. onCreateViewHolder picks the head or item layout by view type, and onBindViewHolder
 * tags each row view with its adapter position. The click handlers read that tag back to route
 * events to the OnItemClickListener.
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
import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.javalibrary.view.recyclerview.OnItemClickListener;
import com.solritec.smartnote.R;
import com.solritec.smartnote.cloud.TopicInfo;
import com.solritec.smartnote.util.ImageUtilsKt;

import java.util.ArrayList;
import java.util.List;

public class HotShareAdapter extends BaseRecyclerAdapter<HotShareAdapter.SimpleAdapterViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Backing store owned by the adapter; the constructor and setData copy entries in, so later
     * changes to the caller's list are not seen.
     */
    private ArrayList<SharedPaper> list = new ArrayList<>();
    private Context context;
    private OnItemClickListener mItemClickListener;
    private View mHeaderView;
    /**
     * Header content; while null, the header row hides its title and icon.
     */
    private TopicInfo topicInfo;
    public static final int TYPE_HEADER = 0;

    public static final int TYPE_NORMAL = 1;

    public HotShareAdapter(List<SharedPaper> data, Context context) {
        this.context = context;
        list.clear();
        list.addAll(data);
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setHeader(TopicInfo topicInfo) {
        this.topicInfo = topicInfo;
        notifyDataSetChanged();
    }

    public TopicInfo getHeader() {
        return this.topicInfo;
    }

    @Override
    public int getAdapterItemCount() {
        // One extra row for the header: 3 papers give 4 rows, with the papers at rows 1 to 3.
        return list.size() + 1;
    }

    @Override
    public SimpleAdapterViewHolder getViewHolder(View view) {
        // Holders built here take the header branch, so only tvTopic and ivTopic are looked up and
        // the item fields stay null.
        return new SimpleAdapterViewHolder(view, false);
    }

    public void setData(List<SharedPaper> data) {
        list.clear();
        list.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public SimpleAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        // Header rows get a click listener but no long-click listener, so a long press on the
        // header is not routed to mItemClickListener.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_recylerview, parent, false);
            SimpleAdapterViewHolder vh = new SimpleAdapterViewHolder(view, false);
            view.setOnClickListener(this);
            return vh;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recylerview, parent, false);
        SimpleAdapterViewHolder vh = new SimpleAdapterViewHolder(view, true);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return vh;
    }

    /**
     * Takes a list index; the row is one below it, under the topic header.
     */
    public void insert(SharedPaper data, int position) {
        list.add(position, data);
        // Example: inserting at list index 0 notifies row 1, just below the header.
        notifyItemInserted(position + 1);
    }

    public void add(SharedPaper data) {
        // Appends by inserting at list.size(), so a list of 4 notifies row 5.
        insert(data, list.size());
    }

    public void addAll(List<SharedPaper> datas) {
        // No per-item notification here; the whole list is redrawn.
        list.addAll(datas);
        notifyDataSetChanged();
    }


    /**
     * position is a list index, as in insert; removing index 2 notifies adapter row 3.
     */
    public void remove(int position) {
        list.remove(position);
        notifyItemRemoved(position + 1);
    }

    public void clear() {
        // Hands the backing list to the base adapter's clear helper.
        clear(list);
    }

    @Override
    public void onClick(View v) {

        if (mItemClickListener != null) {
            // The tag is the adapter position set in onBindViewHolder, so 0 means the header row:
            // that click goes to onPraiseItemClick(0), and each paper row goes to onItemClick with
            // its adapter position, one more than its list index.
            if ((Integer) v.getTag() == 0) {
                mItemClickListener.onPraiseItemClick((Integer) v.getTag());
            } else {
                mItemClickListener.onItemClick((Integer) v.getTag());
            }
        }
    }

    //长按
    @Override
    public boolean onLongClick(View v) {
        if (mItemClickListener != null) {
            // Returning true consumes the long press, so no ordinary click follows it.
            mItemClickListener.onItemLongClick((Integer) v.getTag());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(SimpleAdapterViewHolder holder, final int position, boolean isItem) {
        // The tag lets the shared click handlers recover which row was touched.
        holder.itemView.setTag(position);

        if (getItemViewType(position) == TYPE_HEADER) {
            if (topicInfo == null) {
                // INVISIBLE rather than GONE keeps the header's space while no topic is set.
                holder.tvTopic.setVisibility(View.INVISIBLE);
                holder.ivTopic.setVisibility(View.INVISIBLE);
            } else {
                holder.tvTopic.setText(topicInfo.getTitle());
                holder.tvTopic.setVisibility(View.VISIBLE);
                ImageUtilsKt.loadImage(Glide.with(holder.ivTopic), holder.ivTopic, topicInfo.getIconPath());
                holder.ivTopic.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Skip the header: row 1 reads list.get(0).
        SharedPaper paper = list.get(position - 1);
        holder.contentTv.setText(paper.description);
        holder.praiseCountTv.setText(String.valueOf(paper.likeCount));
        // Both branches set the icon because a recycled holder may still show the other like
        // state.
        if (paper.isLiked) {
            holder.ivLike.setImageResource(R.mipmap.ic_user_liked);
        } else {
            holder.ivLike.setImageResource(R.mipmap.ic_user_like);
        }
        ImageUtilsKt.loadImage(Glide.with(context), holder.workPic, paper.thumbFileName);
        loadImage(context, holder.ivAvatar, paper.avatarFileName);
        // TextUtils.isEmpty is true for a null or empty nickname, which falls back to fixed
        // placeholder text; setting text in both branches also replaces a name left by a recycled
        // holder.
        if (!TextUtils.isEmpty(paper.nickName)) {
            holder.userNickname.setText(paper.nickName);
        }else {
            holder.userNickname.setText("unkonw");
        }
    }

    @Override
    public int getAdapterItemViewType(int position) {
        // Only row 0 is a header; this type chooses both the layout and the binding path.
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    /**
     * Holds one row's views; isItem decides whether the paper-card fields or the two header fields
     * are looked up, and the rest stay null.
     */
    public class SimpleAdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView contentTv;
        private TextView praiseCountTv;
        private ImageView ivLike;
        private TextView userNickname;
        private ImageView workPic;
        private View rootView;
        public int position;
        private TextView tvTopic;
        private ImageView ivTopic;
        private ImageView ivAvatar;

        private SimpleAdapterViewHolder(View view, boolean isItem) {
            super(view);
            if (isItem) {
                contentTv = view.findViewById(R.id.content_tv);
                praiseCountTv = view.findViewById(R.id.praiseCount_tv);
                ivLike = view.findViewById(R.id.iv_like);
                userNickname = view.findViewById(R.id.userNickname);
                workPic = view.findViewById(R.id.workPic_im);
                rootView = view.findViewById(R.id.card_view);
                ivAvatar = view.findViewById(R.id.iv_user_avatar);
            } else {
                tvTopic = view.findViewById(R.id.tv_topic);
                ivTopic = view.findViewById(R.id.iv_topic);
            }
        }
    }

    /**
     * pos counts list entries, not adapter rows, so adapter row n corresponds to getItem(n - 1);
     * indexes at or past the list size give null.
     */
    public SharedPaper getItem(int pos) {
        return pos < list.size() ? list.get(pos) : null;
    }

    public void updateItem(SharedPaper paper) {
        // Finds the first stored paper whose id matches (compared with ==) and passes the new data
        // to its copy method, so the list keeps the same instance; the list is redrawn only when a
        // match was found.
        boolean find = false;
        for (SharedPaper p : list) {
            if (p.id == paper.id) {
                p.copy(paper);
                find = true;
                break;
            }
        }
        if (find) notifyDataSetChanged();
    }

    private void loadImage(Context ctx, ImageView imageView, String url) {
        // Avatars go through the rounded helper with the fixed factor 0.8f, while the work picture
        // uses the plain loadImage.
        ImageUtilsKt.loadRoundedImage2(Glide.with(ctx), imageView, url, 0.8f);
    }
}
