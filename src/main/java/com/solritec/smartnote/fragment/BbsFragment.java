/*
 * Hosts the discovery tab: two clickable tab labels swap a hot-shares and a latest-shares child
 * fragment into one container. The app bar's offset listener always follows the child on screen,
 * and the selected label gets an underline drawable sized to its text. Once the activity exists an
 * in-app card message is shown, and the share count is fetched on an IO thread and written into
 * the title tip on the main thread. mCurrentFragment is the shared state that keeps repeated taps
 * on the active tab from reloading it.
 */
package com.solritec.smartnote.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.umeng.message.inapp.IUmengInAppMsgCloseCallback;
import com.umeng.message.inapp.InAppMessageManager;
import com.solritec.javalibrary.fragment.HotShareFragment;
import com.solritec.javalibrary.fragment.LatestShareFragment;
import com.solritec.smartnote.R;
import com.solritec.smartnote.ShareManager;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

@SuppressLint("ValidFragment")
public class BbsFragment extends Fragment implements View.OnClickListener {
    private final String TAG = BbsFragment.class.getSimpleName();
    private TextView tvDiscoeryTitleTips;
    private TextView tvHotNews, tvLatestNew;
    private HotShareFragment hotShareFragment;
    private LatestShareFragment latestFragment;
    private Fragment mCurrentFragment;
    private Context mContext;
    private AppBarLayout mAppbar;

    /**
     * The no-argument form leaves mContext null, and that null is what the child fragments receive
     * in initView.
     */
    public BbsFragment() {
    }

    @SuppressLint("ValidFragment")
    public BbsFragment(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The container is passed only for layout params (attach is false); the params set below
        // then make the view fill its parent.
        View discoveryView = inflater.inflate(R.layout.fragment_discovery, container, false);
        discoveryView.setLayoutParams(params);
        initView(discoveryView);
        return discoveryView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The message is shown under the "forum_index" key, and closing it only writes a log line.
        InAppMessageManager.getInstance(getActivity()).showCardMessage(getActivity(), "forum_index", new IUmengInAppMsgCloseCallback() {
            @Override
            public void onClose() {
                Log.i(TAG, "card message close");

            }
        });
    }

    private void initView(View parent) {
        mAppbar = parent.findViewById(R.id.apl_bbs);
        tvHotNews = parent.findViewById(R.id.hot_tv);
        tvHotNews.setOnClickListener(this);
        tvLatestNew = parent.findViewById(R.id.new_tv);
        tvLatestNew.setOnClickListener(this);

        hotShareFragment = new HotShareFragment(mContext);
        latestFragment = new LatestShareFragment(mContext);
        // Hot is the first tab, so a tap on the hot label right after creation matches
        // mCurrentFragment and does nothing.
        mCurrentFragment = hotShareFragment;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.discovery_fragment, mCurrentFragment);
        transaction.commit();
        // Only the visible child listens to app-bar offsets; onClick removes one listener and adds
        // the other on each switch.
        mAppbar.addOnOffsetChangedListener(hotShareFragment);

        tvDiscoeryTitleTips = parent.findViewById(R.id.tv_discoery_title_tips);
        // The tip shows a count of 0 until getShareCounts replaces it.
        tvDiscoeryTitleTips.setText(getResources().getString(R.string.tab_discovery_title_tips, 0));
        getShareCounts();
        onTextViewSelected(tvHotNews);
    }

    @Override
    public void onClick(View view) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        switch (view.getId()) {
            case R.id.hot_tv:
                // A tap on the active tab is ignored, so the child is not replaced again and the
                // listener is not added twice.
                if (mCurrentFragment != hotShareFragment) {
                    mCurrentFragment = hotShareFragment;
                    transaction.replace(R.id.discovery_fragment, mCurrentFragment);
                    transaction.commit();
                    mAppbar.removeOnOffsetChangedListener(latestFragment);
                    mAppbar.addOnOffsetChangedListener(hotShareFragment);
                    onTextViewSelected(tvHotNews);
                    onTextViewUnSelected(tvLatestNew);
                }
                break;
            case R.id.new_tv:
                if (mCurrentFragment != latestFragment) {
                    mCurrentFragment = latestFragment;
                    transaction.replace(R.id.discovery_fragment, mCurrentFragment);
                    transaction.commit();
                    mAppbar.removeOnOffsetChangedListener(hotShareFragment);
                    mAppbar.addOnOffsetChangedListener(latestFragment);
                    onTextViewSelected(tvLatestNew);
                    onTextViewUnSelected(tvHotNews);
                }
                break;
        }
    }

    private void onTextViewSelected(TextView textView) {
        // Builds the underline: the width is the measured text width and the height is 5dp in
        // pixels; for example, at density 2.0 with a text width of 48.6 px the bounds are 48 by
        // 10.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.rectangle_white);
        float textWidth = textView.getPaint().measureText(textView.getText().toString());
        // indicator height of 5dp
        float textHeight = getResources().getDisplayMetrics().density * 5.0F;
        drawable.setBounds(0, 0, (int) Math.floor(textWidth), (int) Math.floor(textHeight));
        // setCompoundDrawables uses the given bounds, which is why setBounds must run first; the
        // drawable goes in the bottom slot.
        textView.setCompoundDrawables(null, null, null, drawable);
    }

    private void onTextViewUnSelected(TextView textView) {
        textView.setCompoundDrawables(null, null, null, null);
    }

    private void getShareCounts() {
        ShareManager.INSTANCE.getShareCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.i("windboat", "onSubscribe");
                    }

                    @Override
                    public void onSuccess(Integer count) {
                        Log.i("windboat", "onSuccess, count: " + count);
                        // The result can arrive after the fragment has left its activity;
                        // getActivity is null then, and the update is skipped so getResources is
                        // not called on a detached fragment.
                        if (BbsFragment.this.getActivity() != null) {
                            BbsFragment.this.tvDiscoeryTitleTips.setText(BbsFragment.this.getResources().getString(R.string.tab_discovery_title_tips, count));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, so the tip keeps showing the count of 0.
                        Log.i("windboat", "onError", e);
                    }
                });
    }
}
