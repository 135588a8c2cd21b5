/*
 * Tests the forum screens against the test server: BbsWebViewActivity showing a post and its reply
 * dialog, CreateBBSActivity with its picture slots, and DeleteBBSActivity. A small content
 * provider registered under the media authority answers the camera and gallery Uris. Helpers write
 * a red PNG where the camera is told to, wait for the message box that ends a commit, and fetch
 * the server's post pages to see what arrived. The tests cover load failure, refresh and back; the
 * length checks of replies and posts; a reply whose picture is sent once; a send retried after the
 * server comes back; a new post appearing on pull-to-refresh; and emptying a picture slot.
 */
package com.brimenex.sysbs.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.TabsBase;
import com.brimenex.sysbs.tabs.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class BbsTest extends TabsBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The media store as the system answers: a scanned camera file keeps its file Uri, and a gallery
	 * pick content://media/PATH is a row with the file path in its DATA column, not the second one.
	 */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Whatever method is asked for, the answer is the file Uri of the path in arg, stored
		 * under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_display_name", MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { 1, uri.getLastPathSegment(), uri.getPath() });
			return cursor;
		}
		/**
		 * Every Uri is reported as a PNG, and insert, delete and update change nothing.
		 */
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void media() {
		Robolectric.buildContentProvider(Media.class).create("media");
	}

	private String url(String path) {
		// An absolute address on the test server's loopback port; url("") is the prefix that is
		// stripped from a loaded URL to get its path.
		return "http://127.0.0.1:" + server.getPort() + "/" + path;
	}

	private String get(String path) throws Exception {
		InputStream in = new URL(url(path)).openStream();
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static int count(String text, String part) {
		// split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 pieces:
		// "a_b_" split on "_" gives three, a count of 2. quote makes the ? and = in "bbs/pic?id="
		// literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private BbsWebViewActivity openPost(String id) {
		Intent intent = new Intent(app, BbsWebViewActivity.class);
		intent.putExtra("name", app.getString(R.string.bbs));
		intent.putExtra("url", url("bbs/post?id=" + id));
		// The post id goes in twice, in the url query and as the postid extra.
		intent.putExtra("postid", id);
		return start(BbsWebViewActivity.class, intent);
	}

	private static File png(File file) throws Exception {
		// A 40x30 bitmap filled red; the width 40 is what the reply test reads back from the
		// server's stored picture.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// The parent directories are created first because the camera's output path, or gallery/
		// under the cache directory, may not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Taps a picture slot, chooses the camera, and the camera writes a PNG where it was told to. */
	private static void takePhoto(Activity activity, View slot) throws Exception {
		slot.performClick();
		// Item 0 of the source dialog is the camera; the new-post test takes item 1, the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test acts as the camera: it writes the PNG at the EXTRA_OUTPUT path, then returns
		// RESULT_OK with no data, since the picture is already at the given output.
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Waits for the message box that ends a commit and returns its text. */
	private String commitMessage() throws Exception {
		// Polls until the newest alert is showing and has message text, which marks the end of the
		// commit.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert.isShowing() && !TextUtils.isEmpty(shadowOf(alert).getMessage());
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is pressed and the looper idled so the activity acts on the result
		// before the message is returned.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(alert).getMessage().toString();
	}

	/** Opens a new reply dialog, optionally adds a photo in slot 1, types the text and sends. */
	private Dialog reply(BbsWebViewActivity activity, String text, boolean photo) throws Exception {
		activity.findViewById(R.id.webview_bbs_reply).performClick();
		// The reply dialog is the newest dialog right after the tap.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (photo) {
			takePhoto(activity, dialog.findViewById(R.id.createbbs_image1));
		}
		((EditText) dialog.findViewById(R.id.createbbs_content)).setText(text);
		// popup_replay is the dialog's send button; the dialog is returned so a test can correct
		// the text or retry from it.
		dialog.findViewById(R.id.popup_replay).performClick();
		return dialog;
	}

	@Test
	public void postPageLoadsShowsFailureRefreshesAndGoesBack() throws Exception {
		BbsWebViewActivity activity = openPost("101");
		WebView web = (WebView) activity.findViewById(R.id.webview);
		assertTrue(texts(activity.getWindow().getDecorView()).contains("论坛"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_bbs_reply).getVisibility());
		assertEquals(url("bbs/post?id=101"), shadowOf(web).getLastLoadedUrl());
		// Robolectric runs the client's page-started and page-finished callbacks here, after which
		// refresh must be enabled.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		assertTrue(activity.findViewById(R.id.webview_refresh).isEnabled());

		// An error for the loaded URL hides the WebView and shows the failure picture and title;
		// refresh reverses that and reloads once.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net", url("bbs/post?id=101"));
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_failed_image).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_failed_title).getVisibility());
		activity.findViewById(R.id.webview_refresh).performClick();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.webview_failed_image).getVisibility());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// Two history entries let the first back tap go back in the WebView instead of finishing.
		shadowOf(web).pushEntryToHistory(url("bbs/post?id=101"));
		shadowOf(web).pushEntryToHistory(url("bbs/post?id=102"));
		activity.findViewById(R.id.webview_top_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.webview_top_back).performClick();
		assertTrue(activity.isFinishing());

		// A start page that redirected leaves no history to go back to: back closes the screen.
		activity = openPost("102");
		web = (WebView) activity.findViewById(R.id.webview);
		// The only entry is id=102&page=1, not the id=102 that the intent loaded.
		shadowOf(web).pushEntryToHistory(url("bbs/post?id=102&page=1"));
		activity.findViewById(R.id.webview_top_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void replyWithAPictureReachesThePageAndTheNextReplyDoesNotResendIt() throws Exception {
		signIn("3", "王芳", "wangfang");
		BbsWebViewActivity activity = openPost("104");
		WebView web = (WebView) activity.findViewById(R.id.webview);
		// An empty reply is refused with a toast, and the dialog stays open for the next attempt.
		Dialog dialog = reply(activity, "", false);
		assertEquals(app.getString(R.string.content_is_null), latestToast());
		((EditText) dialog.findViewById(R.id.createbbs_content)).setText(new String(new char[501]).replace('\0', '菜'));
		dialog.findViewById(R.id.popup_replay).performClick();
		assertEquals(app.getString(R.string.content_is_long), latestToast());
		dialog.dismiss();

		reply(activity, "希望多些蔬菜", true);
		assertEquals(app.getString(R.string.bbs_commit_success), commitMessage());
		// A successful reply reloads the post page exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		String page = get("bbs/post?id=104");
		assertTrue(page.contains("王芳") && page.contains("希望多些蔬菜"));
		assertEquals(1, count(page, "bbs/pic?id="));
		// Cuts the picture path from its start up to the closing quote of the attribute and
		// fetches it; the decoded width 40 matches the PNG the camera wrote.
		String pic = page.substring(page.indexOf("bbs/pic?id="), page.indexOf('"', page.indexOf("bbs/pic?id=")));
		assertEquals(40, BitmapFactory.decodeStream(new URL(url(pic)).openStream()).getWidth());

		reply(activity, "早餐再早一点", false);
		assertEquals(app.getString(R.string.bbs_commit_success), commitMessage());
		page = get("bbs/post?id=104");
		// The second reply, sent without a photo, appears after the first, and the page still
		// holds one picture link, so the first picture was not sent again.
		assertTrue(page.indexOf("早餐再早一点") > page.indexOf("希望多些蔬菜"));
		assertEquals(1, count(page, "bbs/pic?id="));
	}

	@Test
	public void aFailedFirstStepLeavesSendUsable() throws Exception {
		signIn("1", "张伟", "zhangwei");
		BbsWebViewActivity activity = openPost("104");
		// With the server stopped, the reply's first request fails.
		server.stop();
		Dialog dialog = reply(activity, "周五加个面食窗口", false);
		waitForToast(R.string.web_view_failed);
		View send = dialog.findViewById(R.id.popup_replay);
		// After the failure, send is enabled again and no loading text is left in the dialog.
		assertTrue(send.isEnabled());
		assertFalse(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.loading_string)));

		// A new server on a free port, with the app pointed at it, receives the retry sent from
		// the same dialog.
		server = new StubServer(0);
		server.start();
		SysbsSetting.setSysbsServerAddr("127.0.0.1:" + server.getPort() + "/");
		send.performClick();
		assertEquals(app.getString(R.string.bbs_commit_success), commitMessage());
		assertTrue(get("bbs/post?id=104").contains("周五加个面食窗口"));
	}

	@Test
	public void newPostFromTheBbsTabChecksItsFieldsThenShowsOnRefreshAndOpensItsPage() throws Exception {
		MainTabActivity tabs = openTabs();
		((RadioGroup) tabs.findViewById(R.id.main_tab)).getChildAt(2).performClick();
		idle();
		// Two views carry fragment_xlistview, and the second in tree order is the forum list.
		ListView list = TabsBase.<ListView>all(tabs.getWindow().getDecorView(), R.id.fragment_xlistview).get(1);
		waitForRow(list, "运动会项目报名讨论");
		tabs.findViewById(R.id.main_top_createbbs).performClick();
		CreateBBSActivity activity = (CreateBBSActivity) startNext(CreateBBSActivity.class);
		EditText title = (EditText) activity.findViewById(R.id.createbbs_title);
		EditText content = (EditText) activity.findViewById(R.id.createbbs_content);
		// Each pair is title and content, and toasts gives the expected message at the same index:
		// empty title, 51-character title, empty content, 513-character content.
		String[][] cases = { { "", "x" }, { new String(new char[51]).replace('\0', '题'), "x" },
				{ "期末复习资料共享", "" }, { "期末复习资料共享", new String(new char[513]).replace('\0', '文') } };
		int[] toasts = { R.string.title_is_null, R.string.title_is_long, R.string.content_is_null, R.string.content_is_long };
		for (int i = 0; i < cases.length; i++) {
			title.setText(cases[i][0]);
			content.setText(cases[i][1]);
			activity.findViewById(R.id.createbbs_submmit).performClick();
			assertEquals(app.getString(toasts[i]), latestToast());
		}
		content.setText("各年级复习提纲已上传，欢迎补充。");

		activity.findViewById(R.id.createbbs_image2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File file = png(new File(app.getCacheDir(), "gallery/review.png"));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media" + file.getPath())));
		// The slot now holds a bitmap decoded from the picked file.
		assertTrue(((ImageView) activity.findViewById(R.id.createbbs_image2)).getDrawable() instanceof BitmapDrawable);

		activity.findViewById(R.id.createbbs_submmit).performClick();
		assertEquals(app.getString(R.string.bbs_commit_success), commitMessage());
		assertTrue(activity.isFinishing());
		// The new post is not in the list until the list is refreshed.
		assertFalse(rows(list).toString().contains("期末复习资料共享"));
		// A downward drag at x 100 from y 5 to y 400 pulls the list to refresh.
		drag(list, 100, 5, 100, 100, 100, 200, 100, 300, 100, 400);
		waitForRow(list, "期末复习资料共享");

		// Rows show the post date as MM-dd in brackets before the title, so the label is built
		// from today's date.
		clickRow(list, "[" + new SimpleDateFormat("MM-dd").format(new Date()) + "] 期末复习资料共享");
		BbsWebViewActivity post = (BbsWebViewActivity) startNext(BbsWebViewActivity.class);
		String postUrl = shadowOf((WebView) post.findViewById(R.id.webview)).getLastLoadedUrl();
		// The opened page's address is built from the postid extra of the intent that started it.
		assertEquals(url("bbs/post?id=" + post.getIntent().getStringExtra("postid")), postUrl);
		assertEquals(View.VISIBLE, post.findViewById(R.id.webview_bbs_reply).getVisibility());
		// Stripping the url("") prefix gives the path that get expects.
		String page = get(postUrl.substring(url("").length()));
		assertTrue(page.contains("张伟") && page.contains("各年级复习提纲已上传"));
		assertEquals(1, count(page, "bbs/pic?id="));
	}

	@Test
	public void aPhotoTheCameraDidNotWriteLeavesItsSlotEmptyAndThePostGoesOut() throws Exception {
		CreateBBSActivity activity = start(CreateBBSActivity.class);
		ImageView slot = (ImageView) activity.findViewById(R.id.createbbs_image1);
		slot.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// RESULT_OK comes back with no file written at EXTRA_OUTPUT, so the slot keeps the bbs_add
		// placeholder and does not handle a long click.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(R.drawable.bbs_add, shadowOf(slot.getDrawable()).getCreatedFromResId());
		assertFalse(slot.performLongClick());

		((EditText) activity.findViewById(R.id.createbbs_title)).setText("教研室钥匙招领");
		((EditText) activity.findViewById(R.id.createbbs_content)).setText("请到三楼办公室认领。");
		activity.findViewById(R.id.createbbs_submmit).performClick();
		assertEquals(app.getString(R.string.bbs_commit_success), commitMessage());
	}

	@Test
	public void removingAPictureEmptiesItsSlotAndBackKeepsIt() throws Exception {
		CreateBBSActivity activity = start(CreateBBSActivity.class);
		ImageView slot = (ImageView) activity.findViewById(R.id.createbbs_image1);
		// An empty slot has nothing to remove, so a long click is not handled.
		assertFalse(slot.performLongClick());
		takePhoto(activity, slot);
		Bitmap photo = ((BitmapDrawable) slot.getDrawable()).getBitmap();

		// The first pass leaves the delete screen with back, which must keep the picture; the
		// second pass deletes it.
		for (int id : new int[] { R.id.bbs_back, R.id.deletebbs_delete }) {
			assertTrue(slot.performLongClick());
			// A long click requests DeleteBBSActivity for a result, and the test starts it from
			// that same intent.
			Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
			DeleteBBSActivity delete = start(DeleteBBSActivity.class, request);
			ImageView shown = (ImageView) delete.findViewById(R.id.delete_bbs_img);
			// assertSame requires the delete screen to show the very Bitmap object of the slot,
			// not a copy decoded again.
			assertSame(photo, ((BitmapDrawable) shown.getDrawable()).getBitmap());
			delete.findViewById(id).performClick();
			assertTrue(delete.isFinishing());
			// The delete screen's result code and data are handed back to the creating activity,
			// as the system would on finishing.
			shadowOf(activity).receiveResult(request, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
			if (id == R.id.bbs_back) {
				assertSame(photo, ((BitmapDrawable) slot.getDrawable()).getBitmap());
			}
		}
		// After the delete the slot shows the bbs_add placeholder again and has no long-click
		// action.
		assertEquals(R.drawable.bbs_add, shadowOf(slot.getDrawable()).getCreatedFromResId());
		assertFalse(slot.performLongClick());
	}
}
