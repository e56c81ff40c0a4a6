// Stand-in for Umeng Push's in-app message close callback.
package com.umeng.message.inapp;

public interface IUmengInAppMsgCloseCallback {
    void onClose();
}
