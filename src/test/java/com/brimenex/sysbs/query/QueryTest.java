/*
 * Tests the QueryActivity list of several modules against the stub server. The tests cover row
 * layout, image loading and tapping rows. They also cover the search box, paging by pull-up and
 * pull-down, a malformed row in the response, the approval pages opened in WebViewActivity, and a
 * server that is down. Titles are read through QueryBase.titles and waited on with waitTitles,
 * because every load is asynchronous. Drags from near the top to lower down pull to refresh, and
 * drags from the bottom upward load the next page.
 */
package com.brimenex.sysbs.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brimenex.sysbs.LoadingUI;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.WebViewActivity;


import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;

import stubserver.StubServer;

public class QueryTest extends QueryBase {
	@Test
	public void moduleFromTheMoreGridShowsItsRowsWithImagesAndArrows() throws Exception {
		// Opens the module through its tile in the More grid rather than by an intent with a
		// module code.
		QueryActivity activity = openFromMore("奖惩信息", QueryActivity.class);
		ListView list = list(activity);
		// The start date filter defaults to 180 days back: the award of 200 days ago is left out.
		waitTitles(list, "迟到通报", "优秀班主任表彰", "教学质量奖", "优秀论文奖");
		// Builds row 2 straight from the adapter, so its views can be checked whatever is scrolled
		// on screen.
		final View row = list.getAdapter().getView(2, null, list);
		assertEquals(Arrays.asList("优秀班主任表彰", "李娜", day(-30)), texts(row));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row image loads asynchronously, so the test polls until a drawable is set.
				return ((ImageView) row.findViewById(R.id.query_result_image)).getDrawable() != null;
			}
		});
		assertEquals(View.VISIBLE, row.findViewById(R.id.more_content).getVisibility());
		View noPage = list.getAdapter().getView(1, null, list);
		// A row without a page has no image view, and its more arrow is INVISIBLE rather than
		// gone, so the layout keeps its space.
		assertNull(noPage.findViewById(R.id.query_result_image));
		assertEquals(View.INVISIBLE, noPage.findViewById(R.id.more_content).getVisibility());

		clickRow(list, "迟到通报");
		// Tapping a row without a page starts no activity.
		assertNull(next());
		clickRow(list, "优秀班主任表彰");
		Intent intent = next();
		assertEquals("奖惩信息", intent.getStringExtra("name"));
		assertFalse(intent.hasExtra("phone"));
		// Plain module pages carry the module name but neither a phone list nor a commit button.
		assertFalse(intent.hasExtra("commit_btn"));
	}

	@Test
	public void searchBoxStartsWithTheUsersNameAndSearchReloadsPageOne() throws Exception {
		QueryActivity activity = openFromMore("我的课表", QueryActivity.class);
		ListView list = list(activity);
		EditText search = (EditText) activity.findViewById(R.id.search_edt);
		// The search box is filled with the signed-in user's name before any typing.
		assertEquals("张伟", search.getText().toString());
		waitTitles(list, "星期一 第1节 语文 高一(1)班", "星期二 第3节 语文 高一(2)班", "星期四 第2节 语文 高一(1)班");

		search.setText("英语");
		// The search action reloads from the first page with the typed text, leaving only the
		// English lesson.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitTitles(list, "星期三 第4节 英语 高二(1)班");
	}

	@Test
	public void loadMoreMergesByIdAndPullDownReloadsPageOne() throws Exception {
		ListView list = list(open("200018"));
		String[] all = { "高一语文集体备课", "数学公开课研讨", "英语听说教学研讨", "物理实验教学观摩", "作文教学专题讲座",
				"高二语文同课异构", "数学错题整理交流", "阅读教学研讨", "信息技术与课堂融合", "期中命题研讨", "古诗文教学研讨", "青年教师汇报课" };
		// The first page holds 10 rows, and loading more adds the last 2 of the 12.
		waitTitles(list, Arrays.copyOf(all, 10));
		loadMore(list);
		waitTitles(list, all);
		// 12 rows ask for page 2 again: its rows merge by id, none doubles.
		list.setSelection(list.getAdapter().getCount() - 1);
		idle();
		// Dragging upward from y=400 to y=10 while at the last row asks for another page. A
		// LoadingUI is added as the last child of the list's parent until the page arrives.
		drag(list, 100, 400, 100, 300, 100, 150, 100, 10);
		ViewGroup root = (ViewGroup) list.getParent();
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof LoadingUI);
		waitLoaded(root);
		assertEquals(Arrays.asList(all), titles(list));

		list.setSelection(0);
		idle();
		// Pulling down at the top reloads page one, which replaces the list and drops back to 10
		// rows.
		drag(list, 100, 5, 100, 100, 100, 200, 100, 300, 100, 400);
		waitTitles(list, Arrays.copyOf(all, 10));

		// Pulled down while more is loading: page one still comes back, not page two alone.
		loadMore(list);
		// The pull starts before the load-more answer arrives.
		drag(list, 100, 5, 100, 100, 100, 200, 100, 300, 100, 400);
		waitLoaded(root);
		assertEquals(Arrays.asList(Arrays.copyOf(all, 10)), titles(list));
	}

	@Test
	public void aRowMissingAKeyToastsAndTheListStaysUsable() throws Exception {
		// Rows use the keys the client reads. The 丁 row below has only id and title, so parsing it
		// fails.
		String row = "{\"id\":\"%s\",\"title\":\"%s\",\"jsxm\":\"张伟\",\"fbrq\":\"\",\"img\":\"\",\"url\":\"\",\"mobile\":\"\"}";
		final String[] pages = { "[" + String.format(row, "1", "甲") + "," + String.format(row, "2", "乙") + "]",
				"[" + String.format(row, "3", "丙") + ",{\"id\":\"4\",\"title\":\"丁\"}]" };
		// The school server's query answers these pages in turn (the last one repeats).
		server.setService("BaseData.jws", new StubServer.Service() {
			// Counts calls so that each query gets the next page. Math.min holds the index at the
			// last page, so calls 0, 1 and 2 get pages 0, 1 and 1.
			private int next = 0;

			public String call(String op, List<String> args, String base) {
				return pages[Math.min(next++, pages.length - 1)];
			}
		});
		ListView list = list(open("200018"));
		waitTitles(list, "甲", "乙");
		drag(list, 100, 5, 100, 100, 100, 200, 100, 300, 100, 400);
		waitForToast(R.string.query_failed);
		// The refresh toasts query_failed for 丁, yet the list is left with 丙 and still responds to
		// taps.
		waitTitles(list, "丙");
	}

	@Test
	public void approvalRowsOpenTheirPageWithCommitAndPhones() throws Exception {
		ListView list = list(openFromMore("审批", QueryActivity.class));
		waitTitles(list, "请假申请 2天", "调课申请", "外出培训申请", "采购申请 实验耗材");
		clickRow(list, "外出培训申请");
		// Only some approval rows carry phones. This one opens its page without a phone extra.
		assertFalse(next().hasExtra("phone"));

		clickRow(list, "请假申请 2天");
		WebViewActivity web = (WebViewActivity) startNext(WebViewActivity.class);
		Intent intent = web.getIntent();
		assertEquals("审批", intent.getStringExtra("name"));
		// The phone extra is the contact's name and number joined by a comma.
		assertEquals("张伟,13912340001", intent.getStringExtra("phone"));
		assertTrue(intent.getBooleanExtra("commit_btn", false));
		String url = intent.getStringExtra("url");
		assertTrue(url.endsWith("query/row?code=3330007&id=1"));
		// The URL points at the stub server, so the page can be fetched and checked for the submit
		// function.
		InputStream in = new URL(url).openStream();
		assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("function onSubmitAudit()"));
		in.close();

		web.findViewById(R.id.top_commit).performClick();
		// The commit button runs the page's onSubmitAudit through a javascript: URL loaded into
		// the WebView.
		assertEquals("javascript:onSubmitAudit()", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void serverDownToastsQueryFailedAndBackFinishes() throws Exception {
		// The server is stopped before the activity starts, so the very first query fails.
		server.stop();
		QueryActivity activity = open("200019");
		waitForToast(R.string.query_failed);
		activity.findViewById(R.id.top_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
