/*
 * A fragment that lists transactions fetched from a web service, with an optional month calendar
 * card that marks days having transactions and can narrow the list to one day. A refresh runs on a
 * RefershThread that fills refreshWSResult and wsCalendarResult and then posts to RefershHandler,
 * which applies both results on the handler's thread; acting on a transaction runs a DoTransThread
 * the same way through DoTransHandler. The two thread fields double as busy flags: refreshFromWeb
 * starts a thread only when both are null, and doTrans returns while either is set. The public
 * filter fields are set by the caller, and transFilterIsMutilPage must be set before onCreateView,
 * which picks the starting page from it.
 */
package com.brimenex.sysbs.trans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransListFragment extends Fragment implements XListView.IXListViewListener, 
	OnCellItemClick, OnItemRender, View.OnClickListener, AdapterView.OnItemClickListener{
	
	private View fragmentView;
	private CalendarCard calendarCard = null;
	/**
	 * Starts true to match the card being hidden in onCreateView; the picked day filters the query
	 * only while this is false.
	 */
	private boolean calendarCardHided = true;
	/**
	 * Minus one means no day is picked; set by onCellClick and reset by onMonthChanged.
	 */
	private int calendarDay = -1;
	
	/**
	 * Written by RefershThread and read only after its handler message arrives, so both results
	 * are complete when read.
	 */
	private WebServiceStringResult refreshWSResult;
	private WebServiceStringResult wsCalendarResult;
	private boolean doTransResult;
	/**
	 * Both handlers are built during field initialisation, so they use the Looper of the thread
	 * that constructs the fragment, and results are handled there.
	 */
	private RefershHandler refreshResultHandler = new RefershHandler(this);
	private DoTransHandler doTransHandler = new DoTransHandler(this);
	/**
	 * Non-null exactly while a refresh request runs; cleared first thing in onRefreshResult.
	 */
	private RefershThread refershThread;
	/**
	 * Set when a refresh is asked for while one runs; that run's result is then dropped and the
	 * request made again with the current page.
	 */
	private boolean refreshAgain = false;
	private DoTransThread doTransThread;
	
	/**
	 * Any message, whatever its what value, makes the fragment apply the latest refresh results.
	 */
	static class RefershHandler extends Handler {
		private TransListFragment transListFragment;
		
		RefershHandler(TransListFragment trans) {
			transListFragment = trans;
		}

		@Override
		public void handleMessage(Message msg) {
			transListFragment.onRefreshResult();
		}
	};
	
	/**
	 * Reads transArray live. getItem returns null, so onItemClick indexes transArray by id, which
	 * getItemId sets to the position.
	 */
	public class TransListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return transArray == null ? 0 : transArray.size();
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
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// A new row is inflated on every call and convertView is not reused, so each bind also
			// adds a fresh entry to transAndImageViews for an open transaction.
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.trans_list_item, null);
			Transaction trans = transArray.get(position);
			fillTransListItem(rl, trans);
			return rl;
		}
		
		private void fillTransListItem(RelativeLayout rl, Transaction trans) {
			TextView tv = (TextView)rl.findViewById(R.id.begin_time);
			// Shows each time without its first two characters; a string shorter than two
			// characters would throw here.
			tv.setText(trans.startTime.substring(2));
			
			TextView tv1 = (TextView)rl.findViewById(R.id.end_time);
			tv1.setText(trans.endTime.substring(2));
			
			// When another member's list is shown, private transactions get masked text and a
			// hidden more-content icon, and no action icon is wired.
			if (otherMemberID != null && otherMemberID.length() != 0) {
				if (trans.isPublic) {
					TextView tv2 = (TextView)rl.findViewById(R.id.title_text);
					tv2.setText(trans.name);
					
					TextView tv3 = (TextView)rl.findViewById(R.id.describe_text);
					tv3.setText(trans.desc);
				}
				else {
					TextView tv2 = (TextView)rl.findViewById(R.id.title_text);
					tv2.setText("XXXXXXXXXX");
					
					TextView tv3 = (TextView)rl.findViewById(R.id.describe_text);
					tv3.setText("XXXXXXXXXXXXXXXXXXXX");
					
					ImageView iv = (ImageView)rl.findViewById(R.id.more_content);
					iv.setVisibility(View.INVISIBLE);
				}
			}
			else {
				TextView tv2 = (TextView)rl.findViewById(R.id.title_text);
				tv2.setText(trans.name);
				
				TextView tv3 = (TextView)rl.findViewById(R.id.describe_text);
				tv3.setText(trans.desc);
				
				ImageView iv = (ImageView)rl.findViewById(R.id.image_do);
				// Only open transactions get a clickable icon, registered in transAndImageViews so
				// onClick can map the clicked view back to its transaction.
				if (trans.state == Transaction.TRANS_STATE_ON) {
					if (isTransQuestionReply(trans))
						iv.setBackgroundResource(R.drawable.trans_question);
					else
						iv.setBackgroundResource(R.drawable.trans_unselect);
					
					iv.setOnClickListener(TransListFragment.this);
					transAndImageViews.add(new TransAndImageView(iv, trans));
				}
				else
					iv.setBackgroundResource(R.drawable.trans_selected);
			}
		}
	}
	
	private class RefershThread extends Thread {

		@Override
		public void run() {
			super.run();
			
			String userId;
			if (otherMemberID != null && otherMemberID.length() != 0)
				userId = otherMemberID;
			else
				userId = SysbsSetting.getUserId(getActivity());
			
			// The displayed month, formatted as yyyy-MM, drives both the calendar query and the
			// single-day filter.
			Calendar c = calendarCard.getDateDisplay();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			String month = sdf.format(c.getTime());
			String beginTime, endTime, timeType="";
			int state = transFilterState;
			
			// Day mode: with the card shown and a day picked, the query covers that one day, page
			// 1, all states and an empty time type, ignoring the filter fields. For example,
			// calendarDay 7 gives month plus "-07".
			if (calendarCardHided == false && calendarDay != -1) {
				String day = month + "-" + timePrefixZero(calendarDay);
				beginTime = day;
				endTime = day;
				curPageIndex = 1;
				state = Transaction.TRANS_STATE_ALL;
			}
			else {
				beginTime = transFilterBeginTime;
				endTime = transFilterEndTime;
				timeType = filterTimeType;
			}
			
			SysbsWebService ws = new SysbsWebService();
			// Both requests run one after the other before the message is posted.
			refreshWSResult = ws.queryAllTrans(curPageIndex, beginTime, endTime, 
					state, timeType, userId, "");
			
			wsCalendarResult = ws.getTransCalendar(userId, month);
			refreshResultHandler.sendEmptyMessage(1);
		}
	}
	
	private String timePrefixZero(int tm) {
		// For example, 7 gives "07" and 12 gives "12".
		return (tm < 10) ? ("0" + tm) : ("" + tm);
	}
	
	private void onTransRefreshResult() {
		// A result of zero means success; on failure the current list is left as it is.
		if (refreshWSResult.result != 0) {
			utility.showToast(getActivity(), R.string.refresh_trans_failed);
		}
		else {
			if (transFilterIsMutilPage) {
				// Page 1 replaces the list; later pages are merged below.
				if (curPageIndex == 1)
					transArray = Transaction.getTransFromJson(refreshWSResult.webServiceResult);
				else {
					// append only transactions that are not already listed
					ArrayList<Transaction> arr = Transaction.getTransFromJson(refreshWSResult.webServiceResult);
					for (int m = 0; m < arr.size(); m++) {
						Transaction t = arr.get(m);
						boolean find = false;
						for (int n = 0; n < transArray.size(); n++) {
							Transaction old = transArray.get(n);
							if (t.id.equals(old.id)) {
								find = true;
								break;
							}
						}
						if (find == false)
							transArray.add(t);
					}
				}
			}
			else
				transArray = Transaction.getTransFromJson(refreshWSResult.webServiceResult);
			
			// Reset before the rows rebind, because getView fills it again for each open
			// transaction it draws.
			transAndImageViews = new ArrayList<TransAndImageView>();
			
			// The adapter is created and attached on the first successful refresh only; afterwards
			// the list is just notified.
			if (transListViewAdapter == null) {
				transListViewAdapter = new TransListViewAdapter();
				transListView.setAdapter(transListViewAdapter);
			}
			else
				transListViewAdapter.notifyDataSetChanged();
		}
	}
	
	private void onCalendarRefreshResult() {
		if (wsCalendarResult.result == 0) {
			ArrayList<TransCalendar> arr = new ArrayList<TransCalendar>();
			
			JSONArray jsonArray;
			try {
				// Each element carries "day" and "isok", where isok 1 marks a day with
				// transactions. A parse error returns early and keeps the previous markers.
				jsonArray = new JSONArray(wsCalendarResult.webServiceResult);
				
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObj = (JSONObject) jsonArray.get(i);
					TransCalendar tc = new TransCalendar();
					tc.hasTrans = jsonObj.getInt("isok") == 1;
					// Cloned so each entry owns its own Calendar; setting the day on the shared
					// display calendar would move the card itself.
					tc.calendar = (Calendar)calendarCard.getDateDisplay().clone();
					tc.calendar.set(Calendar.DAY_OF_MONTH, jsonObj.getInt("day"));
					arr.add(tc);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			transCalendarArray = arr;
			
			calendarCard.notifyChanges();
		}
	}
	
	private void onRefreshResult() {
		// Cleared before anything else so that the refreshAgain branch can start a new thread
		// through refreshFromWeb.
		refershThread = null;
		
		RelativeLayout layout = (RelativeLayout)fragmentView.findViewById(R.id.root_rlayout);
		LoadingUtility.removeLoading(layout);
		calendarCard.setEnabled(true);
		
		// Results from a superseded request are dropped entirely, both list and calendar, and a
		// fresh request is made with the current page and filters.
		if (refreshAgain) {
			refreshAgain = false;
			refreshFromWeb();
			return;
		}
		
		onTransRefreshResult();
		onCalendarRefreshResult();
	}
	
	private XListView transListView;
	private TransListViewAdapter transListViewAdapter = null;
	
	private ArrayList<Transaction> transArray = new ArrayList<Transaction>();
	private ArrayList<TransCalendar> transCalendarArray = new ArrayList<TransCalendar>();
	private ArrayList<TransAndImageView> transAndImageViews;
	
	private class TransAndImageView {
		ImageView iv;
		Transaction trans;
		
		public TransAndImageView(ImageView i, Transaction t) {
			iv = i;
			trans = t;
		}
	}
	
	int curPageIndex; 
	public String transFilterBeginTime;
	public String transFilterEndTime;
	public int transFilterState;
	public String filterTimeType;
	public boolean transFilterIsMutilPage;
	public String otherMemberID;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.trans_list, null);
		
		calendarCard = (CalendarCard)fragmentView.findViewById(R.id.calendar_card);	
		calendarCard.setOnCellItemClick(this);
		calendarCard.setOnItemRender(this);
		calendarCard.setVisibility(View.GONE);
		
		transListView = (XListView)fragmentView.findViewById(R.id.trans_list_view);
		transListView.setOnItemClickListener(this);
		transListView.setDividerHeight(0);
		transListView.setCacheColorHint(Color.TRANSPARENT);
		transListView.setIXListViewListener(this);
		transListView.setPullRefreshEnable(true);
		transListView.setPullLoadEnable(true);
		
		// Minus one asks for an unpaged result; 1 is the first page of a paged one.
		if (transFilterIsMutilPage == false)
			curPageIndex = -1;
		else
			curPageIndex = 1;
		
		return fragmentView;
	}
	
	/**
	 * Toggles visibility only; the day filter takes effect at the next refresh.
	 */
	public void showCalendarCard() {
		if (calendarCardHided == true) {
			calendarCard.setVisibility(View.VISIBLE);
			calendarCardHided = false;
		}
		else {
			calendarCard.setVisibility(View.GONE);
			calendarCardHided = true;
		}
	}

	@Override
	public void onRefresh() {
		// The pull indicator stops at once; the loading overlay shows progress instead.
		transListView.stopRefresh();
		
		if (transFilterIsMutilPage == false)
			curPageIndex = -1;
		else
			curPageIndex = 1;
		
		refreshFromWeb();
	}
	
	@Override
	public void onLoadMore() {
		transListView.stopLoadMore();
		
		if (transFilterIsMutilPage == false)
			curPageIndex = -1;
		else
			curPageIndex = transArray.size() / 10 + 1;
		
		refreshFromWeb();
	}
	
	public void refreshFromWeb() {
		// Only one web request runs at a time. A call made while an action is running is dropped;
		// one made while a refresh runs drops that refresh's result and asks again.
		if (refershThread == null && doTransThread == null) {
			// The card stays disabled until a result handler re-enables it.
			calendarCard.setEnabled(false);
			
			RelativeLayout layout = (RelativeLayout)fragmentView.findViewById(R.id.root_rlayout);
			LoadingUtility.addLoading(getActivity(), layout);
			
			refershThread = new RefershThread();
			refershThread.start();
		}
		else if (refershThread != null)
			refreshAgain = true;
	}
	
	@Override
	public void onRender(CheckableLayout v, CardGridItem item) {
		TextView textView = (TextView)v.getChildAt(0);
		textView.setText(item.getDayOfMonth().toString());
		
		if (v.getChildCount() > 1)
			v.removeViewAt(1);
		
		if (transCalendarArray == null)
			return;
		
		Calendar itemDate = item.getDate();
		Calendar curDate = calendarCard.getDateDisplay();
		if (itemDate == null || curDate == null)
			return;
		
		if (itemDate.get(Calendar.MONTH) != curDate.get(Calendar.MONTH))
			return;
			
		for (int m=0; m<transCalendarArray.size(); m++) {
			TransCalendar t = transCalendarArray.get(m);
			if (t.hasTrans) {
				if (itemDate.get(Calendar.YEAR) == t.calendar.get(Calendar.YEAR) && 
					itemDate.get(Calendar.MONTH) == t.calendar.get(Calendar.MONTH) &&
					itemDate.get(Calendar.DAY_OF_MONTH) == t.calendar.get(Calendar.DAY_OF_MONTH)) {
					LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					ImageView iv = (ImageView)inflater.inflate(R.layout.has_trans2, null);
					RelativeLayout.LayoutParams lp1 =
						new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					v.addView(iv, lp1);
					break;
				}
			}
		}
	}
	
	/**
	 * Stores the chosen option index for DoTransThread, then starts it with the same overlay and
	 * card lock as a direct action.
	 */
	private class SelectClickListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				selectQuestionIndex = which;
				
				calendarCard.setEnabled(false);
				
				RelativeLayout layout = (RelativeLayout)fragmentView.findViewById(R.id.root_rlayout);
				LoadingUtility.addLoading(getActivity(), layout);
				
				doTransThread = new DoTransThread();
				doTransThread.start();
			}
	    }
	
	private int selectQuestionIndex;

	@Override
	public void onCellClick(View v, CardGridItem item) {
		// The day is remembered even while the card is hidden, but it filters only while the card
		// is shown.
		calendarDay = item.getDayOfMonth();
		refreshFromWeb();
	}

	@Override
	public void onMonthChanged() {
		// The card unchecks its day on a month change, so the picked day no longer filters.
		calendarDay = -1;
		refreshFromWeb();
	}
	
	@Override
	public void onClick(View v) {
		// Maps the clicked icon to its transaction by comparing view identity against the entries
		// getView registered.
		if (transArray == null)
			return;
		
		for (int i=0; i<transAndImageViews.size(); i++) {
			TransAndImageView ti = transAndImageViews.get(i);
			if (ti.iv == v) {
				doTrans(ti.trans, v);
				break;
			}
		}
	}
	
	private boolean isTransQuestionReply(Transaction t) {
		// True when a question exists and has no reply yet, meaning the action must ask the user
		// for an answer.
		if (t.questionString != null && 
			t.questionString.length() != 0 &&
			(t.questionReplyString == null || 
			t.questionReplyString.length() == 0))
			return true;
		return false;
	}
	
	private Transaction doingTrans;
	
	private void doTrans(Transaction t, View view) {
		// Only open transactions are acted on, and only while no request is running.
		if (t.state != Transaction.TRANS_STATE_ON ||
			refershThread != null ||
			doTransThread != null)
			return;
		
		doingTrans = t;
		
		if (isTransQuestionReply(t)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
			builder.setTitle(R.string.please_select); 
			
			// Options are the comma-separated parts, so "yes,no" gives two choices, and index 1
			// later sends "no".
			String[] items = t.questionString.split(",");
			builder.setSingleChoiceItems(items, -1, new SelectClickListener());
			
			AlertDialog dlg = builder.create();
			dlg.show();
		}
		else {
			ImageView iv = (ImageView)view;
			// Marked selected at once, before the server answers.
			iv.setBackgroundResource(R.drawable.trans_selected);
			
			calendarCard.setEnabled(false);
			
			RelativeLayout layout = (RelativeLayout)fragmentView.findViewById(R.id.root_rlayout);
			LoadingUtility.addLoading(getActivity(), layout);
			
			doTransThread = new DoTransThread();
			doTransThread.start();
		}
	}
	
	static class DoTransHandler extends Handler {
		private TransListFragment transListFragment;
		
		DoTransHandler(TransListFragment trans) {
			transListFragment = trans;
		}

		@Override
		public void handleMessage(Message msg) {
			transListFragment.onDoTransResult();
		}
	}
	
	private class DoTransThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			SysbsWebService ws = new SysbsWebService();
			
			String userId = SysbsSetting.getUserId(getActivity());
			
			if (isTransQuestionReply(doingTrans)) {
				// Splits the question the same way as doTrans so selectQuestionIndex picks the
				// same option text.
				String[] items = doingTrans.questionString.split(",");
				doTransResult = ws.doTransQuestion(userId, 
						doingTrans.id, items[selectQuestionIndex]);
			}
			else
				doTransResult = ws.doTransCompleted(userId, doingTrans.id);
			
			doTransHandler.sendEmptyMessage(1);
		}
	}
	
	private void onDoTransResult() {
		// Clears the busy flag first so that the refreshFromWeb call below can start.
		doTransThread = null;
		
		RelativeLayout layout = (RelativeLayout)fragmentView.findViewById(R.id.root_rlayout);
		LoadingUtility.removeLoading(layout);
		calendarCard.setEnabled(true);
		
		if (doTransResult == false)
			utility.showToast(getActivity(), R.string.do_trans_failed);
		else {
			// The handled transaction disappears from the list right away, then a refresh reloads
			// the list and calendar from the server.
			transArray.remove(doingTrans);
			transListViewAdapter.notifyDataSetChanged();
			refreshFromWeb();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The id comes from getItemId, which returns the adapter's own position, so it indexes
		// transArray directly.
		TransNewActivity.showDetail(getActivity(), transArray.get((int)id), otherMemberID);
	}
}
