/*
 * Hosts a query screen in a fragment. The setters only store the module id and the back-button
 * flag on its QueryView, and onCreateView inflates the layout and passes it, with the host
 * activity, to QueryView.onCreate.
 */
package com.brimenex.sysbs.query;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimenex.sysbs.R;

public class QueryFragment extends Fragment {

	QueryView queryView = new QueryView();
	public void SetModuleID(String moduleID){
		queryView.moduleID = moduleID;
	}
	public void SetBackBtnVisible(boolean visible){
		queryView.backBtnVisible = visible;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.query_activity, null);
		queryView.onCreate(view, getActivity());
		return view;
	}
}
