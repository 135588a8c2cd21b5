/*
 * Shows one work log day for viewing and editing, and saves it to the server. On create it reads
 * the date and id extras. For an id other than INVALID_WORK_LOG_ID, it loads the entry on
 * GetWorkLogThread, and GetWorkResultHandler then calls onGetWorkResultResult() to fill the four
 * text fields. Save builds a JSON object from those fields on SaveWorkLogThread and sends it with
 * saveWorkLog. SaveWorkResultHandler then calls onSaveWorkResultResult(), which shows a dialog.
 * Once the user confirms a successful save, the screen closes and asks the WorkLogActivity taken
 * from ActivityDataMap to refresh.
 */
package com.brimenex.sysbs.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkLogDetailActivity extends Activity implements OnClickListener
{
	/**
	 * Key that WorkLogActivity uses to pass itself to this screen through ActivityDataMap.
	 */
	public static final String WORK_LOG_DETAIL_KEY = "WORK_LOG_DETAIL_KEY";
	
	/**
	 * Date from the "date" extra in yyyy-MM-dd form; it is shown at the top and sent as rq when
	 * saving.
	 */
	private String workLogDate;
	/**
	 * Replaced by the "id" extra in onCreate and sent as noteid when saving.
	 */
	private String workLogId = "";
	private GetWorkResultHandler getWorkLogResultHandler = new GetWorkResultHandler(this);
	private WebServiceStringResult getWorkLogResultWsResult;
	private SaveWorkResultHandler saveWorkLogResultHandler = new SaveWorkResultHandler(this);
	/**
	 * True only when saveWorkLog reported success; set to false when building the JSON fails.
	 */
	private boolean saveWorkLogResultWsResult;
	/**
	 * Non-null while a save runs, so repeated taps on save start only one thread.
	 */
	private SaveWorkLogThread saveThread = null;
	
	/**
	 * May be null; it is checked before doRefresh() is called.
	 */
	private WorkLogActivity workLogActivity;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.work_log_detail);
	    
	    workLogActivity = (WorkLogActivity)ActivityDataMap.getActivityData(WORK_LOG_DETAIL_KEY);
	    // Removed right after reading, so each stored entry serves a single detail screen.
	    ActivityDataMap.removeActivityData(WORK_LOG_DETAIL_KEY);
	    
	    findViewById(R.id.top_back).setOnClickListener(this);
	    findViewById(R.id.top_save).setOnClickListener(this);
		
		workLogDate = this.getIntent().getStringExtra("date");
		workLogId = this.getIntent().getStringExtra("id");
		
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		dateTextView.setText(workLogDate);
		
		// The INVALID_WORK_LOG_ID id means no entry exists yet, so the fields start blank and
		// nothing is loaded.
		if (!workLogId.equals(WorkLogRecord.INVALID_WORK_LOG_ID))
		{
			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.root_rlayout);
			LoadingUtility.addLoading(this, relativeLayout);
			
			GetWorkLogThread thread = new GetWorkLogThread();
			thread.start();
		}
    }
	
	private class GetWorkLogThread extends Thread
	{
		@Override
        public void run() 
		{
			super.run();
			SysbsWebService ws = new SysbsWebService();
			// The result is stored before the message is sent, so the handler reads the finished
			// value.
			getWorkLogResultWsResult = ws.getWorkLogById(workLogId);
			getWorkLogResultHandler.sendEmptyMessage(1);
	    }
	}
	
	static class GetWorkResultHandler extends Handler
	{
		private WorkLogDetailActivity workLogDetailActivity;
		
		GetWorkResultHandler(WorkLogDetailActivity activity)
		{
			workLogDetailActivity = activity;
		}
		
		@Override
        public void handleMessage(Message msg)
		{
			workLogDetailActivity.onGetWorkResultResult();
        }
	}
    
    /**
     * Only the first element of the returned array is used. Its keys dd, am, pm and rm fill
     * addr_text, am_text, pm_text and remark_text in that order. A missing key throws
     * JSONException and shows the toast, and any fields already set keep their text.
     */
    private void onGetWorkResultResult()
    {
    	RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.root_rlayout);
		LoadingUtility.removeLoading(relativeLayout);
		
		if (getWorkLogResultWsResult.result == 0)
		{
			try
			{
				JSONArray jsonArray = new JSONArray(getWorkLogResultWsResult.webServiceResult);
		        JSONObject jsonObject = jsonArray.getJSONObject(0);
		        
		        TextView addrTextView = (TextView)findViewById(R.id.addr_text);
		        addrTextView.setText(jsonObject.getString("dd"));
		        
		        TextView amTextView = (TextView)findViewById(R.id.am_text);
		        amTextView.setText(jsonObject.getString("am"));
		        
		        TextView pmTextView = (TextView)findViewById(R.id.pm_text);
		        pmTextView.setText(jsonObject.getString("pm"));
		        
		        TextView remarkTextView = (TextView)findViewById(R.id.remark_text);
		        remarkTextView.setText(jsonObject.getString("rm"));
			}
			catch (JSONException e)
			{
				utility.showToast(this, R.string.work_log_failed);
				e.printStackTrace();
			}
		}
		else
		{
			utility.showToast(this, R.string.work_log_failed);
		}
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
    	case R.id.top_save:
    	{	
    		if (saveThread == null)
    		{
        		// Both buttons stay disabled and the overlay stays until onSaveWorkResultResult()
        		// runs.
        		findViewById(R.id.top_save).setEnabled(false);
    			findViewById(R.id.top_back).setEnabled(false);
    			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.root_rlayout);
    			LoadingUtility.addLoading(this, relativeLayout);
    			saveThread = new SaveWorkLogThread();
    			saveThread.start();
    		}
    		break;
    	}
    	}
    }
    
    private class SaveWorkLogThread extends Thread
	{
		@Override
        public void run() 
		{
			super.run();
			
			try
			{
				JSONObject jsonObject = new JSONObject();
				// The same dd, am, pm and rm keys used when loading are written back, together
				// with the user id, user name and date.
				jsonObject.put("noteid", workLogId);
				jsonObject.put("jsdaid", SysbsSetting.getUserId(WorkLogDetailActivity.this));
				jsonObject.put("username", SysbsSetting.getUserName(WorkLogDetailActivity.this));
				jsonObject.put("rq", workLogDate);
				
				TextView addrTextView = (TextView)findViewById(R.id.addr_text);
				jsonObject.put("dd", addrTextView.getText().toString());
				
				TextView amTextView = (TextView)findViewById(R.id.am_text);
				jsonObject.put("am", amTextView.getText().toString());
				
				TextView pmTextView = (TextView)findViewById(R.id.pm_text);
				jsonObject.put("pm", pmTextView.getText().toString());
				
				TextView remarkTextView = (TextView)findViewById(R.id.remark_text);
				jsonObject.put("rm", remarkTextView.getText().toString());
				
				SysbsWebService ws = new SysbsWebService();
				// A JSONException from put skips this call and reports failure instead.
				saveWorkLogResultWsResult = ws.saveWorkLog(jsonObject.toString());
			}
			catch (JSONException e)
			{
				saveWorkLogResultWsResult = false;
				e.printStackTrace();
			}
			
			// Posted on every path, so the screen always leaves the saving state.
			saveWorkLogResultHandler.sendEmptyMessage(1);
	    }
	}
	
	static class SaveWorkResultHandler extends Handler
	{
		private WorkLogDetailActivity workLogDetailActivity;
		
		SaveWorkResultHandler(WorkLogDetailActivity activity)
		{
			workLogDetailActivity = activity;
		}
		
		@Override
        public void handleMessage(Message msg)
		{
			workLogDetailActivity.onSaveWorkResultResult();
        }
	}
	
	private void onSaveWorkResultResult()
	{
		// Cleared before anything else so that a later tap can save again.
		saveThread = null;
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.root_rlayout);
		LoadingUtility.removeLoading(relativeLayout);
		// Left with the back key while saving: no dialog on the closed screen.
		if (isFinishing())
		{
			return;
		}
		
		findViewById(R.id.top_save).setEnabled(true);
		findViewById(R.id.top_back).setEnabled(true);
		
		// Starts from the failure text and switches to the success text only when the save
		// returned true.
		int resId = R.string.work_log_commit_failed;

	    if (saveWorkLogResultWsResult)
	    {
	    	resId = R.string.work_log_commit_successed;
	    }
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setMessage(getString(resId));

		// OK after a success closes this screen and refreshes the calendar; after a failure it
		// only closes the dialog, so the user can edit and save again.
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	dialog.dismiss();
	        	if (saveWorkLogResultWsResult)
	        	{	
	        		WorkLogDetailActivity.this.finish();
	        		
	        		// A new entry with id "0" still has length 1 and so triggers the refresh; only
	        		// an empty id skips it.
	        		if (workLogActivity != null && workLogId.length() != 0)
	        		{
	        			workLogActivity.doRefresh();
	        		}
	        	}
	        }
	    });

	    final AlertDialog alert = builder.create();
	    alert.show();
	}
}
