/*
 * Shows a pull-to-refresh, load-more list of notices grouped by day, fetched page by page from
 * SysbsWebService. Each request runs on a RefershThread, which stores its result in a field and
 * signals RefershHandler, so parsing and list updates happen on the main thread. At most one
 * request runs at a time. Parsed notices are merged into dayNoticeArray by day, replacing any with
 * the same id, then sorted newest-first by string order. NoticeAdapter flattens this into one row
 * per day header plus one per notice.
 */
package com.brimenex.sysbs.notice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.PushMsgManager;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.WebViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends Activity
	implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener
{
	/**
	 * onLoadMore divides the loaded notice count by this to pick the next page number.
	 */
	private static final int NOTICE_COUNT_PRE_PAGE = 10;
	private XListView noticeListView;
	private NoticeAdapter noticeAdapter;
	/**
	 * One-based page number read by RefershThread when it calls getNotices; reset to 1 for full
	 * refreshes.
	 */
	private int curPageIndex = 1;
	/**
	 * Built during construction on the main thread, so handleMessage and thus onRefreshResult run
	 * there.
	 */
	private RefershHandler refreshResultHandler = new RefershHandler(this);
	/**
	 * Non-null while a request is in flight; refreshUseWebService starts nothing while it is set,
	 * and onRefreshResult clears it.
	 */
	private RefershThread refershThread;
	private WebServiceStringResult refreshWSResult;
	/**
	 * Accumulates across pages and refreshes; notices are only added or replaced by id, never
	 * cleared here.
	 */
	private List<DayNotice> dayNoticeArray = new ArrayList<DayNotice>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.notice_activity);
		this.noticeListView = (XListView) this.findViewById(R.id.notice_list_view);
		this.noticeListView.setOnItemClickListener(this);
		this.noticeListView.setDividerHeight(0);
		this.noticeListView.setCacheColorHint(Color.TRANSPARENT);
		this.noticeListView.setIXListViewListener(this);
		this.noticeListView.setPullRefreshEnable(true);
		this.noticeListView.setPullLoadEnable(true);
		this.findViewById(R.id.top_back).setOnClickListener(this);
		this.findViewById(R.id.top_refresh).setOnClickListener(this);	
		
		// This registration is cleared again by both the back key and the top_back button.
		PushMsgManager.setNoticeActivity(this);
		refreshUseWebService();
	}

	/** Called when the push msg activity's(notice) notification is clicked. */
	public void onNotificationClicked()
	{
		curPageIndex = 1;
		refreshUseWebService();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			handled = true;
			PushMsgManager.setNoticeActivity(null);
			finish();
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}	
	@Override
	public void onClick(View view) 
	{
		int id = view.getId();
		switch(id)
		{
		case R.id.top_back:
			this.finish();
			PushMsgManager.setNoticeActivity(null);
			break;
		case R.id.top_refresh:
			curPageIndex = 1;
			refreshUseWebService();
			break;
		}		
	}
	
	private void refreshUseWebService() 
	{
		// A request made while one is running is dropped; the refresh button and loading overlay
		// stay until onRefreshResult undoes both.
		if (refershThread == null)
		{
			this.findViewById(R.id.top_refresh).setEnabled(false);
			RelativeLayout rootLayout = (RelativeLayout) this.findViewById(R.id.root_layout);
			LoadingUtility.addLoading(this, rootLayout);
			refershThread = new RefershThread();
			refershThread.start();
		}
	}
	private class RefershThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();		
			SysbsWebService sysbsWebService = new SysbsWebService();
			refreshWSResult = sysbsWebService.getNotices(SysbsSetting.getUserId(NoticeActivity.this),curPageIndex);
			// The message content is ignored; it only hands control back to the main thread.
			refreshResultHandler.sendEmptyMessage(1);
		}		
	}
	
	static class RefershHandler extends Handler
	{
		private NoticeActivity noticeActivity;
		RefershHandler(NoticeActivity activity)
		{
			noticeActivity = activity;
		}
		@Override
		public void handleMessage(Message msg) 
		{
			noticeActivity.onRefreshResult();
		}
	}
	@Override
	public void onRefresh() 
	{
		// The list's own pull indicator stops at once; the loading overlay from
		// refreshUseWebService shows progress instead.
		this.noticeListView.stopRefresh();
		curPageIndex = 1;
		refreshUseWebService();
	}
	@Override
	public void onLoadMore() 
	{
		this.noticeListView.stopLoadMore();
		// Next page follows from what is loaded: 23 notices gives 23/10 + 1 = 3 under integer
		// division.
		curPageIndex = getTotolNoticeCount()/NOTICE_COUNT_PRE_PAGE + 1;
		refreshUseWebService();
	}
	private void onRefreshResult() 
	{
		// Cleared first so another request can start even if parsing below fails.
		refershThread = null;
		this.findViewById(R.id.top_refresh).setEnabled(true);
		RelativeLayout rootLayout = (RelativeLayout) this.findViewById(R.id.root_layout);
		LoadingUtility.removeLoading(rootLayout);
		if (refreshWSResult.result != 0)
			utility.showToast(this, R.string.refresh_member_failed);
		else
		{
			try 
			{
				JSONArray jsArray = new JSONArray(refreshWSResult.webServiceResult);
				for (int i = 0; i < jsArray.length(); i++)
				{
					JSONObject jsObj = (JSONObject) jsArray.get(i);
					Notice notice = new Notice();
					notice.id = jsObj.getString("noteid");
					notice.title = jsObj.getString("topic");
					notice.time = jsObj.getString("publicdate");
					notice.contentUrl = jsObj.getString("url");
					notice.imageUrl = jsObj.getString("imgurl");
					notice.publicer = jsObj.getString("publicer");
					// isTop is true only when istop equals this exact literal; getString throws
					// JSONException if any listed key is missing.
					notice.isTop = jsObj.getString("istop").equals("重要");
					addNoticeToDay(dayNoticeArray, notice);
				}
			}
			catch (JSONException e) 
			{
				// Notices parsed before the failing element stay in dayNoticeArray and are still
				// sorted and shown below.
				e.printStackTrace();
				utility.showToast(this, R.string.refresh_member_failed);				
			}
			sortNoticeUseTime();
			if (noticeAdapter == null)
			{
				noticeAdapter = new NoticeAdapter();
				noticeListView.setAdapter(noticeAdapter);
			}
			else
			{
				noticeAdapter.notifyDataSetChanged();
			}
		}		
	}
	private void sortNoticeUseTime() 
	{
		//每日节点按时间倒序排序
		Comparator<DayNotice> dayComparator = new Comparator<DayNotice>() 
		{		
			@Override
			public int compare(DayNotice lhs, DayNotice rhs) 
			{
				// Descending string order; this is newest-first only when the date text is
				// fixed-width with zero padding.
				return rhs.day.compareTo(lhs.day);
			}
		};
		Collections.sort(dayNoticeArray, dayComparator);
		//每日内信息按发布时间倒序排序
		Comparator<Notice> noticeComparator = new Comparator<Notice>() 
		{		
			@Override
			public int compare(Notice lhs, Notice rhs) 
			{
				// Whole time strings are compared, so within one day the text after the shared
				// date decides the order.
				return rhs.time.compareTo(lhs.time);
			}
		};		
		for (DayNotice dayNotice : dayNoticeArray)
		{
			Collections.sort(dayNotice.noticeList, noticeComparator);
		}
	}
	/**
	 * 获取时间中的日期
	 * @param time 时间
	 * @return 时间中的日期部分
	 */
	private String getDayFromTime(String time)
	{
		// Splits at the first space: "A B" gives "A"; text without a space is returned whole as
		// its own day.
		int pos = time.indexOf(" ");
		return pos != -1 ? time.substring(0, pos) : time;
	}
	private String getShortTimeFromTime(String time)
	{
		int pos = time.indexOf(" ");
		// Counterpart of getDayFromTime: "A B" gives "B", and text without a space is returned
		// unchanged.
		return pos!= -1 ? time.substring(pos+1) : time;
	}
	/**
	 * 把信息显示在一天中去
	 * @param dayNoticeArray 每天信息列表
	 * @param notice 信息
	 */
	private void addNoticeToDay(List<DayNotice> dayNoticeArray, Notice notice) 
	{
		String day = getDayFromTime(notice.time);
		DayNotice dayNotice = null;
		boolean findedDay = false;
		// Linear search by exact day string; a new day is appended unsorted and placed later by
		// sortNoticeUseTime.
		for (DayNotice _dayNotice : dayNoticeArray)
		{
			if (_dayNotice.day.equals(day))
			{
				dayNotice = _dayNotice;
				findedDay = true;
				break;
			}
		}
		if (findedDay)
		{
			//查找notice是否已经被推送，如果存在，则进行替换
			for (Notice _notice : dayNotice.noticeList)
			{
				if (_notice.id.equals(notice.id))
				{
					// The break right after removal keeps the for-each iterator from advancing
					// over the modified list, which would throw ConcurrentModificationException.
					dayNotice.noticeList.remove(_notice);
					break;					
				}
			}
			dayNotice.noticeList.add(notice);
		}
		else
		{
			DayNotice _dayNotice = new DayNotice();
			_dayNotice.day = day;
			dayNoticeArray.add(_dayNotice);
			_dayNotice.noticeList.add(notice);
		}
	}
	private int getTotolNoticeCount() 
	{
		int total = 0;
		if (dayNoticeArray == null) 
			return total;
		
		for(DayNotice dayNotice : dayNoticeArray)
		{
			total += dayNotice.noticeList.size();
		}
		return total;
	}
	/**
	 * Walks the flattened layout, each day header followed by its notices. With day A holding 2
	 * notices and B holding 1, position 3 drops to 2 at A's header, then to 0, then to -1 at B's
	 * header, so B is returned; 4 yields B's first notice. Positions past the end give null.
	 */
	private Object getNoticeObjByViewPosition(long position)
	{
		Object obj = null;
		for (DayNotice dayNotice : dayNoticeArray)
		{
			position--;
			if (position < 0)
			{
				obj = dayNotice;
				break;				
			}
			if (position < dayNotice.noticeList.size())
			{
				obj = dayNotice.noticeList.get((int) position);
				break;				
			}
			position -= dayNotice.noticeList.size();
		}
		return obj;
	}
	private boolean isLastNoticePerDay(Notice notice)
	{
		boolean isLast = false;
		String day = getDayFromTime(notice.time);
		for (DayNotice _dayNotice : dayNoticeArray)
		{
			if (_dayNotice.day.equals(day))
			{
				// Identity check against the last element, so it relies on the per-day order set
				// by sortNoticeUseTime.
				if (notice == _dayNotice.noticeList.get(_dayNotice.noticeList.size()-1))
					isLast = true;
				break;
			}
		}
		return isLast;
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int arg2,
			long position) 
	{
		// The fourth argument is the row id, which NoticeAdapter.getItemId sets equal to the
		// adapter position.
		Object obj = getNoticeObjByViewPosition(position);
		if (obj != null && obj.getClass() == Notice.class)
		{
			Notice notice = (Notice) obj;
			Intent it = new Intent(NoticeActivity.this, WebViewActivity.class);
			it.putExtra("url", notice.contentUrl);
			it.putExtra("name", getString(R.string.notice));
			startActivity(it);
		}
	}
	public class NoticeAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			// One row per day header plus one per notice, matching getNoticeObjByViewPosition.
			return dayNoticeArray != null ?
				dayNoticeArray.size() + getTotolNoticeCount() : 0;
		}
		@Override
		public Object getItem(int index) 
		{
			return null;
		}
		@Override
		public long getItemId(int index) 
		{
			return index;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = null;
			// convertView is not reused; every row is inflated fresh, so layout defaults such as
			// interval_line visibility start over each time.
			LayoutInflater layoutInflater = LayoutInflater.from(NoticeActivity.this);
			Object obj = getNoticeObjByViewPosition(position);
			if (obj != null)
			{
				if (obj.getClass() == DayNotice.class)
				{
					DayNotice dayNotice = (DayNotice) obj;
					TextView dayView = (TextView) layoutInflater.inflate(R.layout.notice_list_title, null);
					dayView.setText(dayNotice.day);
					view = dayView;
				}
				else
				{
					Notice notice = (Notice) obj;
					RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.notice_item, null);
					FillNoticeItem(relativeLayout, notice);
					view = relativeLayout;
				}
			}
			return view;
		}
		private void FillNoticeItem(RelativeLayout noticeItem, Notice notice)
		{
			ImageView topImage = (ImageView) noticeItem.findViewById(R.id.image_is_top);
			topImage.setVisibility(notice.isTop ? View.VISIBLE : View.INVISIBLE);
			TextView textView = (TextView) noticeItem.findViewById(R.id.title_text);
			textView.setText(notice.title);
			textView = (TextView) noticeItem.findViewById(R.id.time_text);
			textView.setText(notice.publicer + " " + getShortTimeFromTime(notice.time));
			ImageView interval = (ImageView) noticeItem.findViewById(R.id.interval_line);
			// Hides the separator under the last notice of a day; other rows keep the inflated
			// layout's default visibility.
			if (isLastNoticePerDay(notice))
				interval.setVisibility(View.GONE);			
		}
	}
}
