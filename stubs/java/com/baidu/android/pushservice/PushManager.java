package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Baidu's push service, which can't be had here. startWork binds at once: it makes a
 * user id and a channel id for this app and api key, and hands the bind result (code 0) to the
 * app's push receiver by a broadcast, as the real service does when its server answers.
 */
public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static void startWork(Context context, int loginType, String apiKey) {
		String userId = String.valueOf(Math.abs((context.getPackageName() + apiKey).hashCode()));
		String channelId = String.valueOf(System.currentTimeMillis());
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("error_code", 0);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", channelId);
		context.sendBroadcast(intent);
	}
}
