/*
 * Lets the user pick a parent item for the form in TransNewActivity. onCreate takes the caller and
 * the current parent from ActivityDataMap, shows a loading overlay and starts RefershThread. That
 * thread fetches the signed-in user's candidate parents from the web service and posts to
 * RefershHandler. onRefreshResult then runs on the main thread, parses the list and builds rows
 * that mark the current parent. Tapping a row reports that Transaction back through
 * onParentTransChanged and closes the screen.
 */
package com.brimenex.sysbs.trans;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import java.util.ArrayList;
import java.util.HashMap;

public class TransSelectParentActivity extends Activity implements View.OnClickListener {

	private ListView parentListView;	
	
	public static String TRANS_PARENT_CALLBACK="TRANS_PARENT_CALLBACK";
	public static String TRANS_PARENT_KEY="TRANS_PARENT_KEY";
	private TransNewActivity transNewActivity;
	private Transaction parentTrans;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //设置无标题
		setContentView(R.layout.trans_select_parent_activity);
		
		// Callback and current parent are handed over and cleared in finish(); parentTrans may
		// be null, leaving every row unmarked.
		transNewActivity = (TransNewActivity) ActivityDataMap.getActivityData(TRANS_PARENT_CALLBACK);
		parentTrans=(Transaction)ActivityDataMap.getActivityData(TRANS_PARENT_KEY);
		
		parentListView=(ListView)findViewById(R.id.parent_list_view);
		parentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	 // SimpleAdapter's item id equals the row position, so it indexes allTransacion,
		    	 // which the rows were built from in the same order.
		    	 transNewActivity.onParentTransChanged(allTransacion.get((int)id));
		    	 finish();
			}
		});
		
		findViewById(R.id.top_back).setOnClickListener(this);
		
		RelativeLayout rlayout=(RelativeLayout) this.findViewById(R.id.root_layout);
		LoadingUtility.addLoading(this,rlayout);
		refershThread=new RefershThread();
		refershThread.start();
	}

	@Override
	public void finish() {
		super.finish();
		// The entries go when the screen closes; a screen only recreated (e.g. on rotation) still finds them.
		ActivityDataMap.removeActivityData(TRANS_PARENT_CALLBACK);
		ActivityDataMap.removeActivityData(TRANS_PARENT_KEY);
	}

	/**
	 * Null until a fetch succeeds; rows exist only after that, so clicks come only once it is set.
	 */
	private ArrayList<Transaction> allTransacion;
	
	@Override
	public void onClick(View source) {
		int viewId=source.getId();
		switch (viewId) {
		case R.id.top_back:{
			finish();
			break;
		}
		default:
			break;
		}
	}

	private WebServiceStringResult refreshWSResult;
	private void onRefreshResult(){
		refershThread=null;
		RelativeLayout rlayout=(RelativeLayout) this.findViewById(R.id.root_layout);
		LoadingUtility.removeLoading(rlayout);
		// Result 0 is success; any other value leaves the list empty and shows a toast.
		if(refreshWSResult.result!=0)
			utility.showToast(this, R.string.get_trans_type_failed);
		else{
			allTransacion=Transaction.getTransFromJson(refreshWSResult.webServiceResult);
			refreshParentListView();
		}
	}
	
	private void refreshParentListView(){
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	    for (int i = 0; i < allTransacion.size(); i++) {
	    	Transaction t=allTransacion.get(i);
	    	HashMap<String, Object> map = new HashMap<String, Object>();
	    	map.put("titleKey", t.name);       
            // Compared by id, so the current parent's row is marked even when the list holds
            // objects other than parentTrans.
            if(parentTrans!=null && parentTrans.id.equals(t.id))
            	map.put("imageKey",R.drawable.selected);
            else
            	map.put("imageKey",R.drawable.unselect);
            listItem.add(map);
	    }

	    SimpleAdapter listItemAdapter = new SimpleAdapter(this,listItem,//数据源 
	    		R.layout.trans_common_item,//ListItem的XML实现
			    //动态数组与ListItem对应的子项        
	            new String[] {"titleKey","imageKey"},
			    //ListItem的XML文件里面的一个TextView,ImageView ID
	            new int[] {R.id.title_text,R.id.image_select}
	    );

	    parentListView.setAdapter(listItemAdapter);
	}
	
	private RefershThread refershThread;
	/**
	 * Built with the activity on the main thread, so onRefreshResult runs there and may touch
	 * views.
	 */
	private RefershHandler refreshResultHandler=new RefershHandler(this);
	private class RefershThread extends Thread{
		@Override
		public void run() {
			super.run();
			SysbsWebService ws=new SysbsWebService();
			// Candidates are requested for the signed-in user's id.
			refreshWSResult=ws.getAllParentTrans(SysbsSetting.getUserId(TransSelectParentActivity.this));
			refreshResultHandler.sendEmptyMessage(1);
		}
	}
	
    static class RefershHandler extends Handler 
    {        
    	private TransSelectParentActivity transSelectParentActivity;
    	
    	RefershHandler(TransSelectParentActivity activity)
        {
    		transSelectParentActivity=activity;
        }
        
        @Override        
        public void handleMessage(Message msg) 
        {
        	transSelectParentActivity.onRefreshResult();
        }
    }
}
