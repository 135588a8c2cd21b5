/*
 * Holds one day's label and the notices grouped under it.
 */
package com.brimenex.sysbs.notice;

import java.util.ArrayList;
import java.util.List;

public class DayNotice {

	public String day;
	public List<Notice> noticeList = new ArrayList<Notice>();
}
