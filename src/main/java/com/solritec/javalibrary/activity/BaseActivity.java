/*
 * Base for the screens here: onCreate asks the subclass for a layout, inflates it, sets mContext,
 * then runs initView before initData. It also keeps at most one loading dialog open, shown by
 * loadingDialog and closed by dialogHide.
 */
package com.solritec.javalibrary.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.solritec.javalibrary.view.LoadingDialog;
import com.solritec.smartnote.R;

public abstract class BaseActivity extends Activity {

    protected Context mContext;
    private LoadingDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so initLayoutId must not depend on anything that call sets
        // up; returning 0 skips setContentView.
        int layoutResID = initLayoutId();

        super.onCreate(savedInstanceState);
        if (layoutResID != 0) {
            setContentView(layoutResID);
        }

        mContext = this;

        initView();
        initData();

    }

    protected abstract int initLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected <T extends View> T findView(int id){
        return findViewById(id);
    }

    public void loadingDialog(String str) {
        // A call while a dialog is already showing is ignored, including its new text; only
        // dialogHide clears the field so the next call can create one.
        if (dialog == null) {
            dialog = new LoadingDialog(this, R.style.MyDialogStyle, str);
            dialog.show();
        }
    }

    public void dialogHide() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
