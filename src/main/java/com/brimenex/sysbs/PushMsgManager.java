/*
 * Static hub for push messages. MainActivity calls setPushMessageListener with the application
 * context, and that call registers a listener through utility. When a bind succeeds, the listener
 * stores the user and channel ids and starts a SendThread; the thread waits until a user is logged
 * in and then posts the ids to the server, retrying until the post succeeds. When a notification
 * is clicked, the listener reads its type and routes it to NoticeActivity or MainTabActivity,
 * depending on which screens have registered through the setters. If no main tab is registered,
 * onNotificationClicked stays true so a screen created later can check it with
 * isNotificationClicked.
 */
package com.brimenex.sysbs;

import android.content.Context;

import com.brimenex.common.IPushMessageListener;
import com.brimenex.common.utility;
import com.brimenex.sysbs.notice.NoticeActivity;
import com.brimenex.sysbs.tabs.MainTabActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsgManager {
	public static String baiduUserId;
	public static String baiduChannelId;
	public static Context contextApp;
	public static boolean onNotificationClicked = false;
	public static MainTabActivity mainTabActivity = null;
	public static NoticeActivity noticeActivity = null;
	/**
	 * Any value other than "0" is routed as a non-notice message and goes to gotoTransView.
	 */
	private static String msgType = "0"; //0：通知消息   1：调课审批消息 
	
	public static boolean isNoticeMsg()
	{
		return msgType.equals("0");
	}
	


    static void setPushMessageListener(Context context)
    {
    	PushMsgManager.contextApp = context;
    	utility.setPushMessageListener(new IPushMessageListener(){

			@Override
			public void onNotificationClicked(Context context, String title,
					String description, String customContentString) {
				PushMsgManager.onNotificationClicked = true;
				// Falls back to "0" (a notice) when there is no custom content, when the JSON
				// cannot be parsed, and when the "msgtype" key is missing, because getString
				// throws a JSONException for a missing key.
				if(customContentString != null)
				{
					try {
						JSONObject jsonObj = new JSONObject(customContentString);
						PushMsgManager.msgType = jsonObj.getString("msgtype");
					} catch (JSONException e) {
						PushMsgManager.msgType = "0";
						e.printStackTrace();
					}
				}
				else
				{
					PushMsgManager.msgType = "0";
				}
				// The flag is cleared only after a dispatch. Without a main tab it stays set for
				// later handling.
				if(PushMsgManager.mainTabActivity != null)
				{
					
					if(PushMsgManager.isNoticeMsg())
					{
						if(PushMsgManager.noticeActivity != null )
						{
							PushMsgManager.noticeActivity.onNotificationClicked();
						}
						else
						{
							PushMsgManager.mainTabActivity.startPushMsgActivity();
						}
					}
					else
					{
						PushMsgManager.mainTabActivity.gotoTransView(true);	
					}
					PushMsgManager.onNotificationClicked = false;
				}
				
			}

			@Override
			public void onBind(int error_code, String user_id, String channel_id) 
			{
				if(error_code == 0)
				{
					//连接成功
					PushMsgManager.baiduUserId = user_id;
					PushMsgManager.baiduChannelId = channel_id;
					// Every successful bind starts its own thread. Each thread runs until its own
					// post succeeds.
					SendThread sendThread = new SendThread();
					sendThread.start();
					
				}
				
			}});
    }
    
    public static boolean isNotificationClicked()
    {
    	return onNotificationClicked;
    }
    
    public static void setNotificationClicked(boolean notificationClicked)
    {
    	onNotificationClicked = notificationClicked;
    }
    
    public static void setMainTabActivity(MainTabActivity mainTabActivity0)
    {
    	mainTabActivity = mainTabActivity0;
    }
    
    public static void setNoticeActivity(NoticeActivity noticeActivity0)
    {
    	noticeActivity = noticeActivity0;
    }
    
    private static class SendThread extends Thread
    {
    	@Override
    	public void run() {
    		//将百度信息上传到服务器端，由于有可能目前还未登录，需要循环等待登录后再上传	
    		super.run();
    		// Both waits last 30 seconds: one while no user id is stored, one after a failed post.
    		// An interrupt only prints the stack trace, and the loop goes on.
    		while(true)
    		{
        		String userId = SysbsSetting.getUserId(PushMsgManager.contextApp);
        		if(userId == null || userId.length() == 0)
        		{
        			try {
        				Thread.sleep(1000 * 30);
        			} catch (InterruptedException e1) {
        				e1.printStackTrace();
        			}
        			continue;
        		}
        		//尝试将百度信息上传到服务器，直到成功为止
        		SysbsWebService sysbsWebService = new SysbsWebService();
        		// Reads the static ids when the post is made, so a later bind's ids are the ones
        		// sent.
        		boolean flag = sysbsWebService.postBaiduInfoToServer(userId, PushMsgManager.baiduUserId, PushMsgManager.baiduChannelId);
        		if(flag)
        		{
        			break;
        		}
    			try {
    				Thread.sleep(1000 * 30);
    			} catch (InterruptedException e1) {
    				e1.printStackTrace();
    			}
        	}
    	}
    }
}
