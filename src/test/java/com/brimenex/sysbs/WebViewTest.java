/*
 * Tests WebViewActivity, which takes its URL, search URL, title, phone list and layout flags as
 * intent extras. The address-book case hides the title in favour of a search field and loads the
 * search URL with the typed text URL-encoded twice. It then reads the server's result page and
 * follows its phone link, which the activity turns into a confirm dialog and a CALL intent. The
 * second case checks the titled layout, the failure view and refresh, back through the page
 * history until the activity finishes, and the call button's list built from the phone extra.
 */
package com.brimenex.sysbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebViewTest extends TabsBase {
	private WebViewActivity open(Intent intent) {
		// setClass keeps the extras the caller put and points the intent at WebViewActivity before
		// it is started.
		return start(WebViewActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), WebViewActivity.class));
	}

	@Test
	public void addressBookSearchLoadsTheDoubleEncodedTextAndPhoneLinksAskToCall() throws Exception {
		String url = "http://" + SysbsSetting.sysbsServerAddr() + SysbsSetting.ADDR_BOOK_URL;
		WebViewActivity activity = open(new Intent().putExtra("url", url).putExtra("SearchUrl", url + "&&para=")
				.putExtra("hasSearchEdit", true).putExtra("name", "通讯录"));
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(url, shadow.getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.webview_title).getVisibility());

		EditText search = (EditText) activity.findViewById(R.id.search_edt);
		search.setText("李娜");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The suffix after para= is checked next to be "李娜" URL-encoded twice in UTF-8; the second
		// pass turns each % from the first pass into %25.
		String searchUrl = url + "&&para=%25E6%259D%258E%25E5%25A8%259C";
		assertEquals(searchUrl, shadow.getLastLoadedUrl());
		assertEquals(URLEncoder.encode(URLEncoder.encode("李娜", "UTF-8"), "UTF-8"), searchUrl.substring(searchUrl.indexOf("para=") + 5));

		// The page the server gives for it lists 李娜 alone; her link asks to call her.
		InputStream in = new URL(searchUrl).openStream();
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(page.contains("李娜"));
		assertFalse(page.contains("张伟"));
		// Takes the first href that points at phone.do with a code parameter; resolving it against
		// the search URL gives the absolute address the WebView would pass on.
		Matcher link = Pattern.compile("href=\"([^\"]*phone\\.do&code=[^\"]*)\"").matcher(page);
		assertTrue(link.find());
		String href = new URL(new URL(searchUrl), link.group(1)).toString();
		// Handing the link to the client must not load it: the last loaded URL stays the search
		// URL, and a dialog shows the number instead.
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, href);
		assertEquals(searchUrl, shadow.getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("13912340002", shadowOf(dialog).getMessage().toString());
		// Confirming starts an ACTION_CALL intent with a tel: URI for the number shown.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:13912340002", call.getDataString());
	}

	@Test
	public void backGoesThroughThePagesAndTheCallListDialsTheChosenMember() throws Exception {
		String url = "http://" + SysbsSetting.sysbsServerAddr() + "query/row?code=3330008&id=1";
		WebViewActivity activity = open(new Intent().putExtra("url", url).putExtra("name", "调代课信息")
				.putExtra("phone", "张伟,13912340001;王芳,13912340003"));
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		// The start page is pushed into the shadow's history by hand, so the back button has an
		// entry to work with.
		shadow.pushEntryToHistory(url);
		assertEquals("调代课信息", ((TextView) activity.findViewById(R.id.webview_title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.search_edt).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.top_commit).getVisibility());

		// A failed load shows the failure text; refresh brings the page back and reloads it.
		shadow.getWebViewClient().onReceivedError(webView, -2, "", url);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_failed_title).getVisibility());
		activity.findViewById(R.id.webview_refresh).performClick();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.webview_failed_title).getVisibility());
		assertEquals(1, shadow.getReloadInvocations());

		// Overriding the link and pushing it into history together stand for following a link to a
		// second page.
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, url + "&more=1");
		shadow.pushEntryToHistory(url + "&more=1");
		assertEquals(url + "&more=1", webView.getUrl());
		// With two history entries, back returns to the first page; with only one left, back
		// finishes the activity.
		activity.findViewById(R.id.webview_top_back).performClick();
		assertEquals(url, webView.getUrl());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.webview_top_back).performClick();
		assertTrue(activity.isFinishing());

		// The call button lists the pairs from the phone extra, and choosing item 1 dials its
		// number.
		activity.findViewById(R.id.webview_call).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("王芳 13912340003", dialog.getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(1);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:13912340003", call.getDataString());
	}
}
