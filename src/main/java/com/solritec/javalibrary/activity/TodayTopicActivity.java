/*
 * Topic page with two tabs, hot and latest, that swap a fragment into the fl_fragment container.
 * mCurrentFragment records the shown tab; a tab click does nothing when its fragment is already
 * shown, and otherwise replaces the fragment, moves the app bar offset listener from the other
 * fragment to the new one and swaps the underline and colour between the two tab labels. The
 * header text and poster come from the intent extras content and bgPath.
 */
package com.solritec.javalibrary.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solritec.javalibrary.fragment.HotTopicFragment;
import com.solritec.javalibrary.fragment.LatestTopicFragment;
import com.solritec.javalibrary.view.ShareDialog;
import com.solritec.smartnote.R;
import com.solritec.smartnote.util.ImageUtilsKt;

/**
 * Extends FragmentActivity, not BaseActivity, so it runs its own onCreate sequence and reaches
 * fragments through the support fragment manager.
 */
public class TodayTopicActivity extends FragmentActivity implements View.OnClickListener {

    private Context mContext;

    private HotTopicFragment hotTopicFragment;//热门共享页面
    private LatestTopicFragment latestFragment;//最新页面
    private Fragment mCurrentFragment;//当前选择的页面

    private TextView tvHotNews;
    private TextView tvLatestNew;
    private TextView tvTopicTitle;
    private ImageView ivTopicPoster;

    private AppBarLayout mAppbar;

    private String TopicBriefContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_topic);

        mContext = this;
        initView();
        initData();
    }

    private void initView(){
        //标题栏
        findViewById(R.id.bak_btn).setOnClickListener(this);
        findViewById(R.id.common_share_btn).setOnClickListener(this);

        mAppbar = findViewById(R.id.abl_today_topic);
        tvHotNews = findViewById(R.id.hot_tv);
        tvHotNews.setOnClickListener(this);

        tvLatestNew = findViewById(R.id.new_tv);
        tvLatestNew.setOnClickListener(this);

        // Both fragments are made once and reused, so switching tabs swaps the same instances back
        // in.
        hotTopicFragment = new HotTopicFragment(mContext);
        latestFragment = new LatestTopicFragment(mContext);

        tvTopicTitle = findViewById(R.id.tv_topic_title);
        ivTopicPoster = findViewById(R.id.iv_topic_poster);
    }

    private void initData(){
        //获取传递进来的内容
        TopicBriefContent = getIntent().getStringExtra("content");
        tvTopicTitle.setText(TopicBriefContent);

        //使用Glide将当前的海报图片进行加载进来
        ImageUtilsKt.loadImage(Glide.with(this),ivTopicPoster,getIntent().getStringExtra("bgPath"));

        // Hot is the first tab; its offset listener is added here, and the latest fragment gets
        // one only after its tab is chosen.
        mCurrentFragment = hotTopicFragment;

        FragmentTransaction transaction = this.getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.fl_fragment,mCurrentFragment);
        transaction.commit();


        mAppbar.addOnOffsetChangedListener(hotTopicFragment);

        //设置热门今日共享为选中状态
        onTextViewSelected(tvHotNews);

    }

    private void setShareDialog() {
        // Uses fixed title and text strings rather than any data from the intent.
        ShareDialog shareDialog = new ShareDialog(mContext, R.style.MyDialogStyleBottom
                ,"36记","小明测试");
        shareDialog.show();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // A transaction is begun on every click but committed only when a tab actually changes.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (R.id.bak_btn == id) {
            this.finish();

        } else if(R.id.common_share_btn == id){
            setShareDialog();
        }else if (id == R.id.hot_tv){
            //判断当前按键是否是选中状态
            if (mCurrentFragment != hotTopicFragment) {
                mCurrentFragment = hotTopicFragment;
                transaction.replace(R.id.fl_fragment,mCurrentFragment);
                transaction.commit();
                // Removing before adding keeps exactly one fragment listening to the app bar
                // offset.
                mAppbar.removeOnOffsetChangedListener(latestFragment);
                mAppbar.addOnOffsetChangedListener(hotTopicFragment);

                //切换颜色
                onTextViewSelected(tvHotNews);
                onTextViewUnSelected(tvLatestNew);
            }
        } else if(id == R.id.new_tv){
            //判断当前按键是否是选中状态
            if (mCurrentFragment != latestFragment) {
                mCurrentFragment = latestFragment;
                transaction.replace(R.id.fl_fragment,mCurrentFragment);
                transaction.commit();

                mAppbar.removeOnOffsetChangedListener(hotTopicFragment);
                mAppbar.addOnOffsetChangedListener(latestFragment);

                //切换颜色
                onTextViewSelected(tvLatestNew);
                onTextViewUnSelected(tvHotNews);
            }
        }
    }

    private void onTextViewSelected(TextView textView) {
        Drawable drawableBottom = ContextCompat.getDrawable(this, R.drawable.rectangle_blue);

        //测量文字宽度,用于适配设定宽度
        float selectedTextWidth = textView.getPaint().measureText(textView.getText().toString());
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        // The underline is 5 dp tall and as wide as the label text; at density 3 that is 15 px
        // high, and a label measuring 84.6 px gives a width of 84.
        float selectedHeight = 5 * density;

        // setCompoundDrawables draws with the bounds already on the drawable, so they must be set
        // before it is called.
        drawableBottom.setBounds(0, 0, (int) Math.floor(selectedTextWidth), (int) Math.floor(selectedHeight));
        textView.setCompoundDrawables(null, null, null, drawableBottom);
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    private void onTextViewUnSelected(TextView textView) {
        // Clearing all four compound drawables removes the underline added by onTextViewSelected.
        textView.setCompoundDrawables(null, null, null, null);
        textView.setTextColor(getResources().getColor(R.color.word_gray));
    }

}
