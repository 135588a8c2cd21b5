/*
 * Forwards the bind-result and notification-click broadcasts to the listener from
 * utility.getPushMessageListener. Other actions, and any broadcast that arrives while no listener
 * is set, are dropped.
 */
package com.brimenex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's broadcasts and hands them to the listener set in utility.
 */
public class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	@Override
	public void onReceive(Context context, Intent intent) {
		IPushMessageListener listener = utility.getPushMessageListener();
		if (listener == null) {
			return;
		}
		// An absent error_code extra reads as -1.
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			// 绑定结果：错误码、百度用户ID、通道ID
			listener.onBind(intent.getIntExtra("error_code", -1), intent.getStringExtra("user_id"),
					intent.getStringExtra("channel_id"));
		} else if (ACTION_NOTIFICATION_CLICK.equals(intent.getAction())) {
			// Missing title, content or custom-content extras reach the listener as null.
			listener.onNotificationClicked(context, intent.getStringExtra("notification_title"),
					intent.getStringExtra("notification_content"),
					intent.getStringExtra("extra_extra_custom_content"));
		}
	}
}
