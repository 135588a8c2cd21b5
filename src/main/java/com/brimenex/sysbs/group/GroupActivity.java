/*
 * Shows the group list in a pull-to-refresh list with a trailing add row, and lets the user open,
 * add or delete groups. Each refresh goes through Group.refreshGroup with this activity as
 * callback. onGroupRefreshResult then removes the loading overlay, re-enables the list and
 * attaches or notifies the adapter, which reads Group.groupArray directly. A delete asks for
 * confirmation, runs the web call on a DeleteThread and, on success, triggers another refresh.
 * deleteThread doubles as a busy flag that blocks a second delete until the failure path or the
 * refresh clears it.
 */
package com.brimenex.sysbs.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.component.view.XListView;
import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsWebService;

public class GroupActivity extends  Activity 
implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener, Group.GroupRefreshResult
{
	// Delete buttons in the list get view ids starting here, offset by their row position
	private static final int DELETE_VIEW_BEGIN_ID = 500;
	private XListView groupListView;
	private GroupAdapter groupAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gourp_activity);
		this.findViewById(R.id.top_back).setOnClickListener(this);
		this.findViewById(R.id.top_add).setOnClickListener(this);
		initGroupListView();
		RefreshUseWebService();
	}
	
	private void initGroupListView()
	{
		groupListView = (XListView)this.findViewById(R.id.group_list_view);
		groupListView.setOnItemClickListener(this);
		groupListView.setDividerHeight(0);
        groupListView.setCacheColorHint(Color.TRANSPARENT);
        groupListView.setIXListViewListener(this);
        groupListView.setPullRefreshEnable(true);
        groupListView.setPullLoadEnable(true);
	}

	@Override
	public void onRefresh() 
	{
		RefreshUseWebService();
		// RefreshUseWebService returns as soon as the worker thread starts, so this runs before
		// any result arrives. The loading overlay covers the wait.
		groupListView.stopRefresh();
	}

	@Override
	public void onLoadMore() 
	{
		RefreshUseWebService();
		groupListView.stopLoadMore();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long index) 
	{
		// The row whose index equals the array length is the add row that GroupAdapter appends,
		// and it is the only row when nothing is loaded. For example, with 3 groups, index 3 opens
		// an empty detail screen.
		if (Group.groupArray == null || index == Group.groupArray.length)
		{
			addGroup();
		}
		else
		{
			Intent intent = new Intent(this, GroupDetailActivity.class);
			intent.putExtra("GroupID", Group.groupArray[(int)index].id);
	    	intent.putExtra("GroupName", Group.groupArray[(int)index].name);
	    	intent.putExtra("GroupCreator", Group.groupArray[(int)index].creator);
	    	intent.putExtra("GroupCreatorId", Group.groupArray[(int)index].creatorId);
	    	// GroupDetailActivity reads and removes this entry in onCreate, then calls
	    	// RefreshUseWebService on it after a successful save.
	    	ActivityDataMap.addActivityData(GroupDetailActivity.GROUP_DETAIL_KEY, this);
	    	startActivity(intent);
		}
	}

	private void addGroup()
	{
		Intent intent = new Intent(this, GroupDetailActivity.class);
    	ActivityDataMap.addActivityData(GroupDetailActivity.GROUP_DETAIL_KEY, this);
    	startActivity(intent);
	}
	
	private void deleteGroupWithViewId(int id)
	{
		// Accepts only ids in the delete-button range, and only when no delete is running. With 4
		// groups, ids 500 to 503 pass and map back to rows 0 to 3.
		if (deleteThread == null && id >= DELETE_VIEW_BEGIN_ID && id < (DELETE_VIEW_BEGIN_ID + Group.groupArray.length))
        {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.delete_group_alert));
            builder.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    dialog.dismiss();
                }
            });
            DeleteClickListener listener = new DeleteClickListener();
            // The id is captured now, so the confirmed delete targets this group even if
            // groupArray is replaced before OK is tapped.
            listener.groupId = Group.groupArray[id - DELETE_VIEW_BEGIN_ID].id;
            builder.setPositiveButton(getString(R.string.ok), listener);
            AlertDialog alert = builder.create();            
            alert.show();
        }
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.top_back:
			{
				finish();
				break;
			}
			case R.id.top_add:
			{
				addGroup();
				break;
			}
			// Any other id is treated as a row's delete button, whose id getView assigned.
			default:
			{
				deleteGroupWithViewId(id);
			}
		}
	}
	
	public void RefreshUseWebService()
	{
		// Stays disabled until onGroupRefreshResult re-enables it, so rows cannot be clicked while
		// the fetch runs.
		groupListView.setEnabled(false);
		RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.group_layout); 
		LoadingUtility.addLoading(this, layout);
		Group.refreshGroup(this, this);
	}
	
	public class GroupAdapter extends BaseAdapter
	{
		public int getCount() 
		{
			if (Group.groupArray != null)
			{
				// One extra row for the add item at the end.
				return Group.groupArray.length + 1;
			}
			
			return 1;
		}

		public Object getItem(int index) 
		{
			if (Group.groupArray != null && index < Group.groupArray.length)
			{
				return Group.groupArray[index];
			}
			
			return null;
		}

		public long getItemId(int index) 
		{
			return index;
		}

		public View getView(int position, View view, ViewGroup viewGroup) 
		{
			View v;
        	LayoutInflater inflater = LayoutInflater.from(GroupActivity.this);
			if (Group.groupArray == null || position == Group.groupArray.length)
			{
				v = inflater.inflate(R.layout.add_group, null);
			}
			else
			{
				v = inflater.inflate(R.layout.group, null);
	        	TextView tv = (TextView) v.findViewById(R.id.item_title);
	        	tv.setText(Group.groupArray[position].name);
	        	ImageView delImage = (ImageView) v.findViewById(R.id.delete_image_view);
	            // Gives each row's delete image the id position plus the base, and onClick turns
	            // it back into a row. For example, row 2 gets id 502.
	            delImage.setId(position + DELETE_VIEW_BEGIN_ID);
	            delImage.setOnClickListener(GroupActivity.this);
			}
        	
			return v;
		} 
	}
	
	private class DeleteClickListener implements DialogInterface.OnClickListener
	{
		public String groupId;
		
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			dialog.dismiss();
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.group_layout); 
			LoadingUtility.addLoading(GroupActivity.this, layout);
	        deleteThread = new DeleteThread();
	        deleteThread.groupId = groupId;
	        deleteThread.start();
		}
	}
	
	/**
	 * deleteWSResult is written by DeleteThread before it posts here, and it is read only in
	 * onDeleteResult on the UI thread.
	 */
	private DeleteHandler deleteHandler = new DeleteHandler(this);
	private DeleteThread deleteThread = null;
	private boolean deleteWSResult;
	/**
	 * Static, holding the activity explicitly, and forwards every message to onDeleteResult.
	 */
	static class DeleteHandler extends Handler
	{
		private GroupActivity groupActivity;
				
		DeleteHandler(GroupActivity activity)  
		{
			groupActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			groupActivity.onDeleteResult();
		}
	}

	private class DeleteThread extends Thread
	{
		public String groupId;
		
		@Override
		public void run() 
		{
			super.run();
			 
			SysbsWebService ws = new SysbsWebService();
			deleteWSResult = ws.deleteGroup(groupId);
			deleteHandler.sendEmptyMessage(0);
		}
	}
	
	private void onDeleteResult()
	{
		// On failure the overlay is removed and deleteThread is cleared here. On success both
		// happen later in onGroupRefreshResult, after the list reloads.
		if (!deleteWSResult)
		{
			utility.showToast(this, R.string.delete_group_failed);
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.group_layout); 
			LoadingUtility.removeLoading(layout);
			deleteThread = null;
		}
		else
		{
			Group.refreshGroup(this, this);
		}
		
	}
	@Override
	public void onGroupRefreshResult(int result) 
	{
		// Ends the busy state set by DeleteClickListener, whether the refresh succeeded or not.
		deleteThread = null;
		groupListView.setEnabled(true);
		RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.group_layout); 
		LoadingUtility.removeLoading(layout);
		// On failure groupArray keeps its previous contents and the adapter is left as it was.
		if (result != 0) 
		{
			utility.showToast(this, R.string.refresh_group_failed); 
		}
		else
		{
			// The adapter is attached only after the first successful load. Later loads just
			// notify it, since it reads Group.groupArray on every call.
			if (groupAdapter == null)
			{
				groupAdapter = new GroupAdapter();
				groupListView.setAdapter(groupAdapter);
			}
			else
			{
				groupAdapter.notifyDataSetChanged();
			}
		}
	}
}
