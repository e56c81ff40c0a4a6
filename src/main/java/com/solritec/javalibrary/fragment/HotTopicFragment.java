/*
 * Shows a two-column grid of hot shared papers within one topic, whose id comes from the host
 * activity's intent. A pull or scroll to the end calls getHotTopicShareList, which fetches a page
 * from ShareManager on an IO thread and posts it to mHandler on the main thread. The handler
 * merges the page into the sharedPapers map and the adapter, and stopFreshOrLoadStatus ends the
 * indicator after a minimum display time and sets loadingType back to idle. No header is loaded
 * here, so adapter positions map straight to papers. Tapping a paper opens its detail screen for a
 * result, and the returned paper replaces the shown one.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.solritec.javalibrary.activity.WorkDetailActivity;
import com.solritec.javalibrary.adapter.HotTopicAdapter;
import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.javalibrary.view.recyclerview.OnItemClickListener;
import com.solritec.smartnote.R;
import com.solritec.smartnote.ShareManager;
import com.solritec.smartnote.cloud.ShareInfo;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description : 话题下的热门分享列表
 */
public class HotTopicFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = "notelog";
    RecyclerView recyclerView;
    XRefreshView xRefreshView;
    GridLayoutManager layoutManager;
    /**
     * Papers loaded so far, keyed by id. The key check drops repeats on load-more, and the size is
     * the next load-more offset, e.g. 20 after one full page.
     */
    HashMap<Long, SharedPaper> sharedPapers = new HashMap<>();
    HotTopicAdapter adapter;
    private int channelId;
    /**
     * End time fixed at the last pull refresh and reused by every load-more, so all pages share
     * one upper bound.
     */
    private long endtime;

    /**
     * 操作成功
     */
    private static final int SUCCESS = 0;
    /**
     * 失败
     */
    private static final int FAILED = 1;
    /**
     * 没有数据
     */
    private static final int NO_DATA = 2;
    /**
     * Replaced by getContext() in onCreateView; used for the adapter, its footer and the detail
     * intent.
     */
    private Context mContext;
    private int loadingType = 0;
    /**
     * Topic whose shares are listed. It is read from the host activity's "id" extra in initData, 1
     * when the extra is absent, and is sent with every request.
     */
    private long topicId;

    public HotTopicFragment() {
    }

    @SuppressLint("ValidFragment")
    public HotTopicFragment(int channelId) {
        this.channelId = channelId;
    }


    @SuppressLint("ValidFragment")
    public HotTopicFragment(Context context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        View view = inflater.inflate(R.layout.fragment_hot_news, container, false);
        view.setLayoutParams(layoutParams);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull refresh works only while the app bar is fully expanded, at offset 0.
        if (xRefreshView != null) {
            xRefreshView.setEnabled((verticalOffset == 0) ? true : false);
        }
    }


    private void initData() {
        // Runs inside onCreateView, while the fragment is attached, so getActivity() returns the
        // host.
        topicId = getActivity().getIntent().getLongExtra("id", 1);
        ArrayList<SharedPaper> list = new ArrayList<>();
        for (SharedPaper sharedPaper : sharedPapers.values()) {
            list.add(sharedPaper);
        }
        adapter = new HotTopicAdapter(list,mContext);
        adapter.setCustomLoadMoreView(new XRefreshViewFooter(mContext));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                intent.setClass(mContext, WorkDetailActivity.class);
                // No header row here, so the click position is used directly as the adapter index.
                SharedPaper sharedPaper = adapter.getItem(position);
                Log.i(TAG, sharedPaper.toString());
                SharedPaper.setExtras(intent, sharedPaper);
                startActivityForResult(intent, 1);
            }

            @Override
            public void onItemLongClick(int position) {

            }

            @Override
            public void onPraiseItemClick(int position) {

            }
        });
        // Starts the first refresh, which loads page one through the onRefresh listener below.
        xRefreshView.startRefresh();
    }

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.new_rcv);
        xRefreshView = view.findViewById(R.id.hotXRefreshView);
        recyclerView.setHasFixedSize(true);
        // A plain grid: the two cells of a row line up, unlike a staggered layout.
        layoutManager = new GridLayoutManager(getActivity(), 2);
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
                // Stored as the list's end bound and as the last refresh time that mHandler
                // measures elapsed time from.
                endtime = System.currentTimeMillis();
                xRefreshView.restoreLastRefreshTime(endtime);
                getHotTopicShareList(0, 20, 0, endtime, 1);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                Log.i(TAG, "onLoadMore, isSilence: " + isSilence);
                // The restored time makes a late load-more's elapsed time exceed 2 seconds, so its
                // indicator stops without delay; the offset is the count of unique papers held.
                xRefreshView.restoreLastRefreshTime(endtime);
                getHotTopicShareList(sharedPapers.size(), 20, 0, endtime, 2);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult() " + "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // Applies only results from the detail screen opened with request code 1 that carry data.
        if (resultCode != Activity.RESULT_OK || requestCode != 1 || data == null)
            return;
        SharedPaper newPaper = SharedPaper.getExtras(data);
        adapter.updateItem(newPaper);
    }

    @SuppressLint("CheckResult")
    private void getHotTopicShareList(int offset, int limit, long start, long end, int type) {
        // Only one request runs at a time. loadingType is 0 when idle, 1 for a pull refresh and 2
        // for load-more. It returns to 0 only when the delayed stop in stopFreshOrLoadStatus runs,
        // so a pull during that window is dropped and its indicator stopped.
        if (loadingType != 0) {
            // A refused refresh still stops its pull indicator; a refused load-more just returns.
            if (type == 1)
                xRefreshView.stopRefresh(false);
            return;
        }
        if (type == 1 || type == 2) {
            loadingType = type;
        } else {
            return;
        }
        // Same time range and paging as the general hot list, narrowed to topicId. Both callbacks
        // run on the main thread and pass their result through mHandler.
        ShareManager.INSTANCE.listTopicShares(offset, limit, start, end, "hot", topicId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<ShareInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.i(TAG, "getHotNewsList() onSubscribe()");
                    }

                    @Override
                    public void onSuccess(List<ShareInfo> shareInfos) {
                        Log.i(TAG, "getHotNewsList() onSuccess(), size: " + (shareInfos == null ? -1 : shareInfos.size()));
                        mHandler.obtainMessage(SUCCESS, shareInfos).sendToTarget();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "getHotNewsList() onError()", e);
                        mHandler.obtainMessage(FAILED).sendToTarget();
                    }
                });
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long lastRefreshTime = xRefreshView.getLastRefreshTime();
            // Time since the last refresh time, which sets how long the indicator stays before
            // stopping.
            long waitime = System.currentTimeMillis() - lastRefreshTime;


            switch (msg.what) {
                case SUCCESS:
                    boolean success = true;
                    List<ShareInfo> shareInfos = (List<ShareInfo>) msg.obj;
                    List<SharedPaper> sharedPaperList = new ArrayList<>();
                    // A refresh's page replaces what the map holds, so the map holds what the list
                    // shows and the next load-more starts after it.
                    if (loadingType == 1)
                        sharedPapers.clear();

                    for (ShareInfo shareInfo : shareInfos) {
                        // On load-more, papers already in the map are skipped.
                        if (loadingType == 2 && sharedPapers.containsKey(shareInfo.getId()))
                            continue;
                        SharedPaper sharedPaper = new SharedPaper(shareInfo);
                        sharedPapers.put(sharedPaper.id, sharedPaper);
                        sharedPaperList.add(sharedPaper);
                    }
                    // A refresh replaces the adapter's items; a load-more appends only papers not
                    // seen before.
                    if (loadingType == 1) {
                        adapter.setData(sharedPaperList);
                    } else if (loadingType == 2) {
                        adapter.addAll(sharedPaperList);
                    }
                    stopFreshOrLoadStatus(success, waitime);
                    break;
                // A failure changes no data; the indicator stops, reporting failure for a refresh.
                case FAILED:
                    success = false;
                    stopFreshOrLoadStatus(success, waitime);
                    break;
                case NO_DATA:
                    // Marks that no more pages exist and closes the footer.
                    xRefreshView.setLoadComplete(true);
                    xRefreshView.stopLoadMore();
                    break;
            }
        }
    };

    /**
     * Waits 2000 ms minus the elapsed time, never less than 0: 800 ms elapsed gives a 1200 ms
     * wait.
     */
    private void stopFreshOrLoadStatus(final boolean success, long waitime) {
        // keep the refresh indicator visible for at least 2 seconds
        waitime = 2000 - waitime;
        if (waitime < 0) {
            waitime = 0;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable fires; no other request can have changed it, since new
                // ones are refused until the reset below.
                if (loadingType == 1) {
                    xRefreshView.stopRefresh(success);
                } else if (loadingType == 2) {
                    xRefreshView.stopLoadMore();
                }

                // Returns to idle; only from here can the next refresh or load-more start.
                loadingType = 0;
            }
        }, waitime);
    }
}
