/*
 * Shows a full-screen transaction list. It copies the title and the filter values from the intent
 * extras into the TransListFragment declared in its layout, then loads the data once. The extras
 * match the ones TransFragment puts in.
 */
package com.brimenex.sysbs.trans;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brimenex.sysbs.R;

public class TransListActivity extends FragmentActivity implements
		View.OnClickListener {

	private TransListFragment transListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏

		setContentView(R.layout.trans_list_activity);

		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.top_calendar).setOnClickListener(this);

		// The fragment is declared in the layout, so it exists once setContentView has run.
		transListFragment = (TransListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.trans_list_fragment);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		// Without a "title" extra, the title from the layout stays.
		if (title != null) {
			TextView tv = (TextView) findViewById(R.id.top_title);
			tv.setText(title);
		}

		// The string extras become null when they are missing; only the boolean and int extras
		// have defaults here.
		transListFragment.transFilterBeginTime = intent
				.getStringExtra("transFilterStartTime");

		transListFragment.transFilterEndTime = intent
				.getStringExtra("transFilterEndTime");

		transListFragment.transFilterIsMutilPage = intent.getBooleanExtra(
				"transFilterIsMutilPage", false);
		transListFragment.transFilterState = intent.getIntExtra(
				"transFilterState", Transaction.TRANS_STATE_ALL);
		transListFragment.filterTimeType = intent.getStringExtra("filterTimeType");

		transListFragment.otherMemberID = intent.getStringExtra("otherMemberID");

		// The load runs only after every filter field has been set, so the first request already
		// uses them.
		transListFragment.refreshFromWeb();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.top_back:
			TransListActivity.this.finish();
			break;
		case R.id.top_calendar:
			transListFragment.showCalendarCard();
			break;
		}
	}

}
