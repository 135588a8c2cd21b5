/*
 * Shows a paged list of notices from the web service, grouped under day headings. Two seconds
 * after the view is created, a Timer posts to TimerHandler, which starts RefershThread to fetch
 * one page for the current user. The thread stores the result in refreshWSResult and posts to
 * RefershHandler, which parses it on the main thread, merges the notices into per-day groups,
 * sorts them newest first and refreshes the adapter. The list flattens the groups into one heading
 * row per day followed by that day's notices. The same position arithmetic maps both rendering and
 * clicks back to objects, and pull-to-refresh and load-more only set the page index before the
 * same fetch.
 */
package com.brimenex.sysbs.tabs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.WebViewActivity;
import com.brimenex.sysbs.notice.DayNotice;
import com.brimenex.sysbs.notice.Notice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//公告

public class NoticeFragment extends Fragment implements AdapterView.OnItemClickListener,
		XListView.IXListViewListener {
	
	/**
	 * Page size used by onLoadMore to work out the next page number from the count of notices
	 * already held.
	 */
	private static final int NOTICE_COUNT_PRE_PAGE = 10;
	private View views;
	private XListView noticeListView;

	private NoticeAdapter noticeAdapter;
	/**
	 * Written by RefershThread on its own thread and read by onRefreshResult only after the thread
	 * has posted its message.
	 */
	private WebServiceStringResult refreshWSResult;
	/**
	 * Non-null while a fetch runs; refreshFromWeb checks it so that only one fetch runs at a time,
	 * and onRefreshResult clears it.
	 */
	private Thread refershThread;
	private RefershHandler refreshResultHandler = new RefershHandler(this);
	private TimerHandler timerHandler = new TimerHandler(this);

	private RelativeLayout layout; //loading矩形

	/**
	 * Day groups in display order once sortNoticeUseTime has run; kept across fetches, so later
	 * pages and refreshes merge into it rather than replace it.
	 */
	private List<DayNotice> dayNoticeArray = new ArrayList<DayNotice>();
	/**
	 * 1-based page number sent with the request.
	 */
	private int curPageIndex = 1;

	/**
	 * 构造函数，这里就写了一个默认构造函数
	 */
	public NoticeFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		views = inflater.inflate(R.layout.fragment_notice, null);

		noticeListView = (XListView) views
				.findViewById(R.id.fragment_xlistview);

		//设定公告页（XListView）
		noticeListView.setOnItemClickListener(this);
		noticeListView.setDividerHeight(0);
		
		noticeListView.setCacheColorHint(Color.TRANSPARENT);	//点击不缓存列表选项的颜色
		// Pull-down calls onRefresh and pull-up calls onLoadMore on this fragment.
		noticeListView.setIXListViewListener(this);
		noticeListView.setPullRefreshEnable(true);
		noticeListView.setPullLoadEnable(true);
		
		layout = (RelativeLayout) views.findViewById(R.id.fragment_root_layout);

		//公告页创建2s后加载一次
		final Timer timer = new Timer();  
		// The task runs on the Timer's thread, so it only sends a message; TimerHandler starts the
		// fetch.
		TimerTask timerTask = new TimerTask()  
		{  
		   public void run()  
		   {  
		       timerHandler.sendEmptyMessage(0);
		       // One run only: the timer's thread ends here.
		       timer.cancel();
		   }  
		};
		timer.schedule(timerTask, 2000); //开始执行（2000毫秒后执行）
		
		return views;
	}

	//加载sysbs_notice表的最新公告信息
	public void refreshFromWeb() {
		// A call made while a fetch is running does nothing; the request is not queued.
		if (refershThread == null) {
			LoadingUtility.addLoading(getActivity(),layout);	//显示加载对话框（同时执行提交的程序）

			refershThread = new RefershThread();
			refershThread.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter's getItemId returns the row position, so the id is mapped with the same
		// arithmetic that getView uses.
		Object obj = getNoticeObjByViewPosition(id);
		// Day heading rows resolve to a DayNotice and are ignored; only notice rows open the
		// content page.
		if (obj != null && obj.getClass() == Notice.class) {
			Notice notice = (Notice)obj;
			
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
	        intent.putExtra("url", notice.contentUrl);
	        intent.putExtra("name", getString(R.string.notice));
	        startActivity(intent);
		}
	}

	//获取指定位置的目录或内容
	private Object getNoticeObjByViewPosition(long position) {
		// Each day takes one heading row followed by its notices. Example with day A holding 2
		// notices and day B holding 1: position 4 becomes 3 at A, is not below 2, drops by 2 to 1,
		// then becomes 0 at B and returns B's notice 0. A position past the last row returns null.
		Object ret = null;
		for (DayNotice day : dayNoticeArray) {
			position -= 1;
			if (position < 0) {
				ret = day;
				break;
			} else if (position < day.noticeList.size()) {
				ret = day.noticeList.get((int) position);
				break;
			} else {
				position -= day.noticeList.size();
			}
		}
		return ret;
	}

	/**
	 * Runs on the main thread through RefershHandler after RefershThread has stored its result.
	 */
	private void onRefreshResult() {
		// Cleared first, so a new fetch can start even if parsing below fails.
		refershThread = null;
		LoadingUtility.removeLoading(layout);

		// A non-zero result keeps the current list unchanged and only shows a toast.
		if (refreshWSResult.result != 0) {
			utility.showToast(getActivity(), R.string.refresh_member_failed);
		} else {
			try {
				// Notices parsed before a JSONException stay merged, and the sort and adapter
				// update after the catch still run.
				JSONArray jsonArray = new JSONArray(
						refreshWSResult.webServiceResult);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = (JSONObject) jsonArray.get(i);

					Notice notice = new Notice();
					notice.id = jsonObj.getString("noteid");
					notice.title = jsonObj.getString("topic");
					notice.time = jsonObj.getString("publicdate");
					notice.contentUrl = jsonObj.getString("url");
					notice.imageUrl = jsonObj.getString("imgurl");
					notice.publicer = jsonObj.getString("publicer");
					// isTop is true only when "istop" equals this text exactly.
					notice.isTop = jsonObj.getString("istop").equals("重要");

					// Merging rather than replacing means a page-1 refresh keeps notices from
					// later pages that are already held.
					addNoticeToDay(dayNoticeArray, notice);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				utility.showToast(getActivity(), R.string.refresh_member_failed);
			}

			sortNoticeUseTime();

			// The adapter is created on the first successful result; later results only notify it.
			if (noticeAdapter == null) {
				noticeAdapter = new NoticeAdapter();
				noticeListView.setAdapter(noticeAdapter);
			} else {
				noticeAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the text before the first space, so a time "D T" gives "D"; a time with no space is
	 * used whole.
	 */
	private String getDayFromTime(String time) {
		String day;
		int index = time.indexOf(" ");
		if (index != -1) {
			day = time.substring(0, index);
		} else {
			day = time;
		}
		return day;
	}

	/**
	 * Finds the group whose day matches the notice's day or appends a new group. Within a group, a
	 * notice with the same id is removed before the new one is added, so a notice fetched again
	 * replaces its old copy.
	 */
	private void addNoticeToDay(List<DayNotice> dayNotices, Notice notice) {
		String day = getDayFromTime(notice.time);
		boolean exist = false;
		DayNotice dayNotice = null;
		for (DayNotice d : dayNotices) {
			if (d.day.equals(day)) {
				exist = true;
				dayNotice = d;
				break;
			}
		}

		if (exist) {
			for (Notice n : dayNotice.noticeList) {
				if (n.id.equals(notice.id)) {
					// The break right after the removal stops the for-each before its iterator
					// advances past the change.
					dayNotice.noticeList.remove(n);
					break;
				}
			}

			dayNotice.noticeList.add(notice);
		} else {
			dayNotice = new DayNotice();
			dayNotice.day = day;
			dayNotices.add(dayNotice);

			dayNotice.noticeList.add(notice);
		}
	}

	/**
	 * Both sorts compare strings in descending order, so they give newest first when days and
	 * times are written in a fixed-width, largest-unit-first form.
	 */
	private void sortNoticeUseTime() {
		Comparator<DayNotice> dayComparator = new Comparator<DayNotice>() {
			public int compare(DayNotice d1, DayNotice d2) {
				return d2.day.compareTo(d1.day);
			}
		};

		Collections.sort(dayNoticeArray, dayComparator);

		Comparator<Notice> noticeComparator = new Comparator<Notice>() {
			public int compare(Notice n1, Notice n2) {
				return n2.time.compareTo(n1.time);
			}
		};

		for (DayNotice dayNotice : dayNoticeArray) {
			Collections.sort(dayNotice.noticeList, noticeComparator);
		}
	}

	/**
	 * Counts notices only, not day heading rows.
	 */
	private int getTotolNoticeCount() {
		int count = 0;
		if (dayNoticeArray == null) {

		} else {
			for (DayNotice dayNotice : dayNoticeArray) {
				count += dayNotice.noticeList.size();
			}
		}

		return count;
	}

	/**
	 * Returns the text after the first space, the time part shown on each row; a time with no
	 * space is returned whole.
	 */
	private String getShortTimeFromTime(String time) {
		String shortTime;

		int index = time.indexOf(" ");
		if (index != -1) {
			shortTime = time.substring(index + 1);
		} else {
			shortTime = time;
		}

		return shortTime;
	}

	private boolean isLastNoticePerDay(Notice notice) {
		boolean ret = false;
		String day = getDayFromTime(notice.time);
		for (DayNotice d : dayNoticeArray) {
			if (d.day.equals(day)) {
				// Compares by reference with the last notice of the matching day, which after
				// sorting is that day's oldest notice.
				if (notice == d.noticeList.get(d.noticeList.size() - 1)) {
					ret = true;
				}
				break;
			}
		}

		return ret;
	}


	/**
	 * Rows are built from dayNoticeArray. getItem returns null, so objects are looked up through
	 * getNoticeObjByViewPosition.
	 */
	public class NoticeAdapter extends BaseAdapter {
		public int getCount() {
			if (dayNoticeArray != null) {
				// One row per notice plus one heading per day; two days with 3 and 2 notices give
				// 7 rows.
				return getTotolNoticeCount() + dayNoticeArray.size();
			}

			return 0;
		}

		public Object getItem(int index) {
			return null;
		}

		public long getItemId(int index) {
			return index;
		}

		/**
		 * The recycled view argument is not used; every call inflates a new row from the heading
		 * or notice layout, depending on the object at that position.
		 */
		public View getView(int position, View view, ViewGroup viewGroup) {
			View v = null;

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			Object obj = getNoticeObjByViewPosition(position);
			if (obj != null) {
				if (obj.getClass() == DayNotice.class) {
					DayNotice dayNotice = (DayNotice) obj;
					TextView dayTitleView = (TextView) inflater.inflate(
							R.layout.notice_list_title, null);
					v = dayTitleView;
					dayTitleView.setText(dayNotice.day);
				} else {
					Notice notice = (Notice) obj;

					RelativeLayout noticeView = (RelativeLayout) inflater
							.inflate(R.layout.notice_item, null);
					FillNoticeItem(noticeView, notice);

					v = noticeView;
				}
			}

			return v;
		}

		private void FillNoticeItem(RelativeLayout noticeView, Notice notice) {
			//置顶图片
			ImageView view = (ImageView) noticeView
					.findViewById(R.id.image_is_top);
			view.setVisibility(notice.isTop ? View.VISIBLE : View.INVISIBLE);

			//公告标题
			TextView tv = (TextView) noticeView.findViewById(R.id.title_text);
			tv.setText(notice.title);

			//公告发表人+发布时间（小时:分:秒）
			TextView timeTv = (TextView) noticeView
					.findViewById(R.id.time_text);
			timeTv.setText(notice.publicer + " " + getShortTimeFromTime(notice.time));

			//是否是最后一条公告（当天最后一条公告，则将分割线删除）
			ImageView iv = (ImageView) noticeView
					.findViewById(R.id.interval_line);
			// Hides the divider under a day's last notice, so the next day's heading follows
			// without a line.
			if (isLastNoticePerDay(notice)) {
				iv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created with the fragment, so messages are handled on the thread that constructed it; the
	 * message content is not read.
	 */
	static class RefershHandler extends Handler {
		private NoticeFragment noticeFragment;

		RefershHandler(NoticeFragment f) {
			this.noticeFragment = f;
		}

		@Override
		public void handleMessage(Message msg) {
			noticeFragment.onRefreshResult();
		}
	}

	/**
	 * 该线程实现了加载sysbs_notice表的最新公告信息
	 */
	private class RefershThread extends Thread {
		/**
		 * Runs off the main thread: it reads curPageIndex and the user id, makes the blocking web
		 * call, then hands over to RefershHandler.
		 */
		public void run() {
			super.run();

			SysbsWebService ws = new SysbsWebService();

			Log.i("-----", SysbsSetting.getUserId(getActivity()) + "-----"
					+ curPageIndex);
			refreshWSResult = ws.getNotices(
					SysbsSetting.getUserId(getActivity()), curPageIndex);

			refreshResultHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Moves the timer's one-shot signal onto the handler's thread, where refreshFromWeb can touch
	 * the views.
	 */
	static class TimerHandler extends Handler {
		private NoticeFragment noticeFragment;

		TimerHandler(NoticeFragment f) {
			this.noticeFragment = f;
		}

		@Override
		public void handleMessage(Message msg) {
			noticeFragment.refreshFromWeb();
		}
	}

	/**
	 * 刷新第一页
	 */
	@Override
	public void onRefresh() {
		// The list's own refresh indicator stops at once; the loading overlay added by
		// refreshFromWeb shows progress instead.
		noticeListView.stopRefresh();
		curPageIndex = 1;
		refreshFromWeb();
	}
	

	/**
	 * 加载下一页
	 */
	@Override
	public void onLoadMore() {
		noticeListView.stopLoadMore();
		// Integer division: 25 notices held give 25/10+1 = 3, and 20 held also give 3, the page
		// after the two full ones.
		curPageIndex = getTotolNoticeCount() / NOTICE_COUNT_PRE_PAGE + 1;	//每页加载10个对象
		refreshFromWeb();
	}
}
