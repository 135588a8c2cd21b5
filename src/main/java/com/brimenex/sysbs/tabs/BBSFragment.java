/*
 * Shows forum posts, fetched page by page from SysbsWebService and grouped by day, in an
 * XListView. refreshFromWeb starts a background thread only when none is running. The thread
 * queries for curPageIndex, stores the result in refreshWSResult and posts to a Handler, which
 * parses the posts into dayBBSArray on the Handler's thread, re-sorts them and updates the
 * adapter. Pull-to-refresh asks for page 1, and load-more works out the next page from how many
 * posts are held. Fetched posts merge into existing day groups, replacing posts with the same id,
 * and the adapter flattens the groups each time it is asked.
 */
package com.brimenex.sysbs.tabs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import com.component.view.XListView.IXListViewListener;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.bbs.BBSItem;
import com.brimenex.sysbs.bbs.BbsWebViewActivity;
import com.brimenex.sysbs.bbs.DayBBS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSFragment extends Fragment implements IXListViewListener, OnItemClickListener {

	private View views;
	
	private XListView bbsListView;
	
	private RelativeLayout layout;
	private BBSAdapter bbsAdapter;
	
	private List<DayBBS> dayBBSArray = new ArrayList<DayBBS>();
	
	/**
	 * onLoadMore divides the held post count by this; the query sends its page size separately as
	 * the string "10".
	 */
	private static final int BBS_COUNT_PRE_PAGE = 10;
	
	/**
	 * 1-based page number, read by the thread when it builds the query.
	 */
	private int curPageIndex = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		views = inflater.inflate(R.layout.fragment_notice, null);
		
		// 初始化XListView控件
		bbsListView = (XListView) views.findViewById(R.id.fragment_xlistview);
		bbsListView.setBackgroundColor(Color.parseColor("#fcfcfc"));
		bbsListView.setOnItemClickListener(this); 
		bbsListView.setDividerHeight(0);
		bbsListView.setCacheColorHint(Color.TRANSPARENT);
		bbsListView.setIXListViewListener(this);
		bbsListView.setPullRefreshEnable(true);
		bbsListView.setPullLoadEnable(true);
		// A view made again for a surviving fragment gets the adapter it already has.
		if (bbsAdapter != null) {
			bbsListView.setAdapter(bbsAdapter);
		}
		
		layout = (RelativeLayout)views.findViewById(R.id.fragment_root_layout);

		// Each view creation starts a fetch of the current page.
		refreshFromWeb();
			
		return views;
	}
	
	public void refreshFromWeb() {
		// A non-null thread means a fetch is in flight, so calls made while loading are ignored
		// until onRefreshResult clears it.
		if (refershThread == null) {
			LoadingUtility.addLoading(getActivity(), layout);
			refershThread = new RefershThread();
			refershThread.start();
		}
	}
	
	private RefershThread refershThread;
	
	/**
	 * Built in a field initializer with no Looper argument, so it binds to the Looper of the
	 * thread that constructs the fragment, and handleMessage runs there.
	 */
	private RefershHandler refreshResultHandler = new RefershHandler(this);
	
	static class RefershHandler extends Handler {

		private BBSFragment bbsfragment;
	
		RefershHandler(BBSFragment bbsFragment) {
			super();
			
			bbsfragment = bbsFragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The message carries nothing; its arrival alone means a fetch finished.
			bbsfragment.onRefreshResult();
		}
	}
	
	/**
	 * Written on the worker thread and read in onRefreshResult after the message arrives.
	 */
	private WebServiceStringResult refreshWSResult;
	private class RefershThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			JSONObject mainPara = new JSONObject();

			try {
				mainPara.put("bdcode", SysbsSetting.BBSCODE);
				mainPara.put("PageSize", "10");
				// Sent as a string, for example "3" for the third page.
				mainPara.put("CurPage", "" + curPageIndex);
				mainPara.put("JSDAID", SysbsSetting.getUserId(getActivity()));
 			} catch (JSONException e) {
				e.printStackTrace();
				refreshResultHandler.sendEmptyMessage(1);
			}
        	SysbsWebService ws = new SysbsWebService();

        	refreshWSResult = ws.query(mainPara.toString(), "");
        	refreshResultHandler.sendEmptyMessage(1);
		}
		
	};

	private void onRefreshResult() {
		// Cleared first so that the next refreshFromWeb can start a new thread.
		refershThread = null;
		
		LoadingUtility.removeLoading(layout);
		
		// A null result or a non-zero result code counts as failure, and the posts already held
		// stay as they were.
		if (refreshWSResult == null || refreshWSResult.result != 0) {
			utility.showToast(getActivity(), R.string.refresh_member_failed);				
		} else {
			try {
				JSONArray jsonArray = new JSONArray(refreshWSResult.webServiceResult);
				for (int i = 0; i < jsonArray.length(); i++) {
			        JSONObject jsonObj = (JSONObject)jsonArray.get(i);
					BBSItem bbsItem = new BBSItem();
					bbsItem.setId(jsonObj.getString("postid"));
					bbsItem.setTitle(jsonObj.getString("title"));
					bbsItem.setTime(jsonObj.getString("pubdate"));
					bbsItem.setClickQuantity(jsonObj.getString("clickqty"));
					bbsItem.setUrl(jsonObj.getString("url"));
					bbsItem.setPublisher(jsonObj.getString("publisher"));
					bbsItem.setContent(jsonObj.getString("content"));
					bbsItem.setReplyQuantity(jsonObj.getString("replyqty"));
					
					addBBS(dayBBSArray, bbsItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				utility.showToast(getActivity(), R.string.refresh_member_failed);
			}
			
			sortBBSUseTime();

			if (bbsAdapter == null) {
				bbsAdapter = new BBSAdapter();
				bbsListView.setAdapter(bbsAdapter);
			} else {
				bbsAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Orders days newest first, then the posts within each day newest first. Both sorts compare
	 * strings, so the order is lexical.
	 */
	private void sortBBSUseTime() {
		Comparator<DayBBS> comparator = new Comparator<DayBBS>() {
		       public int compare(DayBBS s1, DayBBS s2) {
		    	   return s2.day.compareTo(s1.day);
		       }
		};
		Collections.sort(dayBBSArray, comparator);
		
		Comparator<BBSItem> bbsTimeComparator = new Comparator<BBSItem>() {
		       public int compare(BBSItem s1, BBSItem s2) {
		    	   return s2.getTime().compareTo(s1.getTime());
		       }
		};
		
		Iterator<DayBBS> it = dayBBSArray.iterator();
		while (it.hasNext()) {
			DayBBS dayBBS = it.next();
			Collections.sort(dayBBS.bbsList, bbsTimeComparator);
		}
	}
	
	/**
	 * Finds the group whose day text equals the post's day, or creates one. Within a found group,
	 * a post with the same id is removed before the new one is added, so fetching a page again
	 * replaces posts instead of duplicating them.
	 */
	private void addBBS(List<DayBBS> dayBBS, BBSItem item) {
		String day = getDayFromTime(item.getTime());
		
		Iterator<DayBBS> it = dayBBS.iterator();
		DayBBS daybbs = null;
		boolean exist = false;
		
		while (it.hasNext()) {
			daybbs = it.next();
			if (daybbs.day.equals(day)) {
				exist = true;
				break;
			}
		}
		
		if (exist) {
			Iterator<BBSItem> bbsIterator = daybbs.bbsList.iterator();
			BBSItem bbsOld = null;
			
			while(bbsIterator.hasNext()) {
				bbsOld = bbsIterator.next();
				if (bbsOld.getId().equals(item.getId())) {
					// The loop breaks right after removing, so the iterator is not advanced after
					// the list was changed.
					daybbs.bbsList.remove(bbsOld);
					break;
				}
			}

			daybbs.bbsList.add(item);
		} else {
			DayBBS daybbs1 = new DayBBS();
			daybbs1.day = day;
			dayBBS.add(daybbs1);
			daybbs1.bbsList.add(item);
		}
	}
	
	/**
	 * Returns the text before the first space, so "x y" gives "x"; text with no space is returned
	 * whole.
	 */
	private String getDayFromTime(String time) {
		int index = time.indexOf(" ");
		if (index != -1) {
			return time.substring(0, index);
		}
		return time;
	}

	@Override
	public void onRefresh() {
		bbsListView.stopRefresh();

		// Only the page number is reset; the posts already held are kept and the fetched ones
		// merge into them.
		curPageIndex = 1;
		refreshFromWeb();
	}

	private int getTotolBBSCount() {
		if (dayBBSArray == null) {
			return 0;
		}
		
		int count = 0;
		Iterator<DayBBS> it = dayBBSArray.iterator();
		while (it.hasNext()) {
			DayBBS dayBBS = it.next();
			count += dayBBS.bbsList.size();
		}

		return count;
	}
	
	@Override
	public void onLoadMore() {
		bbsListView.stopLoadMore();
		
		// Integer division picks the page after the ones held: 23 posts give 23/10+1 = 3, and 20
		// posts also give 3.
		curPageIndex = getTotolBBSCount() / BBS_COUNT_PRE_PAGE + 1;
		refreshFromWeb();
	}

	class BBSAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts every post across all day groups.
			return dayBBSArray != null ? getTotolBBSCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout BBSView = null;
			
			LayoutInflater factory = LayoutInflater.from(getActivity());
			// The flattened list is rebuilt on each call, in the sorted group order, and position
			// indexes into it; a new row is inflated each time without reusing convertView.
			List<BBSItem> items = getListBBS();
			
			if (items == null || items.size() == 0) {
				return null;
			}
			
			BBSItem item = items.get(position);
			
			BBSView = (LinearLayout)factory.inflate(R.layout.item_bbs, null);
			FillBBSItem(BBSView, item);

			return BBSView;
		}
	}
	
	private List<BBSItem> getListBBS() {
		if (dayBBSArray == null) {
			return null;
		}
		
		Iterator<DayBBS> it = dayBBSArray.iterator();
		List<BBSItem> items = new ArrayList<BBSItem>();
		
		while(it.hasNext()) {
			DayBBS dayBBS = it.next();
			items.addAll(dayBBS.bbsList);
		}
		
		return items;
	}
	
	private void FillBBSItem(LinearLayout BBSView, BBSItem item) {
		TextView title = (TextView)BBSView.findViewById(R.id.item_bbs_title);
		TextView content = (TextView)BBSView.findViewById(R.id.item_bbs_content);
		TextView clickQuantity = (TextView)BBSView.findViewById(R.id.item_bbs_clickQuantity);
		TextView replyQuantity = (TextView)BBSView.findViewById(R.id.item_bbs_replyQuantity);
		TextView publisher = (TextView)BBSView.findViewById(R.id.item_bbs_publisher);
		
		String time = this.getDayFromTime(item.getTime());
		// The prefix is the day text after its first hyphen: day "a-b-c" gives "[b-c] ". With no
		// hyphen, indexOf returns -1, so substring starts at 0 and keeps the whole day.
		title.setText("["+time.substring(time.indexOf("-") + 1)+"] " + item.getTitle());
		content.setText(item.getContent());
		clickQuantity.setText(item.getClickQuantity());
		replyQuantity.setText(item.getReplyQuantity());
		publisher.setText(item.getPublisher());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Built in the same order the adapter uses, so position minus the header row points at the
		// post shown.
		List<BBSItem> items = getListBBS();

		// position 0 is the list header
		BBSItem item = items.get(position - 1);

		Intent intent = new Intent(getActivity(), BbsWebViewActivity.class);
		intent.putExtra("name", getString(R.string.bbs));
		intent.putExtra("url", item.getUrl());
		intent.putExtra("postid", item.getId());
		startActivity(intent);
	}
}
