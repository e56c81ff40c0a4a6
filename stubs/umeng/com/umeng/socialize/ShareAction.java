// Stand-in for Umeng Share's ShareAction. No share service or WeChat app is here: share() hands the
// item on by keeping it in lastShared (for a run or test to read) and reports the result to the
// listener on the main thread, as the SDK does.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {
    public static volatile ShareAction lastShared;

    public final Activity activity;
    public SHARE_MEDIA platform;
    public String text;
    public BaseMediaObject media;
    public UMShareListener listener;

    public ShareAction(Activity activity) { this.activity = activity; }

    public ShareAction setPlatform(SHARE_MEDIA platform) { this.platform = platform; return this; }

    public ShareAction withText(String text) { this.text = text; return this; }

    public ShareAction withMedia(BaseMediaObject media) { this.media = media; return this; }

    public ShareAction setCallback(UMShareListener listener) { this.listener = listener; return this; }

    public void share() {
        lastShared = this;
        if (listener == null) return;
        Runnable report = () -> {
            listener.onStart(platform);
            listener.onResult(platform);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) report.run();
        else new Handler(Looper.getMainLooper()).post(report);
    }
}
