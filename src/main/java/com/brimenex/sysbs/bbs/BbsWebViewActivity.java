/*
 * Shows a web page whose URL and title come from the "url" and "name" intent extras. Back steps
 * through the page history, refresh reloads, and load errors swap the page for a failure view.
 * When the title equals the bbs string, a reply popup can attach up to three images, taken with
 * the camera or picked from the gallery, then scaled and turned upright. Sending runs two worker
 * threads in sequence: one fetches a reply ID, the other posts the text and the pictures. The
 * threads hand results back through shared fields and handler messages 1 and 2.
 */
package com.brimenex.sysbs.bbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.StringUtil;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUI;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BbsWebViewActivity extends Activity implements View.OnClickListener, View.OnLongClickListener
{
	private WebView webview;
	/**
	 * Start URL from the "url" extra; goBack compares the current page against it to decide
	 * between closing the screen and stepping back.
	 */
	private String urlRoot;
	/**
	 * Post being replied to, from the "postid" extra; sent as PostID with the reply content.
	 */
	private String postId;
	/**
	 * Reply text captured on the main thread when send is pressed and read later by the commit
	 * thread.
	 */
	private String dialog_content;
	private String title;
	private Uri uriPhoto;
	/**
	 * Path of the last captured or picked image; the camera case fixes it before launch so
	 * onActivityResult can read the file written there.
	 */
	private String imgPath;
	AlertDialog dialogReplay;
	RelativeLayout popReplayView;
	/**
	 * Latest web-service result, written by a worker thread before each message and read by the
	 * handler; message 2 inspects whatever the last request stored.
	 */
	private WebServiceStringResult wsresult;
	/**
	 * Reply ID from the first step; set in the handler before the commit thread starts, and used
	 * for the reply and for every picture upload.
	 */
	private String replyId;
	/**
	 * Per-slot attachment names (file name without directory or extension); a non-null name marks
	 * the slot as filled, and the paired bitmap in bm1..bm3 is what gets uploaded.
	 */
	private String imgeName1,imgeName2,imageName3;
	private Bitmap bitmapAttachment;
	private Bitmap bm1,bm2,bm3;
	private ImageView image1,image2,image3,failedImageView,bbs_reply;
	private TextView failedTextView;
	private AlertDialog getPicDialog;
	/**
	 * Stays set while the camera or gallery runs, so onActivityResult knows which slot to fill;
	 * any value other than 1 or 2 falls through to slot 3.
	 */
	private int showImageIndex = 1;// 点击的图片的索引
	
	private LoadingUI loadingReplayUI;//回复提交时的加载提示
	private EditText et_content;
	private Toast toast;
	private RelativeLayout rootRelativeLayout;
	
	/**
	 * Entries offered to PhonesSelectClickListener; the dialog's item index picks the entry to
	 * dial.
	 */
	private ArrayList<PhoneMember> phoneMemberArray = new ArrayList<BbsWebViewActivity.PhoneMember>();

	/**
	 * Target edge in pixels passed to readBitmapAutoSize as both width and height of attachments.
	 */
	final int MAX_BITMAP_SIZE = 320;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bbs_web_view);
		rootRelativeLayout=(RelativeLayout) findViewById(R.id.root_rlayout);
		failedImageView = (ImageView) findViewById(R.id.webview_failed_image);
		failedTextView = (TextView) findViewById(R.id.webview_failed_title);
		failedImageView.setVisibility(View.GONE);
		failedTextView.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.webview_title);
		title = getIntent().getStringExtra("name");
		tv.setText(title);
		// Must run after title is read, since initReplyBBS compares the title against the bbs
		// string.
		initReplyBBS();
		findViewById(R.id.webview_top_back).setOnClickListener(this);
		findViewById(R.id.webview_refresh).setOnClickListener(this);
		
		webview = (WebView) findViewById(R.id.webview);
		urlRoot = getIntent().getStringExtra("url");
		// The client is installed before loadUrl so the first page's start, finish and error
		// callbacks also drive the overlay and the failure view.
		webview.setWebViewClient(new MyWebViewClient());
		webview.loadUrl(urlRoot);
		WebSettings settings = webview.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
	}

	// 初始化回复bbs资源
	private void initReplyBBS() {
		// Reply UI exists only when the screen title equals the bbs string; the loading view is
		// built once here, centred, and is added to or removed from the reply popup on each send.
		postId = getIntent().getStringExtra("postid");
		if (title.equals(getString(R.string.bbs))) {
			bbs_reply = (ImageView) findViewById(R.id.webview_bbs_reply);
			bbs_reply.setVisibility(View.VISIBLE);
			bbs_reply.setOnClickListener(this);
			
			loadingReplayUI = new LoadingUI(this,getResources().getString(R.string.loading_string));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingReplayUI.setLayoutParams(params);
		} else {
			bbs_reply = (ImageView) findViewById(R.id.webview_bbs_reply);
			bbs_reply.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by the on-screen back button and the hardware back key.
	 */
	private void goBack() {
		String url = webview.getUrl();
		Log.i("-----", url + "====" + urlRoot);
		// The comparison ignores case. Back closes the screen on the start page, or when there is
		// no history to step back through (e.g. the start URL redirected), and otherwise steps
		// back through the WebView history.
		if (urlRoot.equalsIgnoreCase(url) || !webview.canGoBack()) {
			this.finish();
		} else {
			webview.goBack();
		}
	}

	@Override
	public void onClick(View v) {
		// One handler for every clickable view on the screen and in the reply popup, dispatched by
		// view id.
		switch (v.getId()) {
		case R.id.popup_replay:
			dialog_content = et_content.getText().toString();
			if (StringUtil.isEmpty(dialog_content)) {
				showToast(getString(R.string.content_is_null));
			} else if (dialog_content.length() > 500) {
				showToast(getString(R.string.content_is_long));
			} else {
				// The send button stays disabled until message 2, or message 1 on a failed first
				// step, re-enables it, so one reply cannot be submitted twice at once.
				popReplayView.findViewById(R.id.popup_replay).setEnabled(false);
				popReplayView.addView(loadingReplayUI);
				// Starts the two-step submission; the ID thread posts message 1, whose handler
				// starts the commit thread.
				new httpGetIDThread().start();
			}
			break;
		case R.id.webview_top_back:
			goBack();
			break;
		case R.id.webview_refresh:
			// Refresh also undoes the failure view shown by onReceivedError before reloading.
			webview.setVisibility(View.VISIBLE);
			failedImageView.setVisibility(View.GONE);
			failedTextView.setVisibility(View.GONE);
			webview.reload();
			break;
		case R.id.webview_bbs_reply:
			// A fresh dialog and popup are built for each reply, so image1..image3, et_content and
			// popReplayView always refer to the latest popup.
			dialogReplay = new AlertDialog.Builder(this).create();
			imgeName1 = imgeName2 = imageName3 = null;// 新的回复不带上次回复的图片
			bm1 = bm2 = bm3 = null;
			Window window = dialogReplay.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.anim);
			// Inflating against the root with attach false gives the popup layout params without
			// adding it to the screen.
			popReplayView = (RelativeLayout) getLayoutInflater().inflate(R.layout.popup_replybbs,rootRelativeLayout ,false);
			image1 = (ImageView) popReplayView.findViewById(R.id.createbbs_image1);
			image2 = (ImageView) popReplayView.findViewById(R.id.createbbs_image2);
			image3 = (ImageView) popReplayView.findViewById(R.id.createbbs_image3);
			image1.setOnClickListener(this);
			image2.setOnClickListener(this);
			image3.setOnClickListener(this);
			image1.setOnLongClickListener(this);
			image2.setOnLongClickListener(this);
			image3.setOnLongClickListener(this);
			et_content = (EditText) popReplayView.findViewById(R.id.createbbs_content);
			popReplayView.findViewById(R.id.popup_replay).setOnClickListener(this);
			dialogReplay.setView(popReplayView);
			dialogReplay.show();
			break;
		case R.id.createbbs_image1:
			// Slot clicks record which slot the chosen image goes to before the source dialog
			// opens.
			showImageIndex = 1;
			selectImageDialog();
			break;
		case R.id.createbbs_image2:
			showImageIndex = 2;
			selectImageDialog();
			break;
		case R.id.createbbs_image3:
			showImageIndex = 3;
			selectImageDialog();
			break;
		default:
			break;
		}
	}

	private void showToast(CharSequence out) {
		// Reuses one Toast, so rapid validation messages replace its text instead of queueing new
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, out, Toast.LENGTH_SHORT);
		} else {
			toast.setText(out);
		}
		toast.show();
	}

	// 解析获取到的回复ID
	private String parseWebServiceResult(String webServiceResult)throws JSONException 
	{
		// Returns PostID only when state is 1; other states give null, and a missing state or
		// PostID throws JSONException, which the handler treats as no ID. E.g.
		// {"state":1,"PostID":"42"} gives "42", and {"state":0} gives null.
		JSONObject js = new JSONObject(webServiceResult);
		int flag = js.getInt("state");
		if (flag == 1) {
			return js.getString("PostID");
		}
		return null;
	}

	private boolean WebServiceStringResultIsOk(WebServiceStringResult result) {
		// True only when the transport result is 0 and the body's state is 1; optInt yields 0 for
		// a missing state, so an absent field counts as failure, and unparsable JSON also returns
		// false.
		if (result.result == 0) {
			try {
				JSONObject jsResult = new JSONObject(result.webServiceResult);
				int success = jsResult.optInt("state");
				if (success == 1) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Created on the main thread with the activity, so messages posted by the worker threads are
	 * handled on the UI thread, where popup views can be touched.
	 */
	private MyHandler handler = new MyHandler(this);

	private class MyHandler extends Handler {
		private BbsWebViewActivity activity;

		MyHandler(BbsWebViewActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 1 follows the ID request: on transport failure or no ID it re-enables send
			// and shows a failure toast, otherwise it starts the commit thread. Message 2 ends the
			// submission whatever its outcome.
			switch (msg.what) {
			case 1:
				if (activity.wsresult.result != 0) {
					LoadingUtility.removeLoading(popReplayView);//保证能关闭Loading
					popReplayView.findViewById(R.id.popup_replay).setEnabled(true);
					utility.showToast(activity, R.string.web_view_failed);
				} else {
					try {
						replyId = parseWebServiceResult(wsresult.webServiceResult);
					} catch (JSONException e) {
						e.printStackTrace();
						replyId = null;// 不带上次回复的ID
					}
					if (StringUtil.isEmpty(replyId)) {
						LoadingUtility.removeLoading(popReplayView);//保证能关闭Loading
						popReplayView.findViewById(R.id.popup_replay).setEnabled(true);
						utility.showToast(activity, R.string.web_view_failed);
					} else {
						new httpCommitContentThread().start();
					}
				}
				break;
			case 2:
				popReplayView.findViewById(R.id.popup_replay).setEnabled(true);
				popReplayView.removeView(loadingReplayUI);
				if (activity.isFinishing()) {// 已按返回键离开，不再弹出结果框
					break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(BbsWebViewActivity.this);
				// Checks wsresult as left by the commit thread's last request, which may be a
				// picture upload rather than the reply itself.
				if (WebServiceStringResultIsOk(wsresult)) {
					// On success the reply dialog closes and the page reloads to show the new
					// reply; on failure the dialog stays open so the text can be sent again.
					dialogReplay.dismiss();
					builder.setMessage(getString(R.string.bbs_commit_success));
					webview.reload();
				} else {
					builder.setMessage(getString(R.string.bbs_commit_failed));
				}
				builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			default:
				break;
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// 发送到服务器
	// ----------------------------------------------------------------------------------------------

	private WebServiceStringResult sendPic(SysbsWebService ws,String imgFileName, Bitmap btp) throws JSONException 
	{
		// Encodes the bitmap as PNG (the quality argument has no effect for PNG) and sends it with
		// JSON metadata tying it to replyId, which the ID step must already have set.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		btp.compress(Bitmap.CompressFormat.PNG, 100, baos);// 转为png图片
		JSONObject json_postPic = new JSONObject();
		json_postPic.put("ID", replyId);
		json_postPic.put("filename", imgFileName);
		json_postPic.put("prefix", ".png");
		json_postPic.put("Opr", "reply");
		return ws.bbsAddPic(json_postPic.toString(), baos.toByteArray());
	}

	// 获取回复ID
	private class httpGetIDThread extends Thread 
	{
		public void run() 
		{
			super.run();
			SysbsWebService ws = new SysbsWebService();
			// The network call runs off the main thread; its result reaches the handler through
			// the wsresult field and message 1.
			wsresult = ws.getBbsID();
			handler.sendEmptyMessage(1);
		}
	}

	private class httpCommitContentThread extends Thread 
	{
		public void run() 
		{
			super.run();
			SysbsWebService ws = new SysbsWebService();
			try 
			{
				JSONObject json_content = new JSONObject();
				json_content.put("PostID", postId);
				json_content.put("Opr", "reply");
				json_content.put("title", "");
				json_content.put("content", dialog_content);
				json_content.put("PublisherID",SysbsSetting.getUserId(getApplicationContext()));
				json_content.put("id", replyId);
				// The reply is posted with the same replyId that sendPic later attaches to each
				// picture.
				wsresult = ws.newBbs(json_content.toString());
				// Pictures upload only after the reply succeeds, in slot order; a failed upload in
				// slot 1 or 2 stops the rest and sends message 2 at once.
				if (!WebServiceStringResultIsOk(wsresult)) 
				{
					handler.sendEmptyMessage(2);
				} 
				else 
				{
					if (imgeName1 != null) 
					{
						wsresult =sendPic(ws, imgeName1, bm1);
						if (!WebServiceStringResultIsOk(wsresult)) 
						{
							handler.sendEmptyMessage(2);
							return;
						}
					}
					if (imgeName2 != null) 
					{

						wsresult =sendPic(ws, imgeName2, bm2);
						if (!WebServiceStringResultIsOk(wsresult)) 
						{
							handler.sendEmptyMessage(2);
							return;
						}
					}
					
					if (imageName3 != null) 
					{
						// Slot 3's result stays in wsresult without a check here, so message 2
						// judges success by it.
						wsresult =sendPic(ws, imageName3, bm3);
					}
					handler.sendEmptyMessage(2);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	private class MyWebViewClient extends WebViewClient 
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// Refresh stays disabled until onPageFinished re-enables it, while the shared loading
			// overlay covers the root layout.
			findViewById(R.id.webview_refresh).setEnabled(false);//加载过程中禁用刷新按钮
			LoadingUtility.addLoading(BbsWebViewActivity.this,rootRelativeLayout);
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			findViewById(R.id.webview_refresh).setEnabled(true);
			LoadingUtility.removeLoading(rootRelativeLayout);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			LoadingUtility.removeLoading(rootRelativeLayout);
			// Hides the page and shows the failure image and text; the refresh button restores the
			// page view and reloads.
			webview.setVisibility(View.GONE);
			failedImageView.setVisibility(View.VISIBLE);
			failedTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back always goes through goBack and is consumed; other keys get the default handling.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			goBack();
			handled = true;
		} 
		else 
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void selectImageDialog() {
		final String[] getPicItems = { "拍照", "从相册中选择" };
		// Item 0 launches the camera with request code 1, item 1 the gallery picker with request
		// code 2; onActivityResult picks its branch by these codes.
		getPicDialog = new AlertDialog.Builder(BbsWebViewActivity.this).setTitle("请选择获取方式:").setSingleChoiceItems(getPicItems, 0,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) 
				{
					switch (which)
					{
						case 0: // 对话框第一项被选中
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes into a timestamped file under sysbs_bbs on
							// external storage, so each capture gets its own path in imgPath.
							File dir = new File(Environment.getExternalStorageDirectory()+ "/sysbs_bbs");
							if (!dir.exists()) 
							{
								dir.mkdir();
							}
							imgPath = Environment.getExternalStorageDirectory() + "/sysbs_bbs/sysbs_bbs_pic" + String.valueOf(System.currentTimeMillis()) + ".jpg";
							uriPhoto = Uri.fromFile(new File(imgPath));
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,uriPhoto);
							try 
							{
								cameraIntent.putExtra("return-data", true);
								startActivityForResult(cameraIntent, 1);
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
							break;
						case 1: // 对话框第二项被选中
							Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, 2);
							break;
					}
				}
			}).show();
	}

	/**
	 * Decodes the file subsampled toward outWidth x outHeight, then turns it upright from the EXIF
	 * orientation tag; returns null if opening or decoding throws. Orientations other than 90, 180
	 * and 270 leave the bitmap as decoded.
	 */
	public static Bitmap readBitmapAutoSize(String filePath, int outWidth,int outHeight)
	{
		FileInputStream fs = null;
		BufferedInputStream bs = null;
		try 
		{
			fs = new FileInputStream(filePath);
			bs = new BufferedInputStream(fs);
			BitmapFactory.Options options = setBitmapOption(filePath, outWidth, outHeight);
			Bitmap bitmap = BitmapFactory.decodeStream(bs, null, options);

			// 读取图片属性，
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (exif != null) {
				int rotationAmount = 0;
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);// 读取图片中相机方向信息
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationAmount = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationAmount = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationAmount = 270;
					break;
				default:
					break;
				}

				if (rotationAmount != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAmount);// 旋转
					// createBitmap with the rotation matrix builds a new bitmap; at 90 or 270
					// degrees width and height swap, e.g. 320x240 becomes 240x320.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bs.close();
				fs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static BitmapFactory.Options setBitmapOption(String file,int width, int height) 
	{
		// A first pass decodes only the bounds to read the image size, then inSampleSize becomes
		// the integer mean of the two scale ratios. E.g. a 1280x960 photo with a 320x320 target
		// gives (4 + 3) / 2 = 3, while a 200x100 image gives 0, raised to 1 so it decodes at full
		// size. Unreadable bounds (0x0) also end at 1.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);
		final int outWidth = opt.outWidth;
		final int outHeight = opt.outHeight;
		if (outWidth != 0 && outHeight != 0 && width != 0 && height != 0) {
			opt.inSampleSize = (outWidth / width + outHeight / height) / 2;
		}
		if (opt.inSampleSize == 0) 
		{
			opt.inSampleSize = 1;
		}
		// Switched back so the returned options decode pixels, not just bounds.
		opt.inJustDecodeBounds = false;
		return opt;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The single-choice source dialog does not close on selection, so it is dismissed once the
		// camera or gallery returns.
		if (getPicDialog.isShowing()) {
			getPicDialog.dismiss();
		}

		ImageView imageView = null;

		if (showImageIndex == 1) {
			imageView = image1;
		} else if (showImageIndex == 2) {
			imageView = image2;
		} else {
			imageView = image3;
		}

		// Request codes 1 and 2 are shared: the camera and gallery use them, and so does the
		// delete screen for slots 1 and 2 (see onLongClick); resultCode tells them apart. Code 3
		// comes only from the delete screen for slot 3.
		switch (requestCode) {
		case 1:// 相机
			switch (resultCode) {
			case RESULT_OK: // 拍照成功
				bitmapAttachment = readBitmapAutoSize(imgPath, MAX_BITMAP_SIZE,MAX_BITMAP_SIZE);
				if (bitmapAttachment == null) {// 读不出的图片不占位
					break;
				}
				imageView.setImageBitmap(bitmapAttachment);
				// The name is the part between the last slash and the last dot, e.g.
				// /sysbs_bbs/sysbs_bbs_pic123.jpg gives sysbs_bbs_pic123.
				int pos1 = imgPath.lastIndexOf("/") + 1;
				int pos2 = imgPath.lastIndexOf(".");
				// 设定文件名
				if (showImageIndex == 1) 
				{
					imgeName1 = imgPath.substring(pos1, pos2);
					bm1 = bitmapAttachment;
				} 
				else if (showImageIndex == 2) 
				{
					imgeName2 = imgPath.substring(pos1, pos2);
					bm2 = bitmapAttachment;
				} 
				else if (showImageIndex == 3) 
				{
					imageName3 = imgPath.substring(pos1, pos2);
					bm3 = bitmapAttachment;
				}
				break;
			case DeleteBBSActivity.DELETE:
				bm1 = null;
				imgeName1 = null;
				image1.setImageResource(R.drawable.bbs_add);
				break;
			default:
				break;
			}
			break;
		case 2:// 相册
			switch (resultCode) {
			case RESULT_OK: // 选取图片成功
				Uri uri = data.getData();
				Cursor c = this.getContentResolver().query(uri, null, null, null, null);
				c.moveToFirst();
				// The file path is taken from the DATA column of the first row of the media query.
				imgPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				c.close();
				bitmapAttachment = readBitmapAutoSize(imgPath,MAX_BITMAP_SIZE, MAX_BITMAP_SIZE);
				if (bitmapAttachment == null) {
					break;
				}
				int pos3 = imgPath.lastIndexOf("/") + 1;
				int pos4 = imgPath.lastIndexOf(".");
				// 设定文件名
				if (showImageIndex == 1) 
				{
					imgeName1 = imgPath.substring(pos3, pos4);
					bm1 = bitmapAttachment;
				} 
				else if (showImageIndex == 2) 
				{
					imgeName2 = imgPath.substring(pos3, pos4);
					bm2 = bitmapAttachment;
				} 
				else if (showImageIndex == 3) 
				{
					imageName3 = imgPath.substring(pos3, pos4);
					bm3 = bitmapAttachment;
				}
				imageView.setImageBitmap(bitmapAttachment);
				break;
			case DeleteBBSActivity.DELETE:
				bm2 = null;
				imgeName2 = null;
				image2.setImageResource(R.drawable.bbs_add);
				break;
			default:
				break;
			}
			break;
		case 3:
			if (DeleteBBSActivity.DELETE == resultCode) {
				bm3 = null;
				imageName3 = null;
				image3.setImageResource(R.drawable.bbs_add);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.createbbs_image1:
			if (!StringUtil.isEmpty(imgeName1)) {
				intent = new Intent(BbsWebViewActivity.this,DeleteBBSActivity.class);
				ActivityDataMap.addActivityData("DeleteBBSActivity", bm1);
				startActivityForResult(intent, 1);
				return true;
			}
			break;
		case R.id.createbbs_image2:
			if (!StringUtil.isEmpty(imgeName2)) {
				intent = new Intent(getApplicationContext(),DeleteBBSActivity.class);
				ActivityDataMap.addActivityData("DeleteBBSActivity", bm2);
				startActivityForResult(intent, 2);
				return true;
			}
			break;
		case R.id.createbbs_image3:
			if (!StringUtil.isEmpty(imageName3)) {
				intent = new Intent(getApplicationContext(),DeleteBBSActivity.class);
				ActivityDataMap.addActivityData("DeleteBBSActivity", bm3);
				startActivityForResult(intent, 3);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Holder for one callable entry in phoneMemberArray.
	 */
	private class PhoneMember
	{
		String name;
		String number;
	}
	
	private class PhonesSelectClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the chooser, then starts a direct CALL intent with a tel: URI built from the
			// number of the chosen entry.
			dialog.dismiss();//打电话
			Intent phoneIntent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + phoneMemberArray.get(which).number));
			startActivity(phoneIntent);
		}
	}
}
