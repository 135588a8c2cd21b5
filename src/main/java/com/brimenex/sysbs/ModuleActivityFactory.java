/*
 * Maps module code strings to the Activity class that shows each module, using two static tables:
 * an info table and a "more" table. Every entry in the info table points to WebViewActivity. Both
 * getters first call CreateHashMap, which fills an empty table, and then look up the code. A code
 * that is not in a table gives null, so callers must handle that case. Code 8100010 is in both
 * tables, so the answer depends on which getter is used: WebViewActivity or QueryActivity.
 */
package com.brimenex.sysbs;

import com.brimenex.sysbs.group.GroupActivity;
import com.brimenex.sysbs.query.QueryActivity;
import com.brimenex.sysbs.shortcut.ShortCutActivity;
import com.brimenex.sysbs.tabs.SchoolCalendarAvtivity;
import com.brimenex.sysbs.tabs.UserSettingActivity;
import com.brimenex.sysbs.tabs.WorkLogActivity;

import java.util.HashMap;

public class ModuleActivityFactory 
{
	/**
	 * Filled lazily by CreateHashMap and never cleared here, so each table is built once per
	 * process.
	 */
	private static HashMap<String, Object> hashmapInfo = new HashMap<String, Object>();
	private static HashMap<String, Object> hashmapMore = new HashMap<String, Object>();
	/**
	 * Public, mutable codes that match keys in the tables below. MODULE_MANAGED_FUNDS appears in
	 * both tables, and MODULE_TIMETABLES only in the "more" table.
	 */
	public static String MODULE_TRANS_QUERY = "3330008";
	public static String MODULE_APPROVAL = "3330007";
	public static String MODULE_MANAGED_FUNDS = "8100010";
	public static String MODULE_TIMETABLES = "200012";

	
	/**
	 * Returns null for any code not among the six info keys.
	 */
	public static Class<?> getInfoActivityClass(String moduleValue)
	{
		CreateHashMap();
		return (Class<?>)hashmapInfo.get(moduleValue);
	}
	public static Class<?> getMoreActivityClass(String moduleValue)
	{
		CreateHashMap();
		return (Class<?>)hashmapMore.get(moduleValue);
	}	
	/**
	 * Each table is checked and filled on its own when it is empty. Calling this again after both
	 * are filled does nothing.
	 */
	public static void CreateHashMap()
	{
		if(hashmapInfo.size() == 0)
		{
			hashmapInfo.put("8100014", WebViewActivity.class);
			hashmapInfo.put("8100009", WebViewActivity.class);//市场聚焦
			hashmapInfo.put("8100010", WebViewActivity.class);
			hashmapInfo.put("8100011", WebViewActivity.class);//券商研究
			hashmapInfo.put("8100012", WebViewActivity.class);
			hashmapInfo.put("8100013", WebViewActivity.class);
		}
		if(hashmapMore.size() == 0)
		{
			hashmapMore.put("1000", ShortCutActivity.class);//首页
			hashmapMore.put("1001", GroupActivity.class);//群组
			hashmapMore.put("1002", UserSettingActivity.class);//个人设置
			hashmapMore.put("8200009", WorkLogActivity.class);//工作日记
			hashmapMore.put("8200010", SchoolCalendarAvtivity.class);//校历
			hashmapMore.put("200021", QueryActivity.class);//植树信息
			hashmapMore.put("200020", QueryActivity.class);//荣誉称号
			hashmapMore.put("200019", QueryActivity.class);//评级评优
			hashmapMore.put("200018", QueryActivity.class);//教研活动
			hashmapMore.put("200012", QueryActivity.class);//我的课表
			hashmapMore.put("200002", QueryActivity.class);//奖惩信息
			hashmapMore.put("200003", QueryActivity.class);//定期考核
			hashmapMore.put("8100005", QueryActivity.class);//电子档案
			hashmapMore.put("8100006", QueryActivity.class);//职务聘任
			hashmapMore.put("8100007", QueryActivity.class);//任教信息
			hashmapMore.put("8100008", QueryActivity.class);//学生管理
			hashmapMore.put("200905", QueryActivity.class);//经费审核
			hashmapMore.put("8100010", QueryActivity.class);
			hashmapMore.put("3330008", QueryActivity.class);//调代课信息
			hashmapMore.put("3330007", QueryActivity.class);//审批
		}	
	}
}
