/*
 * Launch screen that runs the app's startup sequence once, guarded by the static firstCreate flag.
 * On the first run of a new version it deletes cached query and introduction files, then starts
 * the push service, registers PushMsgManager's listener and shows the introduction pages.
 * IntroductionViewController drives those pages and reads the views it needs through
 * InstroductionImpl. When the pages end, InstroductionImpl.finished() starts an introduction
 * update check, closes this screen and opens either the login screen or gesture verification. The
 * back key here, or in the gesture screen, resets firstCreate so that the next launch runs the
 * sequence again.
 */
package com.brimenex.sysbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.baidu.android.pushservice.PushManager;
import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.GesturePasswordActivity;
import com.brimenex.common.IInstroductionImpl;
import com.brimenex.common.IIntroductionWebService;
import com.brimenex.common.IntroductionUpdater;
import com.brimenex.common.IntroductionViewController;
import com.brimenex.common.MyScrollLayout;
import com.brimenex.common.Version;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.sysbs.shortcut.ShortCutDocument;
import com.brimenex.sysbs.tabs.MainTabActivity;

import java.io.File;

public class MainActivity extends Activity {
	/**
	 * Shared by every instance. True means the next onCreate runs the full startup; it is set
	 * false there and set back to true only on a back press.
	 */
	public static boolean firstCreate = true;
	private InstroductionImpl instroductionImpl = new InstroductionImpl();
	private IntroductionViewController introductionViewController = new IntroductionViewController(instroductionImpl);
	private IntroductionUpdater introductionUpdater = new IntroductionUpdater();

	private MainActivityGestureCallBack gestureCB = new MainActivityGestureCallBack();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A second instance created while the flag is false closes at once, so only one startup
		// sequence runs until the flag is reset.
		if(firstCreate == false)
		{
			finish();
		}
		else 
		{
			firstCreate = false;
			if(Version.isCurrentVersionFirstRun(this))
			{
				//在新版本第一次启动时，删除缓存的查询及引导页文件
				updateSettingCache();
			}
			
			//在此处初始化百度推送平台
			PushManager.startWork(this, 0, "YOUR_BAIDU_PUSH_API_KEY");
			PushMsgManager.setPushMessageListener(this.getApplicationContext());
			
			// Must come before setContentView, because Android rejects window features once
			// content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.activity_main);
	        // Runs after setContentView because InstroductionImpl finds the scroll layout and the
	        // point layout by id in activity_main.
	        introductionViewController.showView();
		}

	}
	
	/**
	 * Deletes two files from the app's internal files directory: the query XML named by
	 * SysbsSetting.QUERY_XML_NAME and introduction.xml. A file that does not exist is skipped.
	 * ShortCutDocument then updates its own cache.
	 */
	private void updateSettingCache()
	{
		String cachePathName = getFilesDir().getPath() + "/";
		String cacheQueryfile = cachePathName + SysbsSetting.QUERY_XML_NAME;
		File file = new File(cacheQueryfile);
		if(file.exists())
		{
			file.delete();
		}

		String xmlFileName = cachePathName + "introduction" + ".xml";
		file = new File(xmlFileName);
		if(file.exists())
		{
			file.delete();
		}
		ShortCutDocument.updateCacheOnVerChanged(this);
	}

	/**
	 * Put into ActivityDataMap under "GESTURE_KEY" before gesture verification starts, so
	 * GesturePasswordActivity can report back how it closed.
	 */
	class MainActivityGestureCallBack implements GesturePasswordActivity.GestureCallBack
	{
		@Override
		public void onGestureActivityFinished(
				GesturePasswordActivity gesturePasswordActivity, boolean backPressed) {
			// A back press only resets the startup flag. A successful verification opens
			// MainTabActivity, started from the gesture screen's context because this activity has
			// already finished.
			if(backPressed)
			{
				//按返回键退出时，重置首次创建标记
				MainActivity.firstCreate = true;
			}
			else
			{
				Intent intent = new Intent(gesturePasswordActivity, MainTabActivity.class);
				gesturePasswordActivity.startActivity(intent);
			}
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed (true is returned) and closes the screen after resetting the
		// startup flag. Any other key goes to the default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity.firstCreate = true;
			finish();
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	class InstroductionImpl implements IInstroductionImpl
	{
		public MyScrollLayout getScrollLayout()
		{
			return (MyScrollLayout) MainActivity.this.findViewById(R.id.ScrollLayout);
		}
		public LinearLayout getPointLinearLayout()
		{
			return (LinearLayout) MainActivity.this.findViewById(R.id.pointlayout);
		}
		public Activity getParentActivity()
		{
			return MainActivity.this;
		}
		public void finished()
		{
			// Acts only while the flag is false, which means this instance ran the startup
			// sequence.
			if(MainActivity.firstCreate == false)
			{
				IntroductionWebService introductionWebService = new IntroductionWebService();
				introductionUpdater.checkUpdate(introductionWebService, MainActivity.this);
	
				MainActivity.this.finish();
				// Three routes: the first run of a new version with no stored gesture password, or
				// a password login type, both open LoginActivity; anything else opens gesture
				// verification with gestureCB registered.
				if(Version.isCurrentVersionFirstRun(MainActivity.this) && 
						GesturePasswordActivity.getSharedPasswordValue(MainActivity.this).length() == 0)
				{
					//新版本第一次运行且手势密码为空时，跳转到登录页面
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					MainActivity.this.startActivity(intent);
				}
				else if(SysbsSetting.getLoginVerifyType(MainActivity.this) == SysbsSetting.LOGIN_VERIFY_PASSWORD)
				{
					Intent intent = new Intent(MainActivity.this, LoginActivity.class);
					MainActivity.this.startActivity(intent);
				}
				else 
				{
					ActivityDataMap.addActivityData("GESTURE_KEY", gestureCB);
					Intent intent = new Intent(MainActivity.this, GesturePasswordActivity.class);
					intent.putExtra("ActivityType", GesturePasswordActivity.VERIFY_PASSWOD);
					MainActivity.this.startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Lets IntroductionUpdater ask the server for introduction changes through a new
	 * SysbsWebService on each call.
	 */
	class IntroductionWebService implements IIntroductionWebService 
	{
		public WebServiceStringResult checkIntroductionUpdate()
		{
			SysbsWebService sysbsWebService = new SysbsWebService();
			return sysbsWebService.checkIntroductionUpdate();
			
		}
	}
}
