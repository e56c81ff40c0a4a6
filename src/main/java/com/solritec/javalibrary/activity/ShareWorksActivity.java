/*
 * Publish screen for a shared paper: initData shows its thumbnail over its skin background and
 * caps the description with a weighted length filter that also records the current weight in
 * wordsNum. Pressing publish checks that weight, then processPublish copies the paper and
 * thumbnail files into the cache, points the paper at those copies, adds the description and hands
 * it to the share service.
 */
package com.solritec.javalibrary.activity;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.solritec.javalibrary.bean.SharedPaper;
import com.solritec.smartnote.R;
import com.solritec.smartnote.model.PaperSkin;
import com.solritec.smartnote.service.ShareService;
import com.solritec.smartnote.util.FileUtilsKt;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.anko.ToastsKt;

/**
 * 描述:发布作品界面
 */
public class ShareWorksActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "ShareWorksActivity";

    private EditText etSend;
    /**
     * Set only by NameLengthFilter when it accepts an edit, and then holds the weighted length of
     * the whole text.
     */
    private int wordsNum = 0;//当前输入的字数
    private SharedPaper sharedPaper;

    private ImageView IvWorkPic;

    @Override
    protected int initLayoutId() {
        return R.layout.activity_share_works;
    }

    @Override
    protected void initView() {
        findView(R.id.bak_btn).setOnClickListener(this);
        findView(R.id.publish_btn).setOnClickListener(this);
        etSend = findView(R.id.et_share_square);
        findView(R.id.common_share_btn).setVisibility(View.GONE);
        ((TextView)findView(R.id.titleText)).setText("我的广场");

        IvWorkPic = findViewById(R.id.workPic_im);
    }

    @Override
    protected void initData() {
        sharedPaper = SharedPaper.getExtras(getIntent());
        // Without a paper no image is loaded and no filter is set, so the text box has no length
        // cap.
        if (sharedPaper == null) {
            return;
        }

        //使用glide将缩略图的路径传进去，然后显示到当前场景中
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.img_loading).
                error(R.drawable.img_load_error).
                diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(IvWorkPic).
                load(sharedPaper.thumbFileName).
                apply(requestOptions).
                into(IvWorkPic);
        // skinIndex is used as an index into PaperSkin.values(), so it must lie within that array.
        IvWorkPic.setBackgroundResource(PaperSkin.values()[sharedPaper.skinIndex].getImageRes());

        //最多400个字符
        InputFilter[] filters = {new NameLengthFilter(400)};
        etSend.setFilters(filters);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bak_btn:
                finish();
                break;

            case R.id.publish_btn:
                //发布
                if(wordsNum < 10){
                    ToastsKt.toast(this, "描述内容简略，请至少输入5个字");
                }else {
                    ToastsKt.toast(this, "正在发布");
                    processPublish();
                    finish();
                }
                break;
        }
    }

    private void processPublish() {
        new File(getCacheDir(), "smartnote").mkdirs();

        // Both copies share one shareTime-based name and differ only by extension.
        File thumbFile = new File(getCacheDir(), "smartnote/" + sharedPaper.shareTime + ".thumb");
        File ptsFile = new File(getCacheDir(), "smartnote/" + sharedPaper.shareTime + ".pts");

        // The .pts copy goes first; if the thumbnail copy then fails, the .pts copy is deleted so
        // no half pair is left in the cache.
        if (!FileUtilsKt.copyFile(sharedPaper.ptsFileName, ptsFile.getAbsolutePath())) {
            Toast.makeText(this, "processPublish failed 1.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!FileUtilsKt.copyFile(sharedPaper.thumbFileName, thumbFile.getAbsolutePath())) {
            ptsFile.delete();
            Toast.makeText(this, "processPublish failed 2.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The paper is changed only after both copies succeed, so on failure it still holds the
        // source paths.
        sharedPaper.description = etSend.getText().toString();
        sharedPaper.ptsFileName = ptsFile.getAbsolutePath();
        sharedPaper.thumbFileName = thumbFile.getAbsolutePath();
        ShareService.Companion.uploadShareFile(this, sharedPaper);

        finish();
    }

    /**
     * Rejects whole edits rather than trimming them: an insert that would push the weight past
     * MAX_EN is replaced by an empty string.
     */
    private class NameLengthFilter implements InputFilter {
        int MAX_EN;//最大字节数
        String regEx ="[\\u4e00-\\u9fa5]";//中文正则

        public NameLengthFilter(int mAX_EN) {
            MAX_EN = mAX_EN;//最大字节数
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Weight is length plus Chinese count. For example, "你好ab" is 4 + 2 = 6. The range
            // dstart..dend of dest is replaced by source, so it is left out of the count.
            String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
            int contentLen = kept.length()+this.getChineseCount(kept);
            int sourceLen = source.toString().length()+this.getChineseCount(source.toString());

            if ((contentLen + sourceLen) > MAX_EN) {
                return "";//已经输入的最大字节数
            }else{
                // Stores the weight after this edit; a deletion has an empty source, so the value
                // is just the weight of the kept text.
                wordsNum = contentLen + sourceLen;
                return source;//可以不拦截
            }
        }

        /**
         * 获取中文字符的个数
         */
        private int getChineseCount(String contentStr) {
            // The pattern has no groups, so groupCount is 0 and the inner loop adds exactly one
            // per match; each match is one character in the range U+4E00 to U+9FA5.
            int count = 0;
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(contentStr);
            while (m.find()) {
                for (int i = 0; i <= m.groupCount(); i++) {
                    count = count + 1;
                }
            }

            return count;
        }
    }

}
