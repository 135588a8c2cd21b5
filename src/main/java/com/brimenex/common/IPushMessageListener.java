package com.brimenex.common;

import android.content.Context;

public interface IPushMessageListener {
    void onBind(int statusCode, String appId, String userId);
    void onNotificationClicked(Context context, String notifyTitle,
                               String notifyText, String customContentString);
}
