/*
 * Runs the user settings screen, which picks password or gesture login, opens gesture editing,
 * stores the server address as it is typed, and downloads one query XML file from that server into
 * app storage. The download goes through MicroFileDownloader, which reports back through
 * onDownloadResult(DownloadResult[]). That callback stores the results and posts to MyHandler,
 * which calls the private onDownloadResult() to save the file and show a toast. The
 * microFileDownloader field acts as a busy flag between the click and that handler. The exit row
 * also finishes the parent activity that was looked up through ActivityDataMap.
 */
package com.brimenex.sysbs.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.GesturePasswordActivity;
import com.brimenex.common.IDownloadCallBack;
import com.brimenex.common.MicroFileDownloader;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

public class UserSettingActivity extends Activity implements OnClickListener, IDownloadCallBack 
{
	/**
	 * Non-null while a download is running, so a second tap on the data row is ignored until
	 * onDownloadResult() sets this back to null.
	 */
	private MicroFileDownloader microFileDownloader = null;
	private EditText editServerAddr;
	/**
	 * Built with the activity, so its messages are handled on the thread that created the
	 * activity, where the views may be touched.
	 */
	private MyHandler downloadResultHandler = new MyHandler(this);
	/**
	 * Results of the last download; only element 0 is read, matching the single URL that is
	 * requested.
	 */
	private IDownloadCallBack.DownloadResult[] downloadResults;
	/**
	 * Activity stored in ActivityDataMap under the ModuleId extra plus "Parent"; it is checked for
	 * null before use on exit.
	 */
	private Activity parentActivity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_seting);
        
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.use_password_layout).setOnClickListener(this);
        findViewById(R.id.use_gesture_layout).setOnClickListener(this);
        findViewById(R.id.modify_gesture_layout).setOnClickListener(this);
        findViewById(R.id.data_layout).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
        
        editServerAddr = (EditText) findViewById(R.id.edt_server_addr);
        // The text is set before the watcher is attached, so this first setText does not write the
        // address back.
        editServerAddr.setText(SysbsSetting.sysbsServerAddr());
        editServerAddr.addTextChangedListener(serverAddrWatcher);
        
        // Type 1 marks the gesture row as selected and any other value marks the password row; the
        // other image keeps its layout default.
        int type = SysbsSetting.getLoginVerifyType(this);
        if (type == 1)
        {
        	((ImageView)findViewById(R.id.gesture_select)).setBackgroundResource(R.drawable.selected);
        }
        else
        {
        	((ImageView)findViewById(R.id.pwd_select)).setBackgroundResource(R.drawable.selected);
        }
        
        String moduleID = this.getIntent().getStringExtra("ModuleId");
        // A missing ModuleId extra makes the key "nullParent", because a null string concatenates
        // as "null".
        String key = moduleID + "Parent";
        parentActivity = (Activity)ActivityDataMap.getActivityData(key);
    }

    @Override
    public void onClick(View v) 
    {
    	int id = v.getId();
    	switch(id)
    	{
    	case R.id.top_back:
    	{
    		finish();
    		break;
    	}
    	case R.id.use_password_layout:
    	{
    		((ImageView)findViewById(R.id.pwd_select)).setBackgroundResource(R.drawable.selected);
    		((ImageView)findViewById(R.id.gesture_select)).setBackgroundResource(R.drawable.unselect);
    		// The choice is saved at once, and both images are set by hand so only one shows as
    		// selected.
    		SysbsSetting.setLoginVerifyType(SysbsSetting.LOGIN_VERIFY_PASSWORD, this);
    		break;
    	}
    	case R.id.use_gesture_layout:
    	{
    		((ImageView)findViewById(R.id.gesture_select)).setBackgroundResource(R.drawable.selected);
    		((ImageView)findViewById(R.id.pwd_select)).setBackgroundResource(R.drawable.unselect);
    		SysbsSetting.setLoginVerifyType(SysbsSetting.LOGIN_VERIFY_GESTURE, this);
    		break;
    	}
    	case R.id.modify_gesture_layout:
        {
        	Intent intent = new Intent(this, GesturePasswordActivity.class);
        	intent.putExtra("ActivityType", GesturePasswordActivity.MODIFY_PASSWOD);
        	startActivity(intent);
        	break;
        }
    	case R.id.data_layout:
    	{	
    		// Taps while a download runs fall through to break.
    		if (microFileDownloader == null)
    		{
    			microFileDownloader = new MicroFileDownloader();
    			String[] urls = new String[1];
    			// The address is read at click time, so text typed just now is used; the file name
    			// is appended directly after it with no separator added here.
    			urls[0] = "http://" + SysbsSetting.sysbsServerAddr() + SysbsSetting.QUERY_XML_NAME;
    			microFileDownloader.startDownloader(urls, this);
    			
    			RelativeLayout rl = (RelativeLayout)findViewById(R.id.root_layout);
    			// The overlay stays until onDownloadResult() removes it on the main thread.
    			LoadingUtility.addLoading(this, rl);
    		}
    		break;
    	}
    	case R.id.exit:
        {
        	// Closes this screen and, when known, the parent screen as well.
        	finish();
        	if (parentActivity != null)
        	{
        		parentActivity.finish();
        	}
        	break;
        }
    	}
    }
 	
	private TextWatcher serverAddrWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{	
		}
        
		@Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{	
		}
        
		@Override
        public void afterTextChanged(Editable s) 
		{
			// Every edit is stored at once, so partly typed text also becomes the saved address.
			SysbsSetting.setSysbsServerAddr(s.toString());
        }
	};

	/**
	 * Removes the overlay first so it goes away on every path. Result 0 writes the bytes under
	 * getFilesDir() with the QUERY_XML_NAME file name, and any other result shows the failure
	 * toast.
	 */
	private void onDownloadResult()
	{
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.root_layout);
		LoadingUtility.removeLoading(rl);
		
		if (downloadResults[0].result == 0)
		{
			try
			{
				String xmlPath = getFilesDir().getPath() + "/";
				String xml = xmlPath + SysbsSetting.QUERY_XML_NAME;
				// Opening the stream truncates any earlier copy of the file.
				FileOutputStream fos = new FileOutputStream(xml);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try
				{
					bos.write(downloadResults[0].data);
				}
				finally
				{
					// Closing flushes the buffer; a failure to write or to close lands in the
					// catch below.
					bos.close();
				}
			}
			catch(Exception e)
			{
				utility.showToast(this, R.string.sync_data_failed);
				// Cleared on this early return too, so the data row can start a new download.
				microFileDownloader = null;
				e.printStackTrace();
				return;
			}

			utility.showToast(this, R.string.sync_data_successed);
		}
		else
		{
			utility.showToast(this, R.string.sync_data_failed);
		}
		microFileDownloader = null;
	}
	
	/**
	 * Forwards every message to the activity, whatever its what value.
	 */
	static class MyHandler extends Handler
	{
		private UserSettingActivity userSettingActivity;
		
		MyHandler(UserSettingActivity activity)
		{
			userSettingActivity = activity;
		}
		
		@Override
        public void handleMessage(Message msg)
		{
			userSettingActivity.onDownloadResult();
        }
	}

	@Override
    public void onDownloadResult(DownloadResult[] results) 
    {
	    // The results are stored before posting, so the handler finds them set when it runs.
	    downloadResults = results;
		downloadResultHandler.sendEmptyMessage(1);
    }
}
