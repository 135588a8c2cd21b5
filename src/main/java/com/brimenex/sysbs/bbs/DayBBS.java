/*
 * Holds one day's label and the forum items listed under it.
 */
package com.brimenex.sysbs.bbs;

import java.util.ArrayList;
import java.util.List;

public class DayBBS {
	public String day;
	public List<BBSItem> bbsList = new ArrayList<BBSItem>();
}
