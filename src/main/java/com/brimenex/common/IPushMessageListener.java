/*
 * Receives the result of a push-service bind and the taps on its notifications.
 */
package com.brimenex.common;

import android.content.Context;

public interface IPushMessageListener {
    void onBind(int errorCode, String userId, String channelId);
    void onNotificationClicked(Context context, String notifyTitle,
                               String notifyText, String customContentString);
}
