// Stand-in for Umeng Push's notification-click activity: it hands the intent it was started with to
// onMessage(Intent) from onCreate, as the push SDK does for a clicked notification.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    public void onMessage(Intent intent) {
    }
}
