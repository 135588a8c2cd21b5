/*
 * Shows one attached picture full size and lets the user remove it or go back. The bitmap arrives
 * through ActivityDataMap under DeleteBBSActivityKey, stored by the caller just before launch.
 * Only the delete button sets a result; back leaves the default cancelled result, so the caller
 * keeps the picture.
 */
package com.brimenex.sysbs.bbs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.sysbs.R;

public class DeleteBBSActivity extends Activity implements View.OnClickListener {

	public static final String DeleteBBSActivityKey = "DeleteBBSActivity";
	/**
	 * DELETE is 1, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), which lets the caller
	 * share request codes with the camera and gallery.
	 */
	public static final int DELETE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deletebbs);
		Bitmap bm = (Bitmap) ActivityDataMap
				.getActivityData(DeleteBBSActivityKey);
		ImageView iv = (ImageView) findViewById(R.id.delete_bbs_img);
		iv.setImageBitmap(bm);
		findViewById(R.id.deletebbs_delete).setOnClickListener(this);
		findViewById(R.id.bbs_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.deletebbs_delete:
			Intent intent = new Intent();
			intent.putExtra("delete", true);
			setResult(DELETE, intent);
			finish();
			break;
		case R.id.bbs_back:
			intent = new Intent();
			intent.putExtra("delete", false);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("delete", false);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
