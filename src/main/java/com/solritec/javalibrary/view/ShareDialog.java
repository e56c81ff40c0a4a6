/*
 * Bottom share sheet with WeChat, Moments, report and cancel buttons. Both constructors build one
 * share text and call init, which lays out the sheet and hides the report button unless reporting
 * is allowed. onClick either shares the text through Umeng's ShareAction or opens
 * ShareAccusationActivity with the paper, then dismisses the sheet.
 */
package com.solritec.javalibrary.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.solritec.javalibrary.activity.ShareAccusationActivity;
import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.smartnote.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * The square's share sheet at the bottom of the screen: a topic (title and text) or a shared paper
 * goes to WeChat or Moments through Umeng; someone else's paper can also be reported.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private final String text;
    /**
     * Both stay null when the sheet is built from a title and text; reporting is then hidden and
     * the share gets a null callback.
     */
    private SharedPaper paper;
    private UMShareListener listener;

    public ShareDialog(Context context, int themeResId, String title, String text) {
        super(context, themeResId);
        this.context = context;
        // For example, title "Notes" and text "Hi" give "Notes\nHi"; a null argument becomes
        // "null".
        this.text = title + "\n" + text;
        init(false);
    }

    /**
     * isOwn: the paper is the user's own, so it can't be reported.
     */
    public ShareDialog(Context context, SharedPaper paper, boolean isOwn, UMShareListener listener) {
        super(context, R.style.MyDialogStyleBottom);
        this.context = context;
        this.paper = paper;
        this.listener = listener;
        // Shares the paper's description and thumbnail file name on two lines.
        this.text = paper.description + "\n" + paper.thumbFileName;
        init(!isOwn);
    }

    private void init(boolean reportable) {
        setContentView(R.layout.dialog_square_share);
        // Pins the sheet to the bottom of the screen at full width, with its height sized to the
        // content.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.square_share_wechat).setOnClickListener(this);
        findViewById(R.id.square_share_circle).setOnClickListener(this);
        findViewById(R.id.square_share_cancel).setOnClickListener(this);
        View report = findViewById(R.id.square_share_report);
        report.setOnClickListener(this);
        report.setVisibility(reportable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.square_share_wechat || id == R.id.square_share_circle) {
            // Needs an Activity as context; any other Context throws ClassCastException here.
            new ShareAction((Activity) context)
                    .withText(text)
                    .setCallback(listener)
                    .setPlatform(id == R.id.square_share_wechat ? SHARE_MEDIA.WEIXIN : SHARE_MEDIA.WEIXIN_CIRCLE)
                    .share();
        } else if (id == R.id.square_share_report) {
            Intent intent = new Intent(context, ShareAccusationActivity.class);
            // paper is non-null here, because the report button is only visible for the paper
            // constructor with isOwn false.
            SharedPaper.setExtras(intent, paper);
            context.startActivity(intent);
        }
        // Runs after every button, so cancel just closes the sheet.
        dismiss();
    }
}
