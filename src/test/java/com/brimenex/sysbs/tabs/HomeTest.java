/*
 * Drives the main tab screen through Robolectric against the test server: the outer pager and its
 * radio group, the home page's inner pager with its own tabs, the image banner, and the paged
 * notice list. Each test opens the tabs and calls idle() after a tap or page change, so posted
 * work runs before the assertions. It also waits for list rows or images that arrive from the
 * server. Taps that open a screen are checked through the next started Intent, not a launched
 * activity.
 */
package com.brimenex.sysbs.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brimenex.common.MyScrollLayout;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.TabsBase;
import com.brimenex.sysbs.WebViewActivity;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

public class HomeTest extends TabsBase {
	@Test
	public void tabsFollowTheRadioButtonsAndThePager() throws Exception {
		MainTabActivity activity = openTabs();
		View root = activity.getWindow().getDecorView();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
		RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_tab);
		// Tab 0 starts checked; the following steps check both directions: a radio tap moves the
		// pager, and a pager move checks the matching radio button.
		assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
		tabs.getChildAt(2).performClick();
		idle();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		idle();
		assertEquals(tabs.getChildAt(3).getId(), tabs.getCheckedRadioButtonId());

		// The home page's own tabs: notices, to-dos, BBS; the new-post button shows on the BBS page.
		ViewPager home = TabsBase.<ViewPager>all(root, R.id.main_view_pager).get(1);
		RadioGroup homeTabs = (RadioGroup) activity.findViewById(R.id.main_tab);
		View createBbs = activity.findViewById(R.id.main_top_createbbs);
		// The new-post button is hidden while the home pager sits on its first page.
		assertEquals(View.INVISIBLE, createBbs.getVisibility());
		homeTabs.getChildAt(2).performClick();
		idle();
		assertEquals(2, home.getCurrentItem());
		assertEquals(View.VISIBLE, createBbs.getVisibility());
		// The second fragment_xlistview in the view tree belongs to the BBS page, so a row
		// appearing there proves that page loaded.
		waitForRow(TabsBase.<ListView>all(root, R.id.fragment_xlistview).get(1), "运动会项目报名讨论");
		home.setCurrentItem(1);
		idle();
		assertEquals(homeTabs.getChildAt(1).getId(), homeTabs.getCheckedRadioButtonId());
		assertEquals(View.INVISIBLE, createBbs.getVisibility());
		waitForRow((ListView) activity.findViewById(R.id.trans_list_view), "期中考试监考安排");
	}

	@Test
	public void bannerTakesTheServersListAndOpensItsPage() throws Exception {
		MainTabActivity activity = openTabs();
		final MyScrollLayout banner = (MyScrollLayout) activity.findViewById(R.id.ScrollLayout);
		// There are four banner children while the server lists three images, so the fourth
		// ImageView stays without a drawable, as checked below.
		assertEquals(4, banner.getChildCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) banner.getChildAt(1)).getDrawable() != null;
			}
		});
		assertEquals(3, SysbsSetting.getMainImgCount(activity));
		assertEquals("3", SysbsSetting.getMainImgId(activity, 2));
		assertTrue(SysbsSetting.getMainImg(activity, 2).endsWith("/images/banner3.png"));
		assertNull(((ImageView) banner.getChildAt(3)).getDrawable());

		float w = banner.getWidth();
		// Swiping from 90% to 10% of the width moves to the next banner page; the indicator dot
		// tagged 1 is then disabled, which marks it as current.
		drag(banner, w * 0.9f, 50, w * 0.5f, 50, w * 0.1f, 50);
		assertFalse(activity.findViewById(R.id.pointlayout).findViewWithTag(1).isEnabled());
		// A single-point drag acts as a tap on the shown banner image, whose id 2 ends up in the
		// opened page's url.
		drag(banner, 50, 50);
		Intent intent = next();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://" + SysbsSetting.sysbsServerAddr() + "servlet/showpage?eventID=62006&&ume_res=indexpic.d&&id=2",
				intent.getStringExtra("url"));
	}

	@Test
	public void noticesLoadPageByPageAndOpenTheirPage() throws Exception {
		MainTabActivity activity = openTabs();
		ListView list = (ListView) activity.findViewById(R.id.fragment_xlistview);
		waitForRow(list, "本周值班安排");
		// markedTop tells pinned notices apart from ordinary ones in the same list.
		assertTrue(markedTop(list, "关于评选优秀教师的通知"));
		assertFalse(markedTop(list, "本周值班安排"));
		assertTrue(rows(list).contains("校园网维护通知"));
		assertFalse(rows(list).contains("教研活动时间安排"));
		loadMore(list);
		waitForRow(list, "关于期中考试安排的通知");
		loadMore(list);
		// The second load-more finds no further page. Waiting for the fragment's loading overlay
		// to go, then counting exactly one copy of the last-page notice, shows the extra request
		// added no duplicate rows.
		waitLoaded((ViewGroup) activity.findViewById(R.id.fragment_root_layout));
		assertEquals(1, Collections.frequency(rows(list), "教研活动时间安排"));

		clickRow(list, "本周值班安排");
		Intent intent = next();
		assertEquals("http://" + SysbsSetting.sysbsServerAddr() + "notice?id=15", intent.getStringExtra("url"));
		assertEquals("通知公告", intent.getStringExtra("name"));
	}
}
