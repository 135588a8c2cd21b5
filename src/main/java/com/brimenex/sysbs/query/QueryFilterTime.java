/*
 * Date filter sent as yyyy-MM-dd, so the time of day is dropped; both calendars start at the
 * instant the item is created.
 */
package com.brimenex.sysbs.query;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryFilterTime extends QueryFilterItem {
	public final static int FILTER_ITEM_TIME_BEGIN = 0;
	public final static int FILTER_ITEM_TIME_END = 1;
	//for reset
	public Calendar default_time = Calendar.getInstance();
	public Calendar time = Calendar.getInstance();
	public int timeType = FILTER_ITEM_TIME_BEGIN;
	@Override
	public void Put2Json(JSONObject jsonObj) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			jsonObj.put(dbID, sdf.format(time.getTime()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		// Cloning keeps later edits to time from changing default_time.
		time = (Calendar) default_time.clone();
	}

}
