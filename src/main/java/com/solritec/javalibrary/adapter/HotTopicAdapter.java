/*
 * Binds a flat list of SharedPaper records to a RecyclerView with no header offset: adapter row n
 * shows list element n. Every row is inflated from the item layout and wired for click and long
 * click. onBindViewHolder tags the row view with its position, and the handlers read that tag to
 * call the OnItemClickListener. Inserts, removals and clears go through the base adapter's list
 * helpers, while setData, addAll and updateItem change the list directly and then redraw the whole
 * list.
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
import com.solritec.smartnote.util.ImageUtilsKt;

import java.util.ArrayList;
import java.util.List;

public class HotTopicAdapter extends BaseRecyclerAdapter<HotTopicAdapter.SimpleAdapterViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Backing store owned by the adapter; the constructor and setData copy entries in rather than
     * keeping the caller's list.
     */
    private ArrayList<SharedPaper> list=new ArrayList<>();
    private OnItemClickListener mItemClickListener;
    private Context context;
    private View mHeaderView;
    public static final int TYPE_HEADER = 0;

    public static final int TYPE_NORMAL = 1;

    public HotTopicAdapter(List<SharedPaper> data, Context context) {
        this.context=context;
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

    @Override
    public int getAdapterItemCount() {
        // The row count equals the list size; no header row is added.
        return list.size();
    }

    @Override
    public SimpleAdapterViewHolder getViewHolder(View view) {
        // Holders from this path take isItem false, so none of their view fields are looked up and
        // all stay null.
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
        // viewType is not consulted, so row 0 also gets the item layout and a full item holder,
        // even though getAdapterItemViewType reports it as a header.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recylerview, parent, false);
        SimpleAdapterViewHolder vh = new SimpleAdapterViewHolder(view,true);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return vh;
    }

    public void insert(SharedPaper data, int position) {
        // The position goes unchanged to the base helper and equals the adapter row, since there
        // is no header offset.
        insert(list, data, position);
    }

    public void add(SharedPaper data) {
        insert(list, data, list.size());
    }

    public void addAll(List<SharedPaper> datas) {
        // No per-item notification; the whole list is redrawn.
        list.addAll(datas);
        notifyDataSetChanged();
    }


    public void remove(int position) {
        remove(list, position);
    }

    public void clear() {
        clear(list);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            // Every click, row 0 included, goes to onItemClick with the row position; there is no
            // praise branch here.
            mItemClickListener.onItemClick((Integer) v.getTag());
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
    // Direct index: row 0 binds list.get(0).
    SharedPaper paper = list.get(position);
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
        // A null or empty nickname falls back to fixed placeholder text; setting text in both
        // branches also replaces a name left by a recycled holder.
        if (!TextUtils.isEmpty(paper.nickName)) {
            holder.userNickname.setText(paper.nickName);
        }else {
            holder.userNickname.setText("unkonw");
        }
    }

    @Override
    public int getAdapterItemViewType(int position) {
        // Row 0 is reported as a header type, but binding and layout treat it as an ordinary paper
        // row.
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    public class SimpleAdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView contentTv;
        private TextView praiseCountTv;
        private ImageView ivLike;
        private TextView userNickname;
        private ImageView workPic;
        private View rootView;
        public int position;
        private ImageView ivAvatar;
        /**
         * Fills the card fields only when isItem is true; otherwise every field stays null.
         */
        private SimpleAdapterViewHolder(View view,boolean isItem) {
            super(view);
            if (isItem) {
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

    public SharedPaper getItem(int pos) {
        // With no header, pos matches the adapter row; indexes at or past the list size give null.
        return pos < list.size() ? list.get(pos) : null;
    }

    public void updateItem(SharedPaper paper) {
        // Finds the first stored paper whose id matches (compared with ==) and passes the new data
        // to its copy method, so the list keeps the same instance; the list is redrawn only on a
        // match.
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
