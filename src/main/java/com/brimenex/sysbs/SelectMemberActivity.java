/*
 * Screen for picking teachers grouped by department. The caller puts a list of already selected
 * teachers and a SelectMemberCallBack into ActivityDataMap under SELECT_MEMBERS and
 * SELECT_MEMBERS_CALLBACK before starting the screen. onCreate reads both entries, shows a loading
 * view and starts RefershThread, which fetches every member and parses them into departments,
 * marking the preselected teachers by id. RefershHandler passes the result back to the main
 * thread, where onRefreshResult fills the expandable list. Each teacher row gets a view id that
 * encodes its index across all departments, and onClick decodes that id to toggle the teacher; the
 * "singleSelect" intent extra allows only one choice. Save closes the screen and passes every
 * selected teacher to the callback.
 */
package com.brimenex.sysbs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.WebServiceStringResult;
import com.brimenex.common.utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMemberActivity extends Activity implements View.OnClickListener {
	public static final String SELECT_MEMBERS = "SELECT_MEMBERS";
	public static final String SELECT_MEMBERS_CALLBACK = "SELECT_MEMBERS_CALLBACK";
	/**
	 * A row's id is this base plus the teacher's index across all departments. For example, with 3
	 * teachers in the first department, the second teacher of the next department gets index 3+1=4
	 * and id 504.
	 */
	private static final int TEACHER_VIEW_BEING_ID = 500;
	private List<Teacher> selectedTeacherList;
	private List<Department> allDepartmentList;
	private RefershHandler refreshResultHandler = new RefershHandler(this);
	private ExpandableListView teachersExpandableListView;
	private TeacherListAdapter teacherListAdapter = new TeacherListAdapter();
	private WebServiceStringResult refreshWSResult;
	/**
	 * Set from the JSON array length, which is the total number of teachers. It bounds the row ids
	 * that onClick accepts.
	 */
	private int teacherCount = 0;
	private SelectMemberCallBack selectMemberCallBack = null;
	private boolean singleSelect = false;
	/**
	 * Used only in single-select mode. It tracks the last teacher selected by a click on this
	 * screen.
	 */
	private ImageView prevSelectedImageView = null;
	// 上一条被选中记录所在行的视图ID
	private int prevSelectedViewId = 0;

	/**
	 * Created as a field while the activity is being built, so its messages run on the main
	 * thread, where the views can be changed.
	 */
	static class RefershHandler extends Handler {
		private SelectMemberActivity selectMemberActivity;

		RefershHandler(SelectMemberActivity selectMemberActivity0) {
			selectMemberActivity = selectMemberActivity0;
		}

		@Override
		public void handleMessage(Message msg) {
			selectMemberActivity.onRefreshResult();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.select_member);
		this.findViewById(R.id.top_back).setOnClickListener(this);
		this.findViewById(R.id.top_save).setOnClickListener(this);
		this.teachersExpandableListView = (ExpandableListView) this
				.findViewById(R.id.member_list);
		this.teachersExpandableListView.setAdapter(teacherListAdapter);
		this.singleSelect = getIntent().getBooleanExtra("singleSelect", false);
		// 获取关联的数据（在finish()中移除）
		this.selectedTeacherList = (List<Teacher>) ActivityDataMap
				.getActivityData(SELECT_MEMBERS);

		this.selectMemberCallBack = (SelectMemberCallBack) ActivityDataMap
				.getActivityData(SELECT_MEMBERS_CALLBACK);

		// Save stays off until the member list has loaded and parsed.
		this.findViewById(R.id.top_save).setEnabled(false);
		LoadingUtility.addLoading(this);
		RefershThread refershThread = new RefershThread();
		refershThread.start();
	}

	@Override
	public void finish() {
		super.finish();
		// The entries go when the screen closes; a screen only recreated (e.g. on rotation) still finds them.
		ActivityDataMap.removeActivityData(SELECT_MEMBERS);
		ActivityDataMap.removeActivityData(SELECT_MEMBERS_CALLBACK);
	}

	/**
	 * The callback is already held in a field, so the ActivityDataMap entries that finish()
	 * removes are no longer needed. Selected teachers are collected in department order, then in
	 * list order within each department.
	 */
	public void save() {
		this.finish();
		if (this.selectMemberCallBack != null) {
			List<Teacher> selectTeacherList = new ArrayList<Teacher>();
			Iterator<Department> iterDepartment = this.allDepartmentList
					.iterator();
			while (iterDepartment.hasNext()) {
				Department department = iterDepartment.next();
				Iterator<Teacher> iter = department.teacherList.iterator();
				while (iter.hasNext()) {
					Teacher teacher = iter.next();
					if (teacher.selected) {
						selectTeacherList.add(teacher);
					}
				}

			}
			selectMemberCallBack.onSelectMemberFinished(selectTeacherList);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.top_save:
			save();
			break;
		default: 
		{
			int id = v.getId();
			// Only ids in [500, 500 + teacherCount) are treated as teacher rows. Any other id is
			// ignored.
			if(id >= TEACHER_VIEW_BEING_ID && id < this.teacherCount + TEACHER_VIEW_BEING_ID)
			{
				ImageView imageView = (ImageView) v.findViewById(R.id.image_select);
				Teacher teacher = getTeacherByIndex(id - TEACHER_VIEW_BEING_ID);
				
				if(teacher.selected)
				{
					//当前选择的记录是选中状态，改变成未选中
					teacher.selected = false;
					imageView.setBackgroundResource(R.drawable.unselect);
				}
				else
				{
					// In single-select mode the teacher chosen before is found from its saved row
					// id and is deselected before the new one is selected.
					if(this.singleSelect && this.prevSelectedImageView != null)
					{
						//单选模式，上一条被选中的记录改为未选中
						this.prevSelectedImageView.setBackgroundResource(R.drawable.unselect);
						Teacher prevTeacher = getTeacherByIndex(this.prevSelectedViewId-TEACHER_VIEW_BEING_ID);
						if(prevTeacher != null)
						{
							prevTeacher.selected = false;
						}
					}
					//当前记录改为选中
					imageView.setBackgroundResource(R.drawable.selected);
					teacher.selected = true;
					this.prevSelectedImageView = imageView;
					this.prevSelectedViewId = id;
				}
			}
		}
		break;
		}
	}	

	class TeacherListAdapter extends BaseExpandableListAdapter {

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Turns a group and child position into a flat index by adding the sizes of all earlier
		 * departments. For example, group 2 and child 1, with earlier sizes 3 and 5, give 1+3+5=9.
		 * getTeacherByIndex reverses this.
		 */
		private int getIndexByPosition(int groupPosition, int childPosition) {
			int index = childPosition;
			for (int i = 0; i < groupPosition; i++) {
				Department department = SelectMemberActivity.this.allDepartmentList
						.get(i);
				index += department.teacherList.size();
			}
			return index;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (SelectMemberActivity.this.allDepartmentList != null
					&& SelectMemberActivity.this.allDepartmentList.size() > groupPosition) {
				return SelectMemberActivity.this.allDepartmentList
						.get(groupPosition);
			}
			return null;
		}

		@Override
		public int getGroupCount() {
			if (SelectMemberActivity.this.allDepartmentList != null) {
				return SelectMemberActivity.this.allDepartmentList.size();
			}
			return 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			// Returns null when the position is past the end of the list or the list has not
			// loaded.
			TextView teacherSearchDepartmentTextView = null;
			if (SelectMemberActivity.this.allDepartmentList != null
					&& SelectMemberActivity.this.allDepartmentList.size() > groupPosition) {
				Department department = SelectMemberActivity.this.allDepartmentList
						.get(groupPosition);

				LayoutInflater layoutInflater = (LayoutInflater) SelectMemberActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				teacherSearchDepartmentTextView = (TextView) layoutInflater
						.inflate(R.layout.rect_title, null);
				// The leading spaces indent the department name in the row.
				teacherSearchDepartmentTextView.setText("        " + department.name);
			}
			return teacherSearchDepartmentTextView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (SelectMemberActivity.this.allDepartmentList != null
					&& SelectMemberActivity.this.allDepartmentList.size() > groupPosition) {
				Department department = SelectMemberActivity.this.allDepartmentList
						.get(groupPosition);
				if (department.teacherList != null) {
					return department.teacherList.size();
				}
			}
			return 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (SelectMemberActivity.this.allDepartmentList != null
					&& SelectMemberActivity.this.allDepartmentList.size() > groupPosition) {
				Department department = SelectMemberActivity.this.allDepartmentList
						.get(groupPosition);
				if (department.teacherList != null
						&& department.teacherList.size() > childPosition) {
					return department.teacherList.get(childPosition);
				}
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (SelectMemberActivity.this.allDepartmentList != null
					&& SelectMemberActivity.this.allDepartmentList.size() > groupPosition) {
				Department department = SelectMemberActivity.this.allDepartmentList
						.get(groupPosition);
				if (department.teacherList != null
						&& department.teacherList.size() > childPosition) {
					LayoutInflater layoutInflater = (LayoutInflater) SelectMemberActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					Teacher teacher = department.teacherList.get(childPosition);
					RelativeLayout cellInfoLayout;
					// The first teacher in each department uses a separate layout,
					// text_select_first.
					if (childPosition == 0) {
						cellInfoLayout = (RelativeLayout) layoutInflater
								.inflate(R.layout.text_select_first, null);
					} else {
						cellInfoLayout = (RelativeLayout) layoutInflater
								.inflate(R.layout.text_select, null);
					}
					
					TextView titleTextView = (TextView) cellInfoLayout
							.findViewById(R.id.title_text);
					titleTextView.setText(teacher.name);
					
					ImageView imageSelect = (ImageView) cellInfoLayout
							.findViewById(R.id.image_select);
					if(teacher.selected)
					{
						imageSelect.setBackgroundResource(R.drawable.selected);
					}
					else
					{
						imageSelect.setBackgroundResource(R.drawable.unselect);
					}

					// onClick decodes this id back into the teacher through getTeacherByIndex.
					cellInfoLayout.setId(
							getIndexByPosition(groupPosition, childPosition) + TEACHER_VIEW_BEING_ID);
					cellInfoLayout.setOnClickListener(SelectMemberActivity.this);
					return cellInfoLayout;
				}
			}
			return null;
		}

	}
	
	/**
	 * Runs on the worker thread. It returns 0 on success and -1 on a JSONException, which is also
	 * thrown when any of the five keys is missing. allDepartmentList is replaced only after the
	 * whole array has been parsed, so a failure leaves the earlier value in place.
	 */
	private int parseWSResult() {
		try {
			List<Department> departmentList = new ArrayList<Department>();
			JSONArray jsonArray = new JSONArray(refreshWSResult.webServiceResult);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = (JSONObject) jsonArray.get(i);
				Teacher teacher = new Teacher();
				teacher.name = jsonObj.getString("jsxm");
				
				String departmentName = jsonObj.getString("bm");
				teacher.phone = jsonObj.getString("sjhm");
				teacher.departmentId = jsonObj
						.getString("bmxid");
				teacher.id = jsonObj.getString("jsdaid");
				
				addTeacher2Department(departmentList, departmentName, teacher);
				teacherSelected(teacher);
			}
			this.teacherCount = jsonArray.length();
			this.allDepartmentList = departmentList;
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	/**
	 * Runs on the main thread through RefershHandler. On success it refreshes the list and expands
	 * the first department.
	 */
	private void onRefreshResult() {
		this.findViewById(R.id.top_save).setEnabled(refreshWSResult.result == 0);
		// Save is re-enabled only when the load succeeded. The loading view is removed either way.
		if (refreshWSResult.result != 0) {
			LoadingUtility.removeLoading(SelectMemberActivity.this);
			utility.showToast(this, R.string.refresh_member_failed);
		} else {
			this.teacherListAdapter.notifyDataSetChanged();

			this.teachersExpandableListView.expandGroup(0);
			LoadingUtility.removeLoading(SelectMemberActivity.this);
		}
	}
	
	/**
	 * Searches linearly by department id and creates the department the first time that id
	 * appears, taking its name from that teacher's record. Departments therefore keep the order in
	 * which they first appear in the data.
	 */
	private void addTeacher2Department(List<Department> departmentList,String departmentName,Teacher teacher)
	{
		boolean departmentExist = false;
		Department department = null;
		Iterator<Department> iter = departmentList.iterator();
		while (iter.hasNext()) {
			department = iter.next();
			if (department.id.equals(teacher.departmentId)) {
				departmentExist = true;
				break;
			}
		}
		if (!departmentExist) {
			department = new Department();
			department.id = teacher.departmentId;
			department.name = departmentName;
			departmentList.add(department);
		}
		department.teacherList.add(teacher);
	}
	
	/**
	 * Marks the teacher as selected when its id matches any teacher in the list passed in by the
	 * caller. When that list is null, nothing is marked.
	 */
	private void teacherSelected(Teacher teacher)
	{
		if (this.selectedTeacherList != null) {
			Iterator<Teacher> iter = this.selectedTeacherList.iterator();
			while (iter.hasNext()) {
				Teacher teacher0 = iter.next();
				if (teacher0.id.equals(teacher.id)) {
					teacher.selected = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Walks the departments in order and counts the index down to 0. It returns null when the
	 * index is past the last teacher.
	 */
	private Teacher getTeacherByIndex(int index)
	{
		Iterator<Department> iterDepartment = this.allDepartmentList.iterator();
		while (iterDepartment.hasNext()) {
			Department department = iterDepartment.next();
			Iterator<Teacher> iter = department.teacherList.iterator();
			while (iter.hasNext()) {
				Teacher teacher = iter.next();
				if (index == 0) {
					return teacher;
				}
				index--;
			}
		}
		return null;		
	}
	
	/**
	 * Fetches the members off the main thread. When the fetch succeeds, the parse result replaces
	 * the fetch status, so onRefreshResult sees a single code for both steps.
	 */
	private class RefershThread extends Thread {
		@Override
		public void run() {
			super.run();
			// 获取所有的部门和老师的信息
			SysbsWebService sysbsWebService = new SysbsWebService();
			SelectMemberActivity.this.refreshWSResult = sysbsWebService.getAllMembers();
			if(SelectMemberActivity.this.refreshWSResult.result == 0)
			{
				SelectMemberActivity.this.refreshWSResult.result = parseWSResult();
			}
			
			SelectMemberActivity.this.refreshResultHandler.sendEmptyMessage(1);
		}
	}	

	/**
	 * Receives the teachers selected when save is pressed. It is not called when the screen is
	 * closed with the back button.
	 */
	public interface SelectMemberCallBack {
		public void onSelectMemberFinished(List<Teacher> selectTeacherList);
	}

}
