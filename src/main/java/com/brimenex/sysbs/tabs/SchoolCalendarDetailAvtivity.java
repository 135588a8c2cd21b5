/*
 * Shows one calendar entry, taking the date and text from the "date" and "info" intent extras,
 * with a back button that closes the screen.
 */
package com.brimenex.sysbs.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brimenex.sysbs.R;

public class SchoolCalendarDetailAvtivity extends Activity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.school_calendar_detail);

		findViewById(R.id.top_back).setOnClickListener(this);

		TextView date = (TextView) findViewById(R.id.date);
		// getStringExtra returns null when the extra is absent, and the view then shows no text.
		date.setText(getIntent().getStringExtra("date"));

		TextView info = (TextView) findViewById(R.id.info);
		info.setText(getIntent().getStringExtra("info"));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.top_back:
			finish();
			break;
		default:
			break;
		}
	}

}
