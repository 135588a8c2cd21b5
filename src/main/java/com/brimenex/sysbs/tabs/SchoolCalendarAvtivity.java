/*
 * Shows a month calendar card and marks the days that have entries fetched from the web service
 * for the displayed month. Loading starts in onCreate and again on the refresh button or a month
 * change. A background thread formats the card's month as year-month, calls the service, stores
 * the result and posts to a Handler, which parses it on the main thread into an array indexed by
 * day of month. The card's render callback adds a corner marker to days with non-empty text, and
 * tapping such a day opens the detail screen with its date and text.
 */
package com.brimenex.sysbs.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;
import com.wt.calendarcard.OnCellItemClick;
import com.wt.calendarcard.OnItemRender;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsWebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolCalendarAvtivity extends Activity implements
		View.OnClickListener, OnCellItemClick, OnItemRender {

	private WebServiceStringResult wsResult;
	private CalendarCard mCard = null;
	private RefershThread refershThread = null;
	/**
	 * Created during construction, so results are handled on the thread that created the activity.
	 */
	private MyHandler refreshResultHandler = new MyHandler(this);

	/**
	 * Indexed by day of month minus one. It is null while loading, after a failure and before the
	 * first result, and render and click then skip the lookup.
	 */
	private SchoolCalendar[] schoolCalendarArray;
	/**
	 * Set when a refresh is asked for while one runs; that run's result is then dropped and the
	 * request made again.
	 */
	private boolean refreshAgain = false;

	/**
	 * One entry: its date within the displayed month and the text shown on the detail screen.
	 */
	public class SchoolCalendar {
		Calendar date;
		String info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.school_calendar);

		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.top_refresh).setOnClickListener(this);

		mCard = (CalendarCard) findViewById(R.id.calendarCard);
		mCard.setOnCellItemClick(this);
		mCard.setOnItemRender(this);
		// Draws the card once before any data arrives; onRender adds no markers while the array is
		// null.
		mCard.notifyChanges();

		doRefresh();
	}

	/**
	 * Only one request at a time; month changes or taps while loading drop its result and load
	 * again.
	 */
	void doRefresh() {
		if (refershThread == null) {

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_rlayout);
			LoadingUtility.addLoading(SchoolCalendarAvtivity.this, layout);

			refershThread = new RefershThread();
			refershThread.start();
		} else {
			refreshAgain = true;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.top_back:
			finish();
			break;
		case R.id.top_refresh:
			doRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread through MyHandler after the fetch thread has stored wsResult.
	 */
	private void onRefreshResult() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_rlayout);
		LoadingUtility.removeLoading(layout);

		// Cleared before the refreshAgain check, so a dropped result leaves no markers from the
		// previous month.
		schoolCalendarArray = null;
		refershThread = null;
		if (refreshAgain) {
			refreshAgain = false;
			// Fetches again for the month now shown; the stale wsResult is not parsed.
			doRefresh();
			return;
		}
		if (wsResult.result != 0) {
			utility.showToast(SchoolCalendarAvtivity.this,
					R.string.school_calendar_failed);
		} else {

			try {
				JSONArray jsonArray = new JSONArray(wsResult.webServiceResult);
				// Entries are placed by day rather than by array order: an "rq" ending in "-07"
				// goes to index 6.
				schoolCalendarArray = new SchoolCalendar[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = (JSONObject) jsonArray.get(i);

					SchoolCalendar sc = new SchoolCalendar();
					sc.info = jsonObj.getString("sx");

					String date = jsonObj.getString("rq");
					int lastIndex = date.lastIndexOf("-");
					// Only the part after the last "-" is used; the year and month come from the
					// card's displayed month.
					String day = date.substring(lastIndex + 1);
					// Cloned so that setting the day does not change the card's own display
					// calendar.
					sc.date = (Calendar) mCard.getDateDisplay().clone();
					sc.date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

					schoolCalendarArray[Integer.parseInt(day) - 1] = sc;
				}

				// Re-renders the cells so onRender can add the markers.
				mCard.notifyChanges();
			} catch (JSONException e) {
				e.printStackTrace();
				utility.showToast(SchoolCalendarAvtivity.this,
						R.string.school_calendar_failed);
			}
		}
	}

	
	
	@Override
	public void onCellClick(View v, CardGridItem item) {
		Calendar itemDate = item.getDate();
		if (itemDate == null || schoolCalendarArray == null) {
			return;
		}

		int day = item.getDayOfMonth() - 1;
		if (day < schoolCalendarArray.length) {
			SchoolCalendar sc = schoolCalendarArray[day];
			// Empty text means there is nothing to open for that day.
			if (sc.info.length() != 0) {
				Intent intent = new Intent(SchoolCalendarAvtivity.this,
						SchoolCalendarDetailAvtivity.class);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				intent.putExtra("date", sdf.format(itemDate.getTime()));
				intent.putExtra("info", sc.info);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRender(CheckableLayout v, CardGridItem item) {

		// Child 0 holds the day number; a second child is a marker left by an earlier render,
		// removed so a redrawn cell does not keep it.
		TextView day_num = (TextView) v.getChildAt(0);
		day_num.setText(item.getDayOfMonth().toString());
		if (v.getChildCount() > 1) {
			v.removeViewAt(1);
		}

		if (schoolCalendarArray != null) {
			Calendar itemDate = item.getDate();
			Calendar curDate = mCard.getDateDisplay();
			if (itemDate != null && curDate != null) {
				// Only cells of the displayed month get markers, because cells from neighbouring
				// months share day numbers with this month's array.
				if (itemDate.get(Calendar.MONTH) == curDate.get(Calendar.MONTH)) {
					int day = item.getDayOfMonth() - 1;
					if (day < schoolCalendarArray.length) {
						SchoolCalendar sc = schoolCalendarArray[day];
						if (sc.info.length() != 0) {

							LayoutInflater inflater = (LayoutInflater) SchoolCalendarAvtivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							ImageView iv = (ImageView) inflater.inflate(
									R.layout.has_trans2, null);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							// Anchors the marker to the cell's bottom-right corner.
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							v.addView(iv, lp);
						}
					}
				}
			}
		}
	}

	@Override
	public void onMonthChanged() {
		doRefresh();
	}

	/**
	 * 该线程实现获取校历信息
	 */
	private class RefershThread extends Thread {
		public void run() {
			super.run();

			// Reads the card's month at the moment the fetch starts, on this thread.
			Calendar c = mCard.getDateDisplay();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			String month = sdf.format(c.getTime());

			SysbsWebService ws = new SysbsWebService();
			wsResult = ws.getSchollCalendarMonth(month);

			refreshResultHandler.sendEmptyMessage(1);
		}
	}

	static class MyHandler extends Handler {
		private SchoolCalendarAvtivity schoolCalendarAvtivity;

		MyHandler(SchoolCalendarAvtivity a) {
			this.schoolCalendarAvtivity = a;
		}

		@Override
		public void handleMessage(Message msg) {
			schoolCalendarAvtivity.onRefreshResult();
		}
	}


}
