/*
 * Sends the push service's notification-click broadcast to the app and follows where it leads. A
 * click of message type 0 starts NoticeActivity, whose list shows the notices, marks the important
 * one and loads more from its footer. A second click while that screen is open starts nothing and
 * reloads its list instead. A click of type 1 brings the main tabs to the to-do page of the home
 * pager, two seconds after the tabs open or at once if they are already open.
 */
package com.brimenex.sysbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brimenex.common.PushMessageReceiver;
import com.brimenex.sysbs.notice.NoticeActivity;
import com.brimenex.sysbs.tabs.MainTabActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushClickTest extends TabsBase {
	@Before
	public void listen() {
		PushMsgManager.setPushMessageListener(RuntimeEnvironment.getApplication());
	}

	/** The push service's broadcast for a clicked notification of this message type. */
	private static void click(String msgType) {
		// The custom content is JSON whose msgtype field picks the screen, and setPackage keeps
		// the broadcast within this app's package.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICK)
				.setPackage("com.brimenex.sysbs").putExtra("notification_title", "校务通")
				.putExtra("notification_content", "新消息")
				.putExtra("extra_extra_custom_content", "{\"msgtype\":\"" + msgType + "\"}"));
		idle();
	}

	@Test
	public void noticeClickOpensNoticeActivityAndReloadsItWhileOpen() throws Exception {
		openTabs();
		click("0");
		NoticeActivity notices = (NoticeActivity) startNext(NoticeActivity.class);
		ListView list = (ListView) notices.findViewById(R.id.notice_list_view);
		waitForRow(list, "本周值班安排");
		assertTrue(markedTop(list, "关于评选优秀教师的通知"));
		assertFalse(markedTop(list, "本周值班安排"));
		loadMore(list);
		waitForRow(list, "关于期中考试安排的通知");

		// a second click reloads the open list (seen here by its failure with the server gone)
		server.stop();
		click("0");
		// A null here shows that no new NoticeActivity was started for the second click.
		assertNull(startNext());
		waitForToast(R.string.refresh_member_failed);
		waitLoaded((ViewGroup) notices.findViewById(R.id.root_layout));
		assertTrue(notices.findViewById(R.id.top_refresh).isEnabled());
	}

	@Test
	public void otherClickReachesTheTodoList() throws Exception {
		// Clicked before the tabs exist: they go to the to-do list two seconds after opening.
		signIn("1", "张伟", "zhangwei");
		click("1");
		MainTabActivity activity = start(MainTabActivity.class);
		View root = activity.getWindow().getDecorView();
		// Two views carry main_view_pager: the outer tab pager, found first, and the home page's
		// inner pager, second in tree order.
		final ViewPager home = TabsBase.<ViewPager>all(root, R.id.main_view_pager).get(1);
		assertEquals(0, home.getCurrentItem());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.getCurrentItem() == 1;
			}
		});
		waitForRow((ListView) activity.findViewById(R.id.trans_list_view), "期中考试监考安排");

		// Clicked while the tabs are open: at once, from any page.
		ViewPager tabs = (ViewPager) activity.findViewById(R.id.main_view_pager);
		tabs.setCurrentItem(3);
		home.setCurrentItem(0);
		idle();
		click("1");
		// The outer pager comes back to page 0 from page 3, and the inner one moves from page 0 to
		// page 1, the to-do list.
		assertEquals(0, tabs.getCurrentItem());
		assertEquals(1, home.getCurrentItem());
		assertNull(startNext());
	}
}
