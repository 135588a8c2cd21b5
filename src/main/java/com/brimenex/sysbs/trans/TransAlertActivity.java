/*
 * Shows the alerts from TransAlert as a one-choice list and marks the row whose index came in the
 * "alertIndex" extra. Tapping a row reports that row's index to the TransNewActivity found in
 * ActivityDataMap and closes the screen. The back button closes it without reporting anything.
 */
package com.brimenex.sysbs.trans;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.sysbs.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TransAlertActivity extends Activity implements View.OnClickListener {

	

	
	private ListView alertListView;
	public static String TRANS_ALERT_CALLBACK = "TRANS_ALERT_CALLBACK";
	private TransNewActivity transNewActivity;
	private int alertIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.trans_alert_activity);
		
		// The caller must register itself under TRANS_ALERT_CALLBACK before starting this
		// activity. The entry is removed in finish().
		transNewActivity = (TransNewActivity)ActivityDataMap.getActivityData(TRANS_ALERT_CALLBACK);
		
		Intent intent = getIntent();
		// If the extra is missing, this defaults to 0, so the first row is shown as selected.
		alertIndex = intent.getIntExtra("alertIndex", 0);
		
		alertListView = (ListView)findViewById(R.id.alert_list_view);
		
		alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
				// SimpleAdapter uses the row position as the item id, so this passes the alert's
				// index in TransAlert; tapping the third row sends 2.
				transNewActivity.onAlertChanged((int)id);
				TransAlertActivity.this.finish();
			}
		});
		
        refreshAlertListView();

		findViewById(R.id.top_back).setOnClickListener(this);

	}

	@Override
	public void finish() {
		super.finish();
		// The entry goes when the screen closes; a screen only recreated (e.g. on rotation) still finds it.
		ActivityDataMap.removeActivityData(TRANS_ALERT_CALLBACK);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
		case R.id.top_back:
			TransAlertActivity.this.finish();
			break;
		}
	}
	 
	 private void refreshAlertListView() {
		 
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < TransAlert.getAlertCount(); i++) {
			TransAlert.alert alert = TransAlert.getAlertByIndex(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("titleKey", alert.title);
			// Only the row equal to alertIndex gets the selected image; an index outside 0 to
			// count-1 leaves every row unselected.
			if(i == alertIndex)
				map.put("imageKey", R.drawable.selected);
			else
				map.put("imageKey", R.drawable.unselect);
			listItem.add(map);
		}
		
        // 生成适配器的Item和动态数组对应的元素
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,// 数据源
				R.layout.trans_common_item,// ListItem的XML实现
				// 动态数组与ListItem对应的子项
				new String[] { "titleKey", "imageKey" },
				// ListItem的XML文件里面的两个子项ID
				new int[] { R.id.title_text, R.id.image_select });
		

		// The list is rebuilt and a new adapter set on each call, so the marks always follow the
		// current alertIndex.
		alertListView.setAdapter(listItemAdapter);
		listItemAdapter.notifyDataSetChanged();
	}

}
