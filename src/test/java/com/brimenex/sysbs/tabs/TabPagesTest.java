/*
 * Checks two pages of the main tabs. The query tab's list pages by load-more and opens a web page
 * carrying the row's title, phone list and row url. The module grids' taps start either
 * WebViewActivity or QueryActivity, with extras that depend on the module.
 */
package com.brimenex.sysbs.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.TabsBase;
import com.brimenex.sysbs.WebViewActivity;
import com.brimenex.sysbs.query.QueryActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TabPagesTest extends TabsBase {
	@Test
	public void queryTabListsTheTransQueryModule() throws Exception {
		MainTabActivity activity = openTabs();
		ListView list = (ListView) activity.findViewById(R.id.query_list_view);
		// The back button stays hidden on a tab page.
		assertEquals(View.GONE, activity.findViewById(R.id.top_back).getVisibility());
		waitForRow(list, "高一(1)班 语文 第2节 调课");
		assertTrue(rows(list).contains("高一(2)班 语文 第4节 代课"));
		// This row belongs to the second page and appears only after loadMore.
		assertFalse(rows(list).contains("高一(1)班 语文 第3节 调课"));
		loadMore(list);
		waitForRow(list, "高一(1)班 语文 第3节 调课");

		clickRow(list, "高一(1)班 语文 第2节 调课");
		Intent intent = next();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("调代课信息", intent.getStringExtra("name"));
		assertEquals("张伟,13912340001;王芳,13912340003", intent.getStringExtra("phone"));
		// Only the url's tail is compared, since its start depends on the configured server
		// address.
		assertTrue(intent.getStringExtra("url").endsWith("query/row?code=3330008&id=1"));
	}

	@Test
	public void moduleTapsOpenTheFactorysClassWithItsExtras() throws Exception {
		MainTabActivity activity = openTabs();
		List<GridView> grids = all(activity.getWindow().getDecorView(), R.id.module_gridview);
		String server = "http://" + SysbsSetting.sysbsServerAddr();

		tap(grids.get(0), "通讯录");
		Intent intent = next();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(server + "servlet/showpage?eventID=62005&&ume_res=txl.d", intent.getStringExtra("url"));
		assertEquals(server + "servlet/showpage?eventID=62005&&ume_res=txl.d&&para=", intent.getStringExtra("SearchUrl"));
		assertTrue(intent.getBooleanExtra("hasSearchEdit", false));
		assertEquals("8100012", intent.getStringExtra("ModuleId"));
		// The tapped module also registers the tab activity under its ModuleId plus "Parent", and
		// this must be the very same instance.
		assertSame(activity, ActivityDataMap.getActivityData("8100012Parent"));

		tap(grids.get(0), "学校简介");
		intent = next();
		assertEquals(server + "servlet/showpage?eventID=62002&&ume_res=xxquery.d&&code=8100014", intent.getStringExtra("url"));
		assertEquals("学校简介", intent.getStringExtra("name"));
		// A module without a search box gets no SearchUrl extra, unlike the directory module
		// above.
		assertFalse(intent.hasExtra("SearchUrl"));

		tap(grids.get(1), "我的课表");
		intent = next();
		assertEquals(QueryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("200012", intent.getStringExtra("ModuleId"));
		assertEquals("我的课表", intent.getStringExtra("name"));
		// QueryActivity modules carry the ModuleId and name but no url.
		assertFalse(intent.hasExtra("url"));

		// Every module of both grids has its icon.
		for (GridView grid : grids) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				// ItemImage holds a drawable resource id, so 0 would mean the module has no icon.
				assertNotEquals(0, ((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemImage"));
			}
		}
	}
}
