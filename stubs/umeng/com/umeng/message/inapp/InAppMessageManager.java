// Stand-in for Umeng Push's InAppMessageManager. No message service is here, so no card message
// exists for a label: showCardMessage shows nothing (and so never closes one); it keeps the label
// asked for in lastCardLabel.
package com.umeng.message.inapp;

import android.app.Activity;
import android.content.Context;

public class InAppMessageManager {
    private static InAppMessageManager instance;
    public volatile String lastCardLabel;

    public static synchronized InAppMessageManager getInstance(Context context) {
        if (instance == null) instance = new InAppMessageManager();
        return instance;
    }

    public void showCardMessage(Activity activity, String label, IUmengInAppMsgCloseCallback callback) {
        lastCardLabel = label;
    }
}
