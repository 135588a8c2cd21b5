/*
 * Login screen: checks that user and password are filled, sends them to the web service on a
 * background thread and handles the reply on the main thread through MyHandler. On success it
 * stores the login name, user id and user name, then either asks for a first gesture password or
 * opens the main tabs. loginThread doubles as a busy flag: it is set when a login starts and
 * cleared when the reply is handled, and a click while it is set does nothing. The thread writes
 * wsResult before it posts the message that makes the handler read it.
 */
package com.brimenex.sysbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.GesturePasswordActivity;
import com.brimenex.common.MD5Util;
import com.brimenex.common.Version;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.tabs.MainTabActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener 
{
	private String user, password;
	private MyHandler loginResultHandler;
	private LoginThread loginThread;
	private WebServiceStringResult wsResult;
	private LoginGestureCallBack loginGestureCallBack =  new LoginGestureCallBack();
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.login);
		// Created here on the main thread, so handleMessage runs there and can touch views.
		loginResultHandler = new MyHandler(this);
		
		Button loginBtn = (Button) findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(this);
		
		EditText edtUser= (EditText)findViewById(R.id.edt_user);
		// Prefills the name saved after the last successful login.
		String loginName = SysbsSetting.getUserLoginName(this);
		edtUser.setText(loginName);
	}

	@Override
	public void onClick(View v) 
	{
		EditText edtUser = (EditText)findViewById(R.id.edt_user);
		user = edtUser.getText().toString();
		if(user.length()==0)
		{
			utility.showToast(this,R.string.user_is_empty);
			return;
		}
		EditText edtPassword = (EditText)findViewById(R.id.edt_password);
		password = edtPassword.getText().toString();
		if(password.length()==0)
		{
			utility.showToast(this,R.string.password_is_empty);
			return;
		}
		
		// 登录线程已经启动
		if(loginThread != null) 
		{
			return;
		}
		
		// 禁用登录按钮
		Button btn = (Button)findViewById(R.id.login_btn);
		btn.setEnabled(false);

		// 显示菊花
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		LoadingUtility.addLoading(this, rootLayout);
		
		// 启动登录验证线程
		loginThread = new LoginThread();
		loginThread.start();
	}
	
	private class LoginThread extends Thread
	{
		@Override
		public void run() 
		{
			super.run();
			SysbsWebService ws = new SysbsWebService();
			// lowercase MD5
			wsResult = ws.login(user, MD5Util.MD5(password).toLowerCase());

			// The message is sent after wsResult is assigned, so the handler finds this call's
			// result; its what value is not checked.
			loginResultHandler.sendEmptyMessage(1);
		}	
	}
	
	static class MyHandler extends Handler 
	{
		private LoginActivity	loginActivity;
		
		MyHandler(LoginActivity activity)
		{
			loginActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			// Clearing loginThread and re-enabling the button first means every outcome below,
			// error or success, allows another attempt.
			loginActivity.loginThread = null;
			loginActivity.findViewById(R.id.login_btn).setEnabled(true);
			
			// 取消菊花
			RelativeLayout rootLayout = (RelativeLayout) loginActivity.findViewById(R.id.rootLayout);
			LoadingUtility.removeLoading(rootLayout);
		
			// Web服务调用失败
			if(loginActivity.wsResult.result!=0)
			{
				// 提示网络连接错误
				utility.showToast(loginActivity,R.string.login_check_net);
				
				return;
			}
			
			try 
			{
				// The reply must be JSON with "state"; "0" means success, and then "userid" and
				// "username" must exist too, or the JSONException branch reports an invalid reply.
				JSONObject jsonObj = new JSONObject(loginActivity.wsResult.webServiceResult);
				String sResult = jsonObj.getString("state");
				// 验证成功
				if (sResult.equals("0"))
				{
					// 保存登录名
					SysbsSetting.setUserLoginName(loginActivity,loginActivity.user);
					
					String userId = jsonObj.getString("userid");
					String nickName = jsonObj.getString("username");	
					SysbsSetting.setUserName(loginActivity,nickName);
					SysbsSetting.setUserId(loginActivity,userId);	
				}
				else
				{
					// 验证失败
					utility.showToast(loginActivity,R.string.login_user_pwd_error);
					return;
				}
				
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				utility.showToast(loginActivity,R.string.login_return_invalid);
				return;
			}
			
			// Gesture setup is offered only on the first run of this app version and when no
			// gesture password is saved; the callback is handed over through ActivityDataMap under
			// "GESTURE_KEY", and the login screen stays open until LoginGestureCallBack finishes
			// it.
			if(Version.isCurrentVersionFirstRun(loginActivity) && GesturePasswordActivity.getSharedPasswordValue(loginActivity).length()==0)
			{
				ActivityDataMap.addActivityData("GESTURE_KEY", loginActivity.loginGestureCallBack);
				Intent intent= new Intent(loginActivity,GesturePasswordActivity.class);
				intent.putExtra("ActivityType", GesturePasswordActivity.FIRST_SETTING_PASSWORD);
				loginActivity.startActivity(intent);
			}
			else
			{
				// Finishing before starting keeps the login screen out of the back stack.
				loginActivity.finish();
				Intent intent= new Intent(loginActivity,MainTabActivity.class);
				loginActivity.startActivity(intent);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bRet;
		switch (keyCode) 
		{
			// 返回键，退出
			case KeyEvent.KEYCODE_BACK:
			{
				// Back sets MainActivity.firstCreate to true and leaves the screen; other keys get
				// the default handling.
				MainActivity.firstCreate = true;
				finish();
				bRet = true;
				break;
			}
			default:
				bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
	
	/**
	 * Inner class, so LoginActivity.this is the activity that registered it; isBack true means the
	 * user backed out of the gesture screen and the login screen stays.
	 */
	class LoginGestureCallBack implements GesturePasswordActivity.GestureCallBack 
	{

		@Override
		public void onGestureActivityFinished(GesturePasswordActivity activity, boolean isBack) 
		{
			// 已经设置手势密码，直接登录
			if(!isBack)
			{
				// Records gesture as the login verify type before moving to the main tabs.
				SysbsSetting.setLoginVerifyType(SysbsSetting.LOGIN_VERIFY_GESTURE,LoginActivity.this);
				finish();
				Intent intent= new Intent(LoginActivity.this,MainTabActivity.class);
				startActivity(intent);
			}
		}
	}
}
