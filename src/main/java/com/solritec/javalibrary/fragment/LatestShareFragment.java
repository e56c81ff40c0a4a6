/*
 * Shows recently shared papers in a two-column staggered grid, with pull-to-refresh, load-more and
 * a topic header. A refresh sets endtime to now and asks ShareManager for the first 20 shares up
 * to that time. A load-more asks for the next 20, starting at the count held in sharedPapers and
 * using the same endtime. Results reach mHandler on the main thread; it rebuilds or extends the
 * adapter, then stopFreshOrLoadStatus ends the indicator and sets loadingType back to 0 so the
 * next request can start. After each list request, whether it succeeds or fails, a topic brief
 * request sets the adapter header that the praise click opens.
 */
package com.solritec.javalibrary.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.solritec.javalibrary.activity.TodayTopicActivity;
import com.solritec.javalibrary.activity.WorkDetailActivity;
import com.solritec.javalibrary.adapter.LatestShareAdapter;
import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.javalibrary.view.recyclerview.OnItemClickListener;
import com.solritec.smartnote.R;
import com.solritec.smartnote.ShareManager;
import com.solritec.smartnote.cloud.ShareInfo;
import com.solritec.smartnote.cloud.TopicInfo;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LatestShareFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {

    private static final String TAG = "windboat";

    /**
     * What codes of mHandler messages: SUCCESS carries the received List of ShareInfo in obj,
     * FAILED carries nothing.
     */
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int NO_DATA = 2;
    XRefreshView xRefreshView;
    RecyclerView recyclerView;
    StaggeredGridLayoutManager layoutManager;
    LatestShareAdapter adapter;

    /**
     * Papers received since the last refresh, keyed by id. Its size is the offset of the next
     * load-more page, and its keys drop repeats while loading more.
     */
    HashMap<Long, SharedPaper> sharedPapers = new HashMap<>();

    private int channelId;
    private Context mContext;
    /**
     * End of the query time window. Each refresh sets it to the current time, and load-more reuses
     * it so later pages come from the same window as the first page.
     */
    private long endtime;
    // 0: idle, 1: refreshing, 2: loading more
    private int loadingType = 0;

    /**
     * Lint flags fragment constructors with arguments because the system re-creates fragments
     * through the no-argument constructor, and then any value passed here is not set.
     */
    @SuppressLint("ValidFragment")
    public LatestShareFragment(int channelId) {
        this.channelId = channelId;
    }

    /**
     * onCreateView sets mContext again, as a re-created fragment gets no context here.
     */
    @SuppressLint("ValidFragment")
    public LatestShareFragment(Context context) {
        mContext = context;
    }

    public LatestShareFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here so mContext is set on every creation path before initData builds the adapter
        // and footer with it.
        mContext = getContext();
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        View rootView = inflater.inflate(R.layout.fragment_news, container, false);
        rootView.setLayoutParams(layoutParams);
        // initView must run before initData, which uses recyclerView and xRefreshView as initView
        // finds them.
        initView(rootView);
        initData();
        return rootView;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (xRefreshView != null) {
            xRefreshView.setEnabled(verticalOffset == 0);
        }
    }

    /**
     * Builds the adapter from whatever the map holds, which is empty on first creation, installs
     * the click handlers, then starts a refresh that loads the first page.
     */
    private void initData() {
        List<SharedPaper> data = new ArrayList<>();
        for (SharedPaper sharedPaper : sharedPapers.values()) {
            data.add(sharedPaper);
        }
        adapter = new LatestShareAdapter(data, mContext);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(mContext));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onPraiseItemClick(int position) {
                Intent intent = new Intent();
                intent.setClass(mContext, TodayTopicActivity.class);
                TopicInfo topicInfo = adapter.getHeader();
                if (topicInfo == null) {
                    return;
                }
                intent.putExtra("id", topicInfo.getId());
                intent.putExtra("content", topicInfo.getContent());
                intent.putExtra("bgPath", topicInfo.getBgPath());
                mContext.startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                Intent intent=new Intent();
                intent.setClass(mContext, WorkDetailActivity.class);
                // Positions are shifted down by one before the lookup, so click position 1 maps to
                // paper index 0.
                SharedPaper sharedPaper = adapter.getItem(position - 1);
                Log.i(TAG, sharedPaper.toString());
                SharedPaper.setExtras(intent, sharedPaper);
                // Request code 1 is the only code onActivityResult accepts.
                startActivityForResult(intent, 1);
            }

            @Override
            public void onItemLongClick(int position) {

            }

        });

        // Starts the refresh indicator; the listener set in initView sends the first page request
        // from onRefresh.
        xRefreshView.startRefresh();
    }

    private void initView(View rootView) {
        recyclerView = rootView.findViewById(R.id.new_rcv);
        xRefreshView = rootView.findViewById(R.id.newXRefreshView);
        recyclerView.setHasFixedSize(true);
        // Two columns stacked vertically; items of different heights fill the columns
        // independently.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        xRefreshView.setPinnedTime(1000);
        xRefreshView.setMoveForHorizontal(true);
        xRefreshView.setPinnedContent(true);
        xRefreshView.setPullRefreshEnable(true);
        xRefreshView.setPullLoadEnable(true);
        xRefreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh()");
                //TODO 刷新最新时间
                endtime = System.currentTimeMillis();
                // Storing endtime as the last refresh time lets handleMessage measure how long the
                // indicator has shown through getLastRefreshTime.
                xRefreshView.restoreLastRefreshTime(endtime);

                // First page: offset 0, 20 items, start time 0, end at now, loading type 1
                // (refresh).
                getLatestShareList(0, 20, 0, endtime, 1);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                Log.i(TAG, "onLoadMore, isSilence: " + isSilence);
                //TODO 加载用最初刷新时的最新时间
                xRefreshView.restoreLastRefreshTime(endtime);
                // The offset is the number of papers held. After a refresh of 20 and a load-more
                // that added 18 new papers (2 repeats skipped), the next offset is 38.
                getLatestShareList(sharedPapers.size(), 20, 0, endtime, 2);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult() requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode != 1) return;
        if (data == null) return;

        // The edited paper is written back only to the adapter; the map keeps the copy made when
        // the page arrived.
        SharedPaper newPaper = SharedPaper.getExtras(data);
        // TODO update sharedPapers
        adapter.updateItem(newPaper);
    }

    @SuppressLint("CheckResult")
    private void getLatestShareList(int from, int len, long starttime, long endtime, int loadingType) {
        // Only one request runs at a time. A refresh or load-more arriving while another is
        // running is dropped (a dropped refresh stops its indicator), and so is any type other
        // than 1 or 2.
        if (this.loadingType != 0) {
            if (loadingType == 1) xRefreshView.stopRefresh(false);
            return;
        }
        if (loadingType != 1 && loadingType != 2) return;
        // Set before subscribing so any overlapping call is turned away until the delayed runnable
        // in stopFreshOrLoadStatus resets it.
        this.loadingType = loadingType;
        Single<List<ShareInfo>> single = ShareManager.INSTANCE.listShares(from, len, starttime, endtime, "new");
        // The request runs on the io scheduler and its callbacks run on the main thread.
        single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<List<ShareInfo>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.i(TAG, "getLatestShareList() onSubscribe()");
            }

            @Override
            public void onSuccess(List<ShareInfo> shareInfos) {
                Log.i(TAG, "getLatestShareList() onSuccess(), size: " + (shareInfos == null ? -1 : shareInfos.size()));
                // Posting to mHandler defers list handling to a later turn of the main thread's
                // message loop, after this callback returns.
                mHandler.obtainMessage(SUCCESS, shareInfos).sendToTarget();
                // Asks for one topic in the same time window, on success and on failure alike.
                getTopicBrief(0, 1, starttime, endtime);
            }

            @Override
            public void onError(Throwable e) {
                Log.i(TAG, "getLatestShareList() onError()", e);
                mHandler.obtainMessage(FAILED).sendToTarget();
                getTopicBrief(0, 1, starttime, endtime);
            }
        });
    }

    /**
     * Keeps the indicator visible at least 2000 ms from the last refresh time. With a reply 500 ms
     * after the refresh, delay is 1500; with 2500 ms, delay is 0. loadingType is read when the
     * runnable runs, not when it is posted.
     */
    private void stopFreshOrLoadStatus(final boolean success, long timeSpent) {
        long delay = 2000L - timeSpent;
        if (delay < 0) delay = 0;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (loadingType == 1) {
                    xRefreshView.stopRefresh(success);
                } else if (loadingType == 2) {
                    xRefreshView.stopLoadMore();
                }
                // Back to idle, so the next refresh or load-more is accepted.
                loadingType = 0;
            }
        }, delay);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long timeSpent = System.currentTimeMillis() - xRefreshView.getLastRefreshTime(); //下拉刷新控件显示时间（作最短显示时间限制）
            switch (msg.what) {
                case SUCCESS:
                    List<ShareInfo> shareInfoList = (List<ShareInfo>) msg.obj;
                    List<SharedPaper> sharedPaperList = new ArrayList<>();
                    // A refresh's page replaces what the map holds, so the map holds what the list
                    // shows and the next load-more starts after it.
                    if(loadingType == 1) {
                        sharedPapers.clear();
                    }
                    for (ShareInfo shareInfo : shareInfoList) {
                        // While loading more, ids already held are skipped so overlapping pages
                        // add no duplicates.
                        if(loadingType == 2 && sharedPapers.containsKey(shareInfo.getId())) {
                            continue;
                        }
                        SharedPaper sharedPaper = new SharedPaper(shareInfo);
                        sharedPapers.put(sharedPaper.id, sharedPaper);
                        sharedPaperList.add(sharedPaper);
                    }
                    // A refresh replaces the adapter's list, a load-more appends only the papers
                    // that were not already held.
                    if(loadingType == 1){
                        adapter.setData(sharedPaperList);
                    }else if (loadingType == 2){
                        adapter.addAll(sharedPaperList);
                    }
                    stopFreshOrLoadStatus(true, timeSpent);
                    break;
                case FAILED:
                    stopFreshOrLoadStatus(false, timeSpent);
                    break;
                case NO_DATA:
                    // Marks loading as complete and stops the load-more footer.
                    xRefreshView.setLoadComplete(true);
                    xRefreshView.stopLoadMore();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets the adapter header to the last topic returned; an empty or null list clears it, and an
     * error is only logged, leaving the current header.
     */
    private void getTopicBrief(int from, int len, long starttime, long endtime) {
        ShareManager.INSTANCE.getTopicBrief(from, len, starttime, endtime).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<TopicInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<TopicInfo> shareInfos) {
                        Log.i(TAG, "onSuccess, topicInfo size: " + (shareInfos == null ? -1 : shareInfos.size()));
                        if(shareInfos != null && shareInfos.size() > 0){
                            adapter.setHeader(shareInfos.get(shareInfos.size() - 1));
                        }else{
                            adapter.setHeader(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError", e);
                    }
                });
    }
}
