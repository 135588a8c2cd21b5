/*
 * Lets the user write a forum post with a title, a body and up to three pictures, then sends it in
 * two background steps. Tapping a picture slot records the slot in showImageIndex and offers
 * camera or gallery. onActivityResult decodes the chosen file toward 320 pixels, turns it upright,
 * and stores the bitmap and a file-name stem in that slot's fields. Long-pressing a filled slot
 * opens DeleteBBSActivity, whose result clears the slot. On submit, httpGetIDThread fetches a post
 * ID, MyHandler starts httpCommitContentThread on message 1, and on message 2 it reports the
 * outcome; the threads and handler share wsresult, postId, title, content and the slot fields.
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
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.StringUtil;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateBBSActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {

	private ImageView image1, image2, image3;
	/**
	 * Slot (1 to 3) that was tapped last; onActivityResult uses it to pick which slot gets a
	 * captured or picked image, and any value other than 1 or 2 maps to slot 3's view.
	 */
	private int showImageIndex = 1;
	private EditText et_content, et_title;
	private String title, content, postId;
	private Toast toast;
	private AlertDialog getPicDialog;
	// 临时照片的保存路径
	private String imgPath;
	private Uri uriPhoto;
	/**
	 * Most recently decoded image, which is also copied into the bm field of the current slot.
	 */
	private Bitmap bitmapAttachment;
	/**
	 * Name stems of the slot files, without folder or extension; a non-null name marks its slot as
	 * filled, both for long-press deletion and for upload, and each is set and cleared together
	 * with its bitmap.
	 */
	private String imgeName1, imgeName2, imageName3;
	private Bitmap bm1, bm2, bm3;
	/**
	 * Reply of the latest web-service call, written by the worker threads just before they message
	 * the handler, so the handler reads whichever step ran last.
	 */
	private WebServiceStringResult wsresult;
	/**
	 * Requested width and height for readBitmapAutoSize; decoding only subsamples, so results are
	 * near this size rather than exactly it.
	 */
	final int MAX_BITMAP_SIZE = 320;
	
	private MyHandler handler = new MyHandler(this);
	
	/**
	 * Created in a field initializer on the main thread, so its messages run there and may touch
	 * views; what 1 follows the ID request and what 2 follows the content upload.
	 */
	private class MyHandler extends Handler
	{
		private CreateBBSActivity activity;
		
		MyHandler(CreateBBSActivity activity)
		{
			this.activity = activity;
		}
		
		  @Override
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {   
	            case 1:
	            	// A nonzero transport result means the ID request itself failed, so the
	            	// loading view is removed and nothing more is sent.
	            	if(activity.wsresult.result != 0)
	            	{
	            		LoadingUtility.removeLoading(CreateBBSActivity.this);
	            		utility.showToast(activity, R.string.web_view_failed);
	            		return;
	            	}
					try {
						// parseWebServiceResult returns null unless the reply's state is 1, and
						// the empty check below then stops the submit.
						postId = parseWebServiceResult(wsresult.webServiceResult);
					} catch (JSONException e) {
						e.printStackTrace();
						postId = null;// 不带上次提交的ID
					}
					if(StringUtil.isEmpty(postId))
					{
	            		LoadingUtility.removeLoading(CreateBBSActivity.this);
	            		utility.showToast(activity, R.string.web_view_failed);
	            		return;
					}
					Log.i("----", postId+"=====");
					// postId must be set before this thread starts, because the content request
					// and every picture upload carry it.
					new httpCommitContentThread().start();
	            	break;
	            case 2:
	            	LoadingUtility.removeLoading(CreateBBSActivity.this);
	            	if (activity.isFinishing()) {// 已按返回键离开，不再弹出结果框
	            		break;
	            	}
					 AlertDialog.Builder builder = new AlertDialog.Builder(
							CreateBBSActivity.this);
					 // wsresult holds the last reply the commit thread received, which is the
					 // third picture upload when slot 3 is filled, so that upload's outcome is
					 // judged here rather than in the thread.
					 if (WebServiceStringResultIsOk(wsresult)) {	
	                    builder.setMessage(getString(R.string.bbs_commit_success));
	                    builder.setPositiveButton(getString(R.string.ok),
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                    dialog.dismiss();   
	                                    // Only success closes the activity; on failure it stays
	                                    // open with the input intact so the user can submit again.
	                                    CreateBBSActivity.this.finish();                        
	                                }
	                    });
	                } else {
	                    builder.setMessage(getString(R.string.bbs_commit_failed));
	                    builder.setPositiveButton(getString(R.string.ok),
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                                    dialog.dismiss();	                              
	                            }
	                    });
	                }
					 AlertDialog alert = builder.create();  
	                 alert.show(); 
	            	break;
	            }
	        }   
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_createbbs);
		init();
	}

	private void init() {
		findViewById(R.id.createbbs_back).setOnClickListener(this);
		findViewById(R.id.createbbs_submmit).setOnClickListener(this);
		image1 = (ImageView) findViewById(R.id.createbbs_image1);
		image2 = (ImageView) findViewById(R.id.createbbs_image2);
		image3 = (ImageView) findViewById(R.id.createbbs_image3);
		image1.setOnClickListener(this);
		image2.setOnClickListener(this);
		image3.setOnClickListener(this);
		image1.setOnLongClickListener(this);
		image2.setOnLongClickListener(this);
		image3.setOnLongClickListener(this);
		
		et_content = (EditText) findViewById(R.id.createbbs_content);
		et_title = (EditText) findViewById(R.id.createbbs_title);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.createbbs_back:
			finish();
			break;
		case R.id.createbbs_submmit:
			addBBS();
			break;
		case R.id.createbbs_image1:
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

	/**
	 * Checks the title for 1 to 50 characters and then the content for 1 to 512, showing the first
	 * failing message; only valid input shows the loading view and starts the ID request.
	 */
	private void addBBS() {
		title = et_title.getText().toString();
		content = et_content.getText().toString();
		if (StringUtil.isEmpty(title)) {
			showToast(getString(R.string.title_is_null));
			return;
		} else if (title.length() > 50) {
			showToast(getString(R.string.title_is_long));
			return;
		} else if (StringUtil.isEmpty(content)) {
			showToast(getString(R.string.content_is_null));
			return;
		} else if (content.length() > 512) {
			showToast(getString(R.string.content_is_long));
			return;
		}
		LoadingUtility.addLoading(this);
		new httpGetIDThread().start();

	}
	
	/**
	 * A missing state or PostID key, or text that isn't JSON, throws JSONException, which the
	 * handler treats like a null ID.
	 */
	private String parseWebServiceResult(String webServiceResult) throws JSONException {
		JSONObject js = new JSONObject(webServiceResult);
		if (js.getInt("state") == 1) {
			return js.getString("PostID");
		}
		return null;
	}
	
	/**
	 * PNG is lossless, so the quality of 100 has no effect; bm is non-null whenever its name is,
	 * because onActivityResult sets both together.
	 */
	private WebServiceStringResult sendPic(SysbsWebService ws, String name, Bitmap bm) throws JSONException {
    	ByteArrayOutputStream o = new ByteArrayOutputStream();  
    	bm.compress(Bitmap.CompressFormat.PNG, 100, o); 
    	JSONObject jsonObject = new JSONObject();
		jsonObject.put("ID", postId);
		jsonObject.put("filename", name);
		jsonObject.put("prefix", ".png");
		jsonObject.put("Opr", "add");
		return ws.bbsAddPic(jsonObject.toString(), o.toByteArray());
	}
	
	/**
	 * Success needs both a transport result of 0 and a JSON state of 1; optInt gives 0 when state
	 * is missing, and unparsable text also ends in false.
	 */
	private boolean WebServiceStringResultIsOk(WebServiceStringResult result)
	{	
		if(result.result == 0)
		{
			JSONObject js;
			try {
				js = new JSONObject(result.webServiceResult);
				if(js.optInt("state") != 1)
				{
					return false;
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return false;
	}
	
	private void selectImageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Item 0 is the camera and item 1 the gallery, matching the cases of the switch below.
		String items[] = { "拍照", "从相册中选择" };
		getPicDialog = builder
				.setTitle("请选择获取方式:")
				.setSingleChoiceItems(items, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0: // 拍照
									Intent in_camera = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes the full-size photo to a new file under
									// sysbs_bbs on external storage, named with the current time
									// in milliseconds, and imgPath keeps that path for
									// onActivityResult to read.
									File dir = new File(Environment
											.getExternalStorageDirectory()
											+ "/sysbs_bbs");
									if (!dir.exists()) {
										dir.mkdir();
									}
									imgPath = Environment
											.getExternalStorageDirectory()
											+ "/sysbs_bbs/sysbs_bbs_pic"
											+ String.valueOf(System
													.currentTimeMillis())
											+ ".jpg";
									uriPhoto = Uri
											.fromFile(new File(imgPath));
									in_camera
											.putExtra(
													MediaStore.EXTRA_OUTPUT,
													uriPhoto);
									try {
										in_camera
												.putExtra("return-data", true);
										// Request code 1 is also used by slot 1's long-press
										// preview; onActivityResult tells them apart by result
										// code.
										startActivityForResult(in_camera, 1);
									} catch (Exception e) {
										e.printStackTrace();
									}
									break;
								case 1: {
									Intent intent = new Intent(
											Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									// Request code 2 is also used by slot 2's long-press preview.
									startActivityForResult(intent, 2);
									break;
								}
								default:
									break;
								}
							}
						}).show();
	}
	
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private void showToast(CharSequence message) {
		if (this.toast == null) {
			this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		} else {
			this.toast.setText(message);
		}
		this.toast.show();
	}
	
	/**
	 * Decodes the file subsampled toward the given size, then rotates it by its EXIF orientation
	 * of 90, 180 or 270 degrees; any error while opening or decoding returns null, while an
	 * unreadable EXIF block just leaves the image unrotated.
	 */
	public static Bitmap readBitmapAutoSize(String filePath, int outWidth,
			int outHeight) {
		FileInputStream fs = null;
		BufferedInputStream bs = null;
		Bitmap bitmap = null;
		try {
			fs = new FileInputStream(filePath);
			bs = new BufferedInputStream(fs);
			BitmapFactory.Options options = setBitmapOption(filePath, outWidth,
					outHeight);
			bitmap = BitmapFactory.decodeStream(bs, null, options);
			// 这里是整个方法的关键，inSampleSize越大，图片越小
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(filePath);
			} catch (IOException e) {
				e.printStackTrace();
				exif = null;
			}
			int degree = 0;

			if (exif != null) {
				// 读取图片中相机方向信息
				int ori = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
				switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				default:
					degree = 0;
					break;
				}
			}

			if (degree != 0) {
				// 旋转图片
				Matrix m = new Matrix();
				m.postRotate(degree);
				// For 90 and 270 degrees the new bitmap has width and height swapped.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), m, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				bs.close();
				fs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * @param file
	 * @param outWidth
	 * @param outHeight
	 * @return decode options with inSampleSize set for the requested size
	 */
	private static BitmapFactory.Options setBitmapOption(String file,
			int outWidth, int outHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// This first pass reads only the image's width and height and allocates no pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);
		int bmpWidth = opt.outWidth;
		int bmpHeight = opt.outHeight;
		if (bmpWidth == 0 || bmpHeight == 0 || outWidth == 0 || outHeight == 0) {
			// do nothing!
		} else {
			// Averages the width and height ratios with integer division: a 2560x1920 file with
			// 320x320 requested gives (8 + 6) / 2 = 7, while a 200x150 file gives (0 + 0) / 2 = 0.
			opt.inSampleSize = (bmpWidth / outWidth + bmpHeight / outHeight) / 2;
		}
		// Zero remains when the bounds could not be read or the file is smaller than the target; 1
		// decodes at full size.
		if (opt.inSampleSize == 0) {
			opt.inSampleSize = 1;
		}
		// Cleared so the returned options decode real pixels instead of bounds only.
		opt.inJustDecodeBounds = false;
		return opt;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A single-choice dialog stays open after an item is chosen, so it is closed here once the
		// camera or gallery returns.
		if (getPicDialog.isShowing()) {
			getPicDialog.dismiss();
		}
		ImageView imageView;
		if (showImageIndex == 1) {
			imageView = (ImageView) findViewById(R.id.createbbs_image1);
		} else if (showImageIndex == 2) {
			imageView = (ImageView) findViewById(R.id.createbbs_image2);
		} else {
			imageView = (ImageView) findViewById(R.id.createbbs_image3);
		}
		switch (requestCode) {
		// Result code RESULT_OK (-1) means a photo was taken; DeleteBBSActivity.DELETE (1) comes
		// from slot 1's preview and clears slot 1.
		case 1: // 拍照
			switch (resultCode) {
			case RESULT_OK:
				bitmapAttachment = CreateBBSActivity.readBitmapAutoSize(imgPath,
						MAX_BITMAP_SIZE, MAX_BITMAP_SIZE);
				if (bitmapAttachment == null) {// 读不出的图片不占位
					break;
				}
				imageView.setImageBitmap(bitmapAttachment);
				// For a path ending in /sysbs_bbs/pic.jpg, beginIndex points just past the last
				// slash and endIndex at the last dot, so the stem is pic.
				int beginIndex = imgPath.lastIndexOf("/") + 1;
				int endIndex = imgPath.lastIndexOf(".");
				if (showImageIndex == 1) {
					imgeName1 = imgPath.substring(beginIndex, endIndex);
					bm1 = bitmapAttachment;
				} else if(showImageIndex == 2){
					imgeName2 = imgPath.substring(beginIndex, endIndex);
					bm2 = bitmapAttachment;
				} else if(showImageIndex == 3)
				{
					imageName3 = imgPath.substring(beginIndex, endIndex);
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
		case 2: // 相册选择
			switch (resultCode) {
			case RESULT_OK:
				// The gallery returns a content URI, and the file path is read from its first row
				// before the same decoding and stem extraction as for the camera.
				Uri imgUri = data.getData();
				Cursor cursor = this.getContentResolver().query(imgUri, null, null, null, null);
				cursor.moveToFirst();
				// The file path is read from the media row's DATA column.
				imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				cursor.close();
				bitmapAttachment = readBitmapAutoSize(imgPath, MAX_BITMAP_SIZE,
						MAX_BITMAP_SIZE);
				if (bitmapAttachment == null) {
					break;
				}
				int position1 = imgPath.lastIndexOf("/") + 1;
                int position2 = imgPath.lastIndexOf(".");
                if (showImageIndex == 1) {
                	imgeName1 = imgPath.substring(position1, position2);
                	bm1 = bitmapAttachment;
				} else if (showImageIndex == 2) {
					imgeName2 = imgPath.substring(position1, position2);
					bm2 = bitmapAttachment;
				} else if(showImageIndex == 3){
					imageName3 = imgPath.substring(position1, position2);
					bm3 = bitmapAttachment;
				}
				imageView.setImageBitmap(bitmapAttachment);
				break;
			// This delete result comes from slot 2's preview, which shares request code 2 with the
			// gallery.
			case DeleteBBSActivity.DELETE:
				bm2 = null;
				imgeName2 = null;
				image2.setImageResource(R.drawable.bbs_add);
				break;

			default:
				break;
			}
			break;
		// Request code 3 is used only by slot 3's preview, so only its delete result is handled.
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
	public boolean onLongClick(View view) {
		boolean result = false;
		Intent intent;
		switch (view.getId()) {
		case R.id.createbbs_image1:
			if(!StringUtil.isEmpty(imgeName1))
			{
				intent = new Intent(this, DeleteBBSActivity.class);
				ActivityDataMap
						.addActivityData(DeleteBBSActivity.DeleteBBSActivityKey,
						bm1);
				startActivityForResult(intent, 1);
				result = true;
			}
			break;
		case R.id.createbbs_image2:
			if(!StringUtil.isEmpty(imgeName2))
			{
				intent = new Intent(getApplicationContext(), DeleteBBSActivity.class);
				ActivityDataMap
						.addActivityData(DeleteBBSActivity.DeleteBBSActivityKey,
						bm2);
				startActivityForResult(intent, 2);
				result = true;
			}
			break;
		case R.id.createbbs_image3:
			if(!StringUtil.isEmpty(imageName3))
			{
				intent = new Intent(getApplicationContext(), DeleteBBSActivity.class);
				ActivityDataMap
						.addActivityData(DeleteBBSActivity.DeleteBBSActivityKey,
						bm3);
				startActivityForResult(intent, 3);
				result = true; 
			}
			break;
			
		default:
			result = false;
			break;
		}
		return result;
	}
	
	// 创建帖子第一步：获取帖子ID
	private class httpGetIDThread extends Thread {

		@Override
		public void run() {
			super.run();
			SysbsWebService ws = new SysbsWebService();
			wsresult = ws.getBbsID();
			// The reply is stored in the shared field before the message is sent, so the handler
			// sees this call's result.
			handler.sendEmptyMessage(1);
		}
	}
	
	// 创建帖子第二步：上传帖子内容和图片
	private class httpCommitContentThread extends Thread {
		@Override
		public void run() {
			super.run();
			SysbsWebService ws = new SysbsWebService();
			JSONObject js;
			// The text is sent first, then slots 1, 2 and 3 in that order; a failed reply from the
			// text or from slot 1 or 2 sends message 2 at once and skips the remaining uploads.
			try {
				js = new JSONObject();
				js.put("PostID", postId);
				js.put("Opr", "add");
				js.put("title", title);
				js.put("content", content);
				js.put("PublisherID",
						SysbsSetting.getUserId(getApplicationContext()));
				js.put("id", "");
				wsresult = ws.newBbs(js.toString());
				if(!WebServiceStringResultIsOk(wsresult))
				{
					handler.sendEmptyMessage(2);
					return;
				}
				
				if(imgeName1 != null)
				{
					wsresult = sendPic(ws, imgeName1,bm1);
					if(!WebServiceStringResultIsOk(wsresult))
					{
						handler.sendEmptyMessage(2);
						return;
					}
				}
				if(imgeName2 != null)
				{
					wsresult = sendPic(ws, imgeName2,bm2);
					if(!WebServiceStringResultIsOk(wsresult))
					{
						handler.sendEmptyMessage(2);
						return;
					}
				}	
				if(imageName3 != null){
					wsresult = sendPic(ws, imageName3,bm3);
				}
				
				handler.sendEmptyMessage(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
