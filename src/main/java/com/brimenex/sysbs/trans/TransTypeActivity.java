/*
 * Shows a list of transaction types fetched from the web service and hands the tapped one back to
 * the screen that opened it. onCreate reads that caller and the current type from ActivityDataMap,
 * shows a loading overlay and starts RefershThread. The thread stores the service reply in
 * refreshWSResult and posts an empty message to RefershHandler, which runs onRefreshResult on the
 * main thread because the handler was built there. onRefreshResult parses the reply into
 * allTransType, and refreshTypeListView turns it into rows, marking the current type. A tap passes
 * the chosen type to the caller and closes the screen.
 */
package com.brimenex.sysbs.trans;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsWebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransTypeActivity extends Activity implements View.OnClickListener {

	public static String TRANS_TYPE_CALLBACK = "TRANS_TYPE_CALLBACK";
	public static String TRANS_TYPE_KEY = "TRANS_TYPE_KEY";
	
	private TransNewActivity transNewActivity;
	/**
	 * Created along with the activity on the main thread, so its messages are handled there, where
	 * the list and the loading overlay may be touched.
	 */
	private RefershHandler refreshResultHandler = new RefershHandler(this); 
	private WebServiceStringResult refreshWSResult;
	private RefershThread refershThread;
	private TransType transType;
	private TransType[] allTransType;
	private ListView typeListView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.trans_type_activity);
	    
	    // Both entries stay until the screen closes (see finish), so a recreated screen reads them again.
	    transNewActivity = (TransNewActivity)ActivityDataMap.getActivityData(TRANS_TYPE_CALLBACK);
	    
	    transType = (TransType)ActivityDataMap.getActivityData(TRANS_TYPE_KEY);
	    
	    
	    typeListView = (ListView) findViewById(R.id.type_list_view);
	    typeListView.setOnItemClickListener(new OnItemClickListener()  {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// SimpleAdapter reports a row's id as its position, and rows are built in
				// allTransType order, so the id indexes the same type the row shows.
				transNewActivity.onTransTypeChanged(allTransType[(int)id]);
				finish();
			}
	    });

	    findViewById(R.id.top_back).setOnClickListener(this);
	    
	    RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		LoadingUtility.addLoading(this, rootLayout);
		
	    refershThread = new RefershThread();
	    refershThread.start();
	}

	@Override
	public void finish() {
		super.finish();
		// The entries go when the screen closes; a screen only recreated (e.g. on rotation) still finds them.
		ActivityDataMap.removeActivityData(TRANS_TYPE_CALLBACK);
		ActivityDataMap.removeActivityData(TRANS_TYPE_KEY);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The message content is ignored; any message means the fetch has finished and refreshWSResult
	 * has been set.
	 */
	static class RefershHandler extends Handler {
		private TransTypeActivity transTypeActivity;
		
		RefershHandler(TransTypeActivity activity) {
			transTypeActivity = activity;
		}
		public void handleMessage(Message msg) {  
			transTypeActivity.onRefreshResult();
		}
	}
	
	private void onRefreshResult() {
		refershThread = null;
		
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		LoadingUtility.removeLoading(rootLayout);
		
		// A non-zero result code from the service means the fetch failed; the list is left as it
		// was.
		if (refreshWSResult.result != 0) {
			utility.showToast(this, R.string.get_trans_type_failed);
		} else {
			try {
				TransType[] tmpTransType = null;
				JSONArray jsonArray;
				jsonArray = new JSONArray(refreshWSResult.webServiceResult);
				tmpTransType = new TransType[jsonArray.length()];
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObj = (JSONObject)jsonArray.get(i);
					int id = jsonObj.getInt("gvlistid");
					String name = jsonObj.getString("name");
					TransType t = new TransType(id, name);
					// With no type chosen yet, the first one becomes the selection
					if ((transType.id == 0) && (i == 0)) {
						transType = t;
					}
					tmpTransType[i] = t;	
				}
				// Assigned only after every element has parsed, so a JSONException part way
				// through leaves the previous array in place.
				allTransType = tmpTransType; 			
			} catch (JSONException e) {
				e.printStackTrace();
				utility.showToast(this, R.string.get_trans_type_failed);
				return;
			}
			refreshTypeListView();
		}
	}
	
	private void refreshTypeListView() {
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		
	    for (int i = 0; i < allTransType.length; i++) {
	    	TransType type = allTransType[i];
	    	HashMap<String, Object> map = new HashMap<String, Object>();
	    	map.put("titleKey", type.name);
	    	// Matching is by id, so with a current transType of id 3 only the row whose type has
	    	// id 3 gets the selected image.
	    	if (type.id == transType.id) {
	    		map.put("imageKey", R.drawable.selected);
	    	} else {
	    		map.put("imageKey", R.drawable.unselect);
	    	}
	    	listItem.add(map);
	    }
	    
	    // The key order matches the view ids: titleKey fills title_text and imageKey fills
	    // image_select.
	    SimpleAdapter listItemAdapter = new SimpleAdapter(this, 
	    												  listItem, 
	    												  R.layout.trans_common_item, 
	    												  new String[] {"titleKey", "imageKey"}, 
	    												  new int[] {R.id.title_text, R.id.image_select}  
	    												 );
	    
	    typeListView.setAdapter(listItemAdapter);
	}
	
	private class RefershThread extends Thread {
		public void run() {
			super.run();
			SysbsWebService ws = new SysbsWebService();
		    // Written from this worker thread; the message sent next is what lets the main thread
		    // read it.
		    refreshWSResult = ws.getTransType();	
		    refreshResultHandler.sendEmptyMessage(1);
		}
	}
}
