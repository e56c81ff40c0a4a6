/*
 * Report screen for a shared paper: initData fills the subtitle from the paper passed in the
 * intent, and the report button maps the checked option of the radio group to a reason string.
 * With no known option checked it shows a toast and stays open; otherwise it only logs the reason
 * and closes.
 */
package com.solritec.javalibrary.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.javalibrary.view.MyRadioGroup;
import com.solritec.smartnote.R;

import org.jetbrains.anko.ToastsKt;

public class ShareAccusationActivity extends BaseActivity implements View.OnClickListener, MyRadioGroup.OnCheckedChangeListener {

    private final static String TAG = "devlog";
    private Button btnAccusation;
    private MyRadioGroup rgAccusation;
    private TextView tvSubTitle;
    private SharedPaper sharedPaper;

    @Override
    protected int initLayoutId() {
        return R.layout.activity_share_accusation;
    }

    @Override
    protected void initView() {
        ((TextView)findView(R.id.titleText)).setText("举报");

        tvSubTitle = findViewById(R.id.tv_share_accusation_sub_title);
        btnAccusation = findViewById(R.id.btn_share_accusation);
        rgAccusation = findViewById(R.id.rg_share_accusation_options);

        btnAccusation.setOnClickListener(this);
        findViewById(R.id.bak_btn).setOnClickListener(this);
        findViewById(R.id.common_share_btn).setVisibility(View.GONE);

        rgAccusation.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initData() {
        sharedPaper = SharedPaper.getExtras(getIntent());
        // Without a paper in the intent the subtitle keeps its layout text and nothing else is
        // loaded.
        if (sharedPaper == null) {
            return;
        }
        Log.i(TAG, sharedPaper.toString());

        // The string resource is formatted with two arguments, the nickname first and then the
        // description.
        tvSubTitle.setText(getResources().getString(R.string.share_accusation_sub_title, sharedPaper.nickName, sharedPaper.description));
    }


    /**
     * Both lifecycle overrides only call through to the super class.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bak_btn:
                finish();
                break;

            case R.id.btn_share_accusation:
                // The choice is read only when the button is pressed; onCheckedChanged merely logs
                // each change.
                checkRadioButton(rgAccusation.getCheckedRadioButtonId());
                break;
        }
    }

    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        Log.i(TAG, "onCheckedChanged() " + checkedId);
    }

    /**
     * Each of the six option ids maps to one fixed reason; any other id falls to the default
     * branch with an empty reason, which the check below turns into a toast.
     */
    private void checkRadioButton(int buttonId) {
        String reason;
        switch(buttonId) {
            case R.id.rb_one:
                reason = "垃圾营销";
                Log.i(TAG, "onCheckedChanged() rb_one");
                break;

            case R.id.rb_two:
                reason = "涉黄信息";
                Log.i(TAG, "onCheckedChanged() rb_two");
                break;

            case R.id.rb_three:
                reason = "诈骗信息";
                Log.i(TAG, "onCheckedChanged() rb_three");
                break;

            case R.id.rb_four:
                reason = "不实信息";
                Log.i(TAG, "onCheckedChanged() rb_four");
                break;

            case R.id.rb_five:
                reason = "违法信息";
                Log.i(TAG, "onCheckedChanged() rb_five");
                break;

            case R.id.rb_six:
                reason = "人身攻击";
                Log.i(TAG, "onCheckedChanged() rb_six");
                break;

            default:
                Log.i(TAG, "unkonw button id: " + buttonId);
                reason = "";
                break;
        }

        // TextUtils.isEmpty catches the default branch; finish runs only for a chosen reason, and
        // nothing is sent from here beyond the log line.
        if (TextUtils.isEmpty(reason)) {
            ToastsKt.toast(this, "请选择举报项");
        } else {
            Log.i(TAG, "测试: 举报成功。 理由：" + reason);
            finish();
        }
    }
}
