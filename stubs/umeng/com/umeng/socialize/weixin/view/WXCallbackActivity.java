// Stand-in for Umeng Share's WeChat callback activity. It hands every intent it gets to a(Intent),
// the method the app overrides; the share results are already reported by ShareAction, so the
// default handling just closes the screen.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        a(intent);
    }

    protected void a(Intent intent) {
        finish();
    }
}
