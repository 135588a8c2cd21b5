/*
 * Holds one day's work log entry, as parsed by WorkLogActivity.
 */
package com.brimenex.sysbs.tabs;

import java.util.Calendar;

public class WorkLogRecord 
{
	public static final String INVALID_WORK_LOG_ID = "0";
	public String id;
	public Calendar date;
	public boolean isWorkDay;
}
