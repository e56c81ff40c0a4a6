/*
 * Detail screen for one shared paper: initData fills avatar, name, time, description, gender badge
 * and like state from the paper in the intent. Liking goes through pressLike, which needs a login,
 * calls the share manager on an io thread and, on success, updates the count and returns the
 * changed paper as the activity result. While resumed the screen is subscribed to sticky status
 * events, which decide what the create-note button opens. Tapping the picture views the paper, and
 * the share button opens a share dialog reporting to shareListener.
 */
package com.solritec.javalibrary.activity;

import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.solritec.NotepadManagerStatus;
import com.solritec.StatusChangeEvent;
import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.javalibrary.view.ShareDialog;
import com.solritec.smartnote.AccountManager;
import com.solritec.smartnote.R;
import com.solritec.smartnote.ShareManager;
import com.solritec.smartnote.activity.ConnectActivity;
import com.solritec.smartnote.activity.PaperActivity;
import com.solritec.smartnote.model.Paper;
import com.solritec.smartnote.model.PaperSkin;
import com.solritec.smartnote.model.UserInfo;
import com.solritec.smartnote.util.EventBusUtils;
import com.solritec.smartnote.util.ImageUtilsKt;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.anko.ToastsKt;

public class WorkDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "devlog";

    private ImageView ivAvatar;
    private ImageView ivPaper;
    private ImageView ivGender;
    private ImageView ivLike;
    private TextView publisherNickNameTv;
    private TextView tvShareTime;
    private TextView tvDescription;
    private TextView tvLikeCount;
    private Button btnCreateNote;

    private String time;
    private SharedPaper workInfo;
    /**
     * Set to the same object as workInfo in initData; pressLike, the share dialog and the picture
     * click use this one.
     */
    private SharedPaper sharedPaper;

    @Override
    protected int initLayoutId() {
        return R.layout.activity_work_detail;
    }

    @Override
    protected void initView() {

        findView(R.id.bak_btn).setOnClickListener(this);
        findView(R.id.common_share_btn).setOnClickListener(this);
        findView(R.id.praise_tv).setOnClickListener(this);

        ivPaper = findView(R.id.workPic_im);
        ivPaper.setOnClickListener(this);

        publisherNickNameTv = findView(R.id.publisherNickName);
        tvLikeCount = findView(R.id.praise_tv);
        ivLike = findViewById(R.id.iv_like);
        ivLike.setOnClickListener(this);
        ivAvatar = findViewById(R.id.iv_user_avatar);
        tvShareTime = findViewById(R.id.tv_share_time);
        tvDescription = findViewById(R.id.tv_description);
        ivGender = findViewById(R.id.sex_im);
        btnCreateNote = findViewById(R.id.btn_create_note);
    }

    @Override
    protected void initData() {
        workInfo = SharedPaper.getExtras(getIntent());
        // Without a paper in the intent the views keep their layout state and sharedPaper stays
        // null.
        if (workInfo == null) {
            return;
        }
        sharedPaper = workInfo;
        Log.i(TAG, sharedPaper.toString());

        ImageUtilsKt.loadImage(Glide.with(this), ivPaper, workInfo.thumbFileName);
        // skinIndex must be a valid index into PaperSkin.values().
        ivPaper.setBackgroundResource(PaperSkin.values()[workInfo.skinIndex].getImageRes());

        publisherNickNameTv.setText(workInfo.nickName);

        ImageUtilsKt.loadRoundedImage2(Glide.with(this), ivAvatar, workInfo.avatarFileName, 0.8f);

        showTime(workInfo.shareTime);

        tvDescription.setText(workInfo.description);
        tvLikeCount.setText(String.valueOf(workInfo.likeCount));

        // gender
        switch (workInfo.gender) {
            case UserInfo.GENDER_MALE:
                ivGender.setImageResource(R.drawable.ic_gender_male);
                ivGender.setVisibility(View.VISIBLE);
                break;

            case UserInfo.GENDER_FEMALE:
                ivGender.setImageResource(R.drawable.ic_gender_female);
                ivGender.setVisibility(View.VISIBLE);
                break;

            default:
                ivGender.setVisibility(View.GONE);
                break;
        }

        // like
        if (sharedPaper.isLiked) {
            ImageUtilsKt.loadImage(Glide.with(ivLike), ivLike, R.mipmap.ic_user_liked);
            ivLike.setEnabled(false);
            tvLikeCount.setEnabled(false);
        } else {
            ImageUtilsKt.loadImage(Glide.with(ivLike), ivLike, R.mipmap.ic_user_like);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so status events reach
        // onStatusChange only while the screen is in front; being sticky, the last posted event is
        // delivered again on each resume.
        EventBusUtils.INSTANCE.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusUtils.INSTANCE.unregister(this);
    }

    private void setShareDialog() {
        // Relies on mContext, which BaseActivity sets to this activity in onCreate.
        ShareDialog shareDialog = new ShareDialog(mContext, sharedPaper, false, shareListener);
        shareDialog.show();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (R.id.bak_btn == id) {
            this.finish();
        } else if (R.id.common_share_btn == id) {
            setShareDialog();
        } else if (R.id.praise_tv == id) {
            pressLike();
        } else if (R.id.iv_like == id) {
            pressLike();
        } else if (R.id.workPic_im == id) {
            SharePaperActivity.Companion.viewPaper(this, sharedPaper);
        }
    }

    private void pressLike() {
        // A user who is logged out, or flagged as needing login, is sent to log in and no request
        // is made.
        if (!AccountManager.INSTANCE.isLogin() || AccountManager.INSTANCE.getNeedLogin()) {
            ToastsKt.toast(this, "请先登录");
            AccountManager.INSTANCE.login();
            return;
        }

        // The loading dialog stays up until onSuccess or onError hides it.
        loadingDialog("点赞中...");
        // The call runs on the io scheduler and the callbacks on the main thread, so they may
        // touch views.
        ShareManager.INSTANCE.good(sharedPaper.id).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.i(TAG, "pressLike() onSubscribe()");
                    }

                    @Override
                    public void onSuccess(Boolean good) {
                        // The Boolean result is only logged; any success marks the paper as liked
                        // on screen and in the result.
                        Log.i(TAG, "pressLike() onSuccess()" + good);
                        dialogHide();
                        // The count is raised locally by one, e.g. 12 becomes 13, without reading
                        // it back from the server.
                        sharedPaper.likeCount++;
                        sharedPaper.isLiked = true;
                        tvLikeCount.setText(String.valueOf(sharedPaper.likeCount));
                        ImageUtilsKt.loadImage(Glide.with(ivLike), ivLike, R.mipmap.ic_user_liked);
                        ivLike.setEnabled(false);
                        tvLikeCount.setEnabled(false);

                        // The updated paper is returned to the starting activity as RESULT_OK
                        // data; the screen itself stays open.
                        Intent intent = new Intent();
                        SharedPaper.setExtras(intent, sharedPaper);
                        setResult(RESULT_OK, intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error only the dialog is hidden; the count and like icon stay
                        // unchanged.
                        Log.i(TAG, "pressLike() onError()", e);
                        dialogHide();
                    }
                });
    }

    /**
     * Callbacks for the share dialog; each outcome except start shows a long toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(mContext, "成功了", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(mContext, "失败" + throwable.getMessage(), Toast.LENGTH_LONG).show();

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(mContext, "取消了", Toast.LENGTH_LONG).show();
        }
    };

    @Subscribe(sticky = true)
    public void onStatusChange(StatusChangeEvent statusChangeEvent) {
        NotepadManagerStatus status = statusChangeEvent.getStatus();
        // Connected opens a new paper (id 0L), and Disconnected opens the connect screen. Any
        // other status leaves the button unchanged.
        if (status instanceof NotepadManagerStatus.Connected) {
            // Both branches enable the button and replace its listener, so the latest event
            // decides what it opens; until one arrives no listener is set here.
            btnCreateNote.setEnabled(true);
            btnCreateNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaperActivity.Companion.editPaper(WorkDetailActivity.this, Paper.AUTO_CREATE_KEY);
                }
            });
        } else if (status instanceof NotepadManagerStatus.Disconnected) {
            btnCreateNote.setEnabled(true);
            btnCreateNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(WorkDetailActivity.this, ConnectActivity.class));
                }
            });
        }
    }

    private void showTime(long shareTime) {
        long currentTime = System.currentTimeMillis();
        // Integer division floors the gap to whole minutes: 59 seconds ago gives 0 and shows 刚刚,
        // 90 minutes ago gives 90 and falls through to 1 hour.
        long durationMinutes = (currentTime - shareTime) / 1000 / 60;

        if (durationMinutes == 0) {
            tvShareTime.setText("刚刚");
        } else if (durationMinutes < 60) {
            tvShareTime.setText(durationMinutes + "分钟前");
        } else {
            // From 24 hours on, the calendar date replaces the relative text, e.g. 1500 minutes is
            // 25 hours and shows the date.
            long durationHours = durationMinutes / 60;
            if (durationHours < 24) {
                tvShareTime.setText(durationHours + "小时前");
            } else {
                tvShareTime.setText(DateFormat.format("yyyy年MM月dd日", shareTime));
            }
        }
    }
}
