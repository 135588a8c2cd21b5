/*
 * Shows a month calendar of the user's work log and marks each day from data fetched through
 * SysbsWebService. doRefresh() starts RefershThread, which reads the displayed month, calls
 * getWorkLog and posts to MyHandler. onRefreshResult() then parses the JSON into
 * workLogRecordArray, indexed by day of month, and redraws the calendar. The calendar calls
 * onRender() for each cell to add a marker image, and onCellClick() opens WorkLogDetailActivity.
 * It passes itself through ActivityDataMap so that screen can call doRefresh() after a save.
 * refershThread and refreshAgain together keep one fetch at a time.
 */
package com.brimenex.sysbs.tabs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;
import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkLogActivity extends Activity implements OnClickListener, OnCellItemClick, OnItemRender
{	
	private CalendarCard calendarCard = null;
	/**
	 * Non-null from start until onRefreshResult() runs, and used as the busy flag by doRefresh().
	 */
	private RefershThread refershThread = null;
	/**
	 * Written by RefershThread before it posts, and read by onRefreshResult() once the message
	 * arrives.
	 */
	private WebServiceStringResult wsResult;
	private MyHandler refreshResultHandler = new MyHandler(this);
	/**
	 * Slot index is day of month minus one. It is null before the first good result and after a
	 * failed one, and then onRender() and onCellClick() do nothing beyond drawing the day number.
	 */
	private WorkLogRecord[] workLogRecordArray = null;
	/**
	 * Set when a refresh is asked for while one runs; that run's result is then dropped and the
	 * request made again.
	 */
	private boolean refreshAgain = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.work_log);
		
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.top_refresh).setOnClickListener(this);
		
		calendarCard = (CalendarCard)findViewById(R.id.calendarCard);
		calendarCard.setOnCellItemClick(this);
		calendarCard.setOnItemRender(this);
		// Draws the grid once before any data arrives, so cells show only day numbers at first.
		calendarCard.notifyChanges();	
		doRefresh();
	}
	
	public void doRefresh()
	{
		// Only one refresh runs at a time. Calls made while one is running, including month
		// changes, make onRefreshResult() drop that result and refresh again.
		if (refershThread != null)
		{
			refreshAgain = true;
			return;
		}
		
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.root_rlayout);
		// The overlay is removed in onRefreshResult(), which runs for every finished fetch.
		LoadingUtility.addLoading(this, relativeLayout);
		
		refershThread = new RefershThread();
		refershThread.start();
    }
    
    private class RefershThread extends Thread
	{
		@Override
        public void run() 
		{
			super.run();
			// The month is read when the thread runs, so a month change made just before is used;
			// yyyy-MM pads the month, so the fourth month formats ending in "-04".
			Calendar c = calendarCard.getDateDisplay();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			String month = sdf.format(c.getTime());
			String userId = SysbsSetting.getUserId(WorkLogActivity.this);
			
			SysbsWebService ws = new SysbsWebService();
		    wsResult = ws.getWorkLog(userId, month);
		    refreshResultHandler.sendEmptyMessage(1);
	    }
	}
    
    private void onRefreshResult()
    {
    	RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.root_rlayout);
		LoadingUtility.removeLoading(relativeLayout);
		// Cleared first so the doRefresh() call below can start a new thread.
		refershThread = null;
		// The fetched month may be stale, so this result is dropped and a fetch for the month now
		// shown starts; the overlay goes and comes back.
		if (refreshAgain)
		{
			refreshAgain = false;
			doRefresh();
			return;
		}
		// Cleared before parsing so that, after a failure, later renders and clicks find no
		// records from an earlier month.
		workLogRecordArray = null;
		
		if (wsResult.result == 0)
		{
			try
			{
				JSONArray jsonArray = new JSONArray(wsResult.webServiceResult);
		        workLogRecordArray = new WorkLogRecord[jsonArray.length()];
		        
		        for (int i = 0; i < jsonArray.length(); i++)
		        {
		        	JSONObject jsonObj = (JSONObject) jsonArray.get(i);
		        	WorkLogRecord log = new WorkLogRecord();
		        	log.id = jsonObj.getString("noteid");
		        	String day = jsonObj.getString("cday");
		        	
		        	// Each record's date is the displayed month with the day taken from cday; the
		        	// clone leaves the calendar's own object unchanged.
		        	log.date = (Calendar)calendarCard.getDateDisplay().clone();
		        	log.date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
		        	
		        	// An isgz value of "1" marks a work day; any other value leaves the default
		        	// false.
		        	if (jsonObj.getString("isgz").equals("1"))
		        	{
		        		log.isWorkDay = true;
		        	}
		        	
		        	// A record goes to slot cday minus one, so day 5 lands in index 4; days not
		        	// listed stay null.
		        	workLogRecordArray[Integer.parseInt(day) - 1] = log;
		        }
		        calendarCard.notifyChanges();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				utility.showToast(this, R.string.work_log_failed);
			}
		}
		else
		{
			utility.showToast(this, R.string.work_log_failed);
		}
    }
    
	@Override
    public void onRender(CheckableLayout v, CardGridItem item) 
	{
		// Cell views are reused, so the day text is set again and any marker added earlier as
		// child 1 is removed before deciding anew.
		TextView textView = (TextView)v.getChildAt(0);
		textView.setText(item.getDayOfMonth().toString());
		 
	    if (v.getChildCount() > 1)
	    {
	    	v.removeViewAt(1);
	    }
	    
	    if (workLogRecordArray == null)
	    {
	    	return;
	    }
	    
	    Calendar itemDate = item.getDate();
	    Calendar curDate = calendarCard.getDateDisplay();
	    
	    if (itemDate == null || curDate == null)
	    {
	    	return;
	    }
	    
	    // Day 1 maps to index 0, matching how onRefreshResult() fills the array.
	    int day = item.getDayOfMonth().intValue() - 1;
	    
	    if (day >= workLogRecordArray.length)
	    {
	    	return;
	    }
	    
	    WorkLogRecord log = workLogRecordArray[day];
	    
	    // Cells from neighbouring months shown in the grid stay unmarked, even when their day
	    // number has a record.
	    if (log == null || itemDate.get(Calendar.MONTH) != curDate.get(Calendar.MONTH))
	    {
	    	return;
	    }
	    
	    int resID;
	    // An id equal to INVALID_WORK_LOG_ID means no log was written: work days get work_log_off
	    // and other days get work_log_rest, while a real id gets work_log_on.
	    if (log.id.equals(WorkLogRecord.INVALID_WORK_LOG_ID))
	    {
	    	if (log.isWorkDay)
	    	{
	    		resID = R.layout.work_log_off;
	    	}
	    	else
	    	{
	    		resID = R.layout.work_log_rest;
	    	}
	    }
	    else
	    {
	    	resID = R.layout.work_log_on;
	    }
	    
	    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    ImageView view = (ImageView)layoutInflater.inflate(resID, null);
	    // The marker is pinned to the cell's top right corner.
	    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    
	    v.addView(view, lp1);
    }

	@Override
    public void onCellClick(View v, CardGridItem item) 
	{
		Calendar itemDate = item.getDate();
	    // Nothing opens before data has loaded.
	    if (itemDate == null || workLogRecordArray == null)
	    {
	    	return;
	    }
	    
	    int day = item.getDayOfMonth().intValue() - 1;
	    
	    if (day >= workLogRecordArray.length)
	    {
	    	return;
	    }
	    
	    WorkLogRecord log = workLogRecordArray[day];
	    
	    if (log == null)
	    {
	    	return;
	    }
	    
	    // Stored under the detail screen's key so it can call doRefresh() here after a save; the
	    // detail screen removes the entry when it is created.
	    ActivityDataMap.addActivityData(WorkLogDetailActivity.WORK_LOG_DETAIL_KEY, this);
	    
	    Intent intent = new Intent(this, WorkLogDetailActivity.class);
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
	    // The date is sent as yyyy-MM-dd; the id may be INVALID_WORK_LOG_ID, and then the detail
	    // screen starts with empty fields.
	    intent.putExtra("date", sdf.format(itemDate.getTime()));
	    intent.putExtra("id", log.id);
	    
	    startActivity(intent);
    }

	@Override
    public void onMonthChanged() 
	{
	    // A month change during a fetch only sets refreshAgain, so the newer month is fetched once
	    // the running fetch returns.
	    doRefresh();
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
    	case R.id.top_refresh:
    	{
    		doRefresh();
    		break;
    	}
    	}
    }
	
	
	static class MyHandler extends Handler
	{
		private WorkLogActivity workLogActivity;
		
		MyHandler(WorkLogActivity activity)
		{
			workLogActivity = activity;
		}
		
		@Override
        public void handleMessage(Message msg)
		{
			workLogActivity.onRefreshResult();
        }
	}
}
