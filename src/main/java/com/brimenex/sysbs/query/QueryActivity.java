/*
 * Inflates query_activity with no title bar, makes it the content view, and passes that same root
 * and this activity to QueryView.onCreate.
 */
package com.brimenex.sysbs.query;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brimenex.sysbs.R;

/**
 * Hosts one QueryView for the module given by the "ModuleId" extra.
 */
public class QueryActivity extends Activity {

	QueryView queryView = new QueryView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.query_activity, null);
		setContentView(view);
		queryView.onCreate(view, this);
	}
}
