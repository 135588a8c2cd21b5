/*
 * Edits one group, or creates one when no GroupID extra is passed, in which case curGroup.id is
 * empty. For an existing group it loads the members in the background and shows their names as a
 * comma-separated line. SelectMemberActivity hands back a new list through onSelectMemberFinished.
 * save checks the name and members, then a worker thread builds a JSON object and submits it. The
 * result handler shows a toast and, on success, finishes and asks the GroupActivity taken from
 * ActivityDataMap to reload. Each background call writes its result field before posting to a
 * Handler built with this activity, so the field is read on the UI thread.
 */
package com.brimenex.sysbs.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SelectMemberActivity;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.Teacher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailActivity extends Activity
implements View.OnClickListener, SelectMemberActivity.SelectMemberCallBack
{
	public static final String GROUP_DETAIL_KEY = "GROUP_DETAIL_KEY";
	
	private Group curGroup;
	private List<Teacher> selectedTeacherList;
	private TextView memberTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		curGroup = new Group();
		selectedTeacherList = null;
		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_detail);
		
		String groupID = getIntent().getStringExtra("GroupID");
		
		if (groupID != null)
		{
			curGroup.id = groupID;
			curGroup.name = getIntent().getStringExtra("GroupName");
			curGroup.creator = getIntent().getStringExtra("GroupCreator");
			curGroup.creatorId = getIntent().getStringExtra("GroupCreatorId");
			
			
			EditText nameEdit = (EditText)findViewById(R.id.group_name_edt);
			nameEdit.setText(curGroup.name);
		}
		else
		{
			// An empty id marks a new group. It skips the member fetch below and is sent as an
			// empty group id on save, with the current user as creator.
			curGroup.id = "";
		}
		
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.top_save).setOnClickListener(this);
		findViewById(R.id.member_select).setOnClickListener(this);
		// Read and then removed, pairing with the addActivityData call GroupActivity makes just
		// before starting this screen.
		groupActivity = (GroupActivity)ActivityDataMap.getActivityData(GROUP_DETAIL_KEY);
		ActivityDataMap.removeActivityData(GROUP_DETAIL_KEY);
		memberTextView = (TextView)findViewById(R.id.member_text);
		
		if (curGroup.id.length() != 0)
		{
			getGroupInfoFromWeb();
		}
	}
	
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
			case R.id.top_save:
			{
				save();
				break;
			}
			case R.id.member_select:
			{
				Intent intent = new Intent(this, SelectMemberActivity.class);
		    	// Passes the current list, which is null for a new group before any selection,
		    	// along with this activity as the callback that receives the chosen list.
		    	ActivityDataMap.addActivityData("SELECT_MEMBERS", selectedTeacherList);
		    	ActivityDataMap.addActivityData("SELECT_MEMBERS_CALLBACK", this);
		        startActivity(intent);
		        break;
			}
		}
	}
	
	private WebServiceStringResult getGroupInfoWSResult;
	private GetGroupInfoHandler getGroupInfoResultHandler = new GetGroupInfoHandler(this);
	public  void getGroupInfoFromWeb()
	{	
		LoadingUtility.addLoading(this);
		GetGroupInfoThread getGroupInfoThread = new GetGroupInfoThread();
		getGroupInfoThread.start();
	}
	
	static class GetGroupInfoHandler extends Handler
	{
		private GroupDetailActivity groupDetailActivity;
				
		GetGroupInfoHandler(GroupDetailActivity activity)  
		{
			groupDetailActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			groupDetailActivity.onGetGroupInfoResult();
		}
	}

	private class GetGroupInfoThread extends Thread
	{
		@Override
		public void run() 
		{
			super.run();
			 
			SysbsWebService ws = new SysbsWebService();
			// curGroup.id is set in onCreate before this thread starts, so it is stable when read
			// here.
			getGroupInfoWSResult = ws.getGroupInfoById(curGroup.id);
			getGroupInfoResultHandler.sendEmptyMessage(1);
		}
	}
	
	private void onGetGroupInfoResult()
	{
		LoadingUtility.removeLoading(this);
		if (getGroupInfoWSResult.result != 0) 
		{
			utility.showToast(this, R.string.get_group_info_failed); 
		}
		else
		{
			try 
			{	
				JSONArray jsonArray = new JSONArray(getGroupInfoWSResult.webServiceResult);
		    	// Replaced only when the response parses as an array, and each loaded member is
		    	// marked selected.
		    	selectedTeacherList = new ArrayList<Teacher>();
		    	for (int i = 0; i < jsonArray.length(); i++) 
			    {    				
			    	JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                    Teacher t = new Teacher();
                    t.id = jsonObj.getString("jsdaid");
                    t.name = jsonObj.getString("jsxm");
                    t.phone = jsonObj.getString("sjhm");
                    t.departmentId = jsonObj.getString("bmxid");
                    t.selected = true;
                    
                    selectedTeacherList.add(t);
			    }	
			    
		    	refillMemberText();
			} 
			catch (JSONException e) 
			{ 
				e.printStackTrace();
				utility.showToast(this, R.string.get_group_info_failed); 
			} 
		}
	}
	
	private void refillMemberText()
	{
		if (selectedTeacherList != null)
		{
			// Joins names with commas and no leading separator, so names A, B and C give "A,B,C".
			// An empty list clears the label, and a null list leaves it unchanged.
			String text = new String();
			boolean first = true;
			Iterator<Teacher> teacherIt =  selectedTeacherList.iterator();
			while (teacherIt.hasNext())
			{
				Teacher t = teacherIt.next();
				if (first)
				{
					first = false;
				}
				else
				{
					text += ",";
				}
				text += t.name;
			}
			
			memberTextView.setText(text);
		}
	}
	
	@Override
	public void onSelectMemberFinished(List<Teacher> teacherList) 
	{
		selectedTeacherList = teacherList;
		refillMemberText();
	}
	
	public void save()
	{
		EditText nameEdit = (EditText)findViewById(R.id.group_name_edt);
		curGroup.name = nameEdit.getText().toString();
		if (curGroup.name.length() == 0)
		{
			utility.showToast(this, R.string.group_name_null);
			return;
		}
		
		// Both checks return before any thread starts, so nothing is sent with an empty name or
		// without members.
		if (selectedTeacherList == null || selectedTeacherList.size() == 0)
		{
			utility.showToast(this, R.string.group_member_null);
			return;
		}
		
		// A non-null saveGroupThread means a save is already running. Another tap does nothing
		// until onSaveGroupInfoResult clears it.
		if (saveGroupThread == null)
		{
			LoadingUtility.addLoading(this);
			saveGroupThread = new SaveGroupThread();
			saveGroupThread.start();
		}
	}
	
	private SaveGroupThread saveGroupThread;
	private boolean saveGroupWSResult;
	private SaveGroupHandler saveGroupResultHandler = new SaveGroupHandler(this);
	private GroupActivity groupActivity = null;
	static class SaveGroupHandler extends Handler
	{
		private GroupDetailActivity groupDetailActivity;
				
		SaveGroupHandler(GroupDetailActivity activity)  
		{
			groupDetailActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			groupDetailActivity.onSaveGroupInfoResult();
		}
	}

	private class SaveGroupThread extends Thread
	{
		@Override
		public void run() 
		{
			super.run();
			
			String groupID = "";
			String userID;
			String userName;
			// An existing group keeps its stored creator fields. A new one sends an empty id and
			// takes the creator id and name from the current user's settings.
			if (curGroup.id.length() != 0)
			{
				groupID = curGroup.id;
				userID = curGroup.creatorId;
				userName = curGroup.creator;
			}
			else
			{
				userID = SysbsSetting.getUserId(GroupDetailActivity.this);
                userName = SysbsSetting.getUserName(GroupDetailActivity.this);
			}
			
			// Member ids are joined the same way as names in refillMemberText, so ids 7 and 9 give
			// "7,9".
			String teacherIDs = new String();
			if (selectedTeacherList != null)
			{
				boolean first = true;
				Iterator<Teacher> teacherIt =  selectedTeacherList.iterator();
				while (teacherIt.hasNext())
				{
					Teacher t = teacherIt.next();
					if (first)
					{
						first = false;
					}
					else
					{
						teacherIDs += ",";
					}
					teacherIDs += t.id;
				}
			}
			
        	JSONObject jsonObject = new JSONObject();
        	try 
        	{
				jsonObject.put("qzid", groupID);
				jsonObject.put("cjrid", userID);
		        jsonObject.put("cjr", userName);
				jsonObject.put("qzmc", curGroup.name);
				jsonObject.put("JsdaIDs", teacherIDs);
			} 
        	catch (JSONException e) 
			{ 
				// A put failure still posts to the handler, so the loading overlay is removed,
				// saveGroupThread is cleared and the failure toast is shown.
				e.printStackTrace();
				saveGroupWSResult = false;
				saveGroupResultHandler.sendEmptyMessage(1);
				return;
			}
        	 
			SysbsWebService ws = new SysbsWebService();
			saveGroupWSResult = ws.commitGroup(jsonObject.toString());
			saveGroupResultHandler.sendEmptyMessage(1);
		}
	}
	
	private void onSaveGroupInfoResult()
	{
		// Cleared first, so save can run again whether or not this attempt succeeded.
		saveGroupThread = null;
		LoadingUtility.removeLoading(this);
		if (!saveGroupWSResult)
		{
			utility.showToast(this, R.string.save_group_failed);
		}
		else
		{
			utility.showToast(this, R.string.save_group_ok);
			finish();
			// groupActivity is the list screen stored before this one opened, so it reloads and
			// shows the saved group.
			if (groupActivity != null)
			{
				groupActivity.RefreshUseWebService();
			}
		}
		
	}
}
