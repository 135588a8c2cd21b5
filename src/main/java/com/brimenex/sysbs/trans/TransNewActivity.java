/*
 * Serves one form for an item (a Transaction) in two modes: creating a new one, or showing an
 * existing one read-only. onCreate fills defaults: the signed-in user as member, and a span from
 * now to one hour later. precessTransDetail then switches to detail mode if a Transaction was left
 * in ActivityDataMap under TRANS_DETAIL_KEY. In create mode, rows open pickers, and the dialog
 * listeners and callback methods write each choice into fields. save() checks the inputs and
 * starts SaveThread, which builds JSON from views and fields, calls the web service and posts to
 * SaveHandler so onSaveResult runs on the main thread.
 */
package com.brimenex.sysbs.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.utility;
import com.brimenex.sysbs.LoadingUtility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SelectMemberActivity;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.Teacher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransNewActivity extends Activity implements View.OnClickListener,SelectMemberActivity.SelectMemberCallBack{

	/**
	 * Members sent as JSDAIDs; starts with the signed-in user and is replaced whole by
	 * onSelectMemberFinished.
	 */
	private List<Teacher> memberList=new ArrayList<Teacher>();
	/**
	 * Shared by the labels and by the JSON times, so a shown value and the sent one match; QSSJ
	 * and JZSJ become "yyyy-MM-dd HH:mm".
	 */
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");

	/**
	 * onCreate gives both names of each pair one Calendar, so the date picker and the time picker
	 * edit the same object and the saved value joins its date and time parts.
	 */
	private Calendar beginDate,beginTime;
	private Calendar endDate,endTime;
	/**
	 * Index given to TransAlert.getAlertByIndex when saving; 0 until onAlertChanged reports
	 * another choice.
	 */
	private int alertIndex=0;
	/**
	 * Placeholder type with id 0, so an item saved without choosing a type sends SXLBID "0".
	 */
	private TransType transType=new TransType(0,"");
	/**
	 * Null until a parent is picked; null sends FDBSXID as an empty string.
	 */
	private Transaction parentTrans=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //设置无标题
		setContentView(R.layout.trans_new);

		//默认选择成员为自己
		Teacher mt=new Teacher();
		mt.id=SysbsSetting.getUserId(this);
		mt.name=SysbsSetting.getUserName(this);
		mt.selected=true;
		memberList.add(mt);
		refreshMemberText();

		// 实例化时分日期对象
		beginDate=beginTime=Calendar.getInstance();
		// 开始时间
		TextView beginTimeText=(TextView)findViewById(R.id.trans_begin_time_text);
		beginTimeText.setText(timeFormat.format(beginTime.getTime()));
		// 开始日期
		TextView beginDateText=(TextView)findViewById(R.id.trans_begin_date_text);
		beginDateText.setText(dateFormat.format(beginDate.getTime()));
		
		// 实例化时分日期对象
		endDate=endTime=Calendar.getInstance();
		// endDate and endTime are one Calendar, so the added hour can also move the end date: at
		// 23:30 the end shows the next day at 00:30.
		endTime.add(Calendar.HOUR_OF_DAY, 1);	//结束时间默认为当前时间向后移一个小时
		// 结束时间
		TextView endTimeText=(TextView)findViewById(R.id.trans_end_time_text);
		endTimeText.setText(timeFormat.format(endTime.getTime()));
		// 结束日期
		TextView endDateText=(TextView)findViewById(R.id.trans_end_date_text);
		endDateText.setText(dateFormat.format(endDate.getTime()));
		
		// Every row listens here; onClick decides per mode which of them act.
		findViewById(R.id.trans_member).setOnClickListener(this);
		findViewById(R.id.trans_alert).setOnClickListener(this);
		findViewById(R.id.trans_type).setOnClickListener(this);
		findViewById(R.id.trans_begin_time).setOnClickListener(this);
		findViewById(R.id.trans_begin_date).setOnClickListener(this);
		findViewById(R.id.trans_end_date).setOnClickListener(this);
		findViewById(R.id.trans_end_time).setOnClickListener(this);
		findViewById(R.id.trans_parent).setOnClickListener(this);
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.top_save).setOnClickListener(this);
		
		//查看交办详细
		precessTransDetail();
	}

	@Override
	public void finish() {
		super.finish();
		// The entry goes when the screen closes; a screen only recreated (e.g. on rotation) still finds it.
		ActivityDataMap.removeActivityData(TRANS_DETAIL_KEY);
	}

	public static final String TRANS_DETAIL_KEY="TRANS_DETAIL_KEY";
	/**
	 * Opens the detail of t from a list of otherMemberID's items (null or empty: the signed-in
	 * user's). Another member's private items do not open.
	 */
	static void showDetail(Context context, Transaction t, String otherMemberID) {
		if (otherMemberID == null || otherMemberID.length() == 0 ||
			t.isPublic) {
			Intent intent = new Intent(context, TransNewActivity.class); 
			// Stored before startActivity so the entry exists when the new screen's onCreate reads
			// it.
			ActivityDataMap.addActivityData(TRANS_DETAIL_KEY, t);
			if (otherMemberID != null && otherMemberID.length() != 0)
				intent.putExtra("otherMemberID", otherMemberID);
			
			context.startActivity(intent);
		}
	}
	public String otherMemberID;//查看子交办时传给子交办页面
	/**
	 * Non-null means detail mode: fields are locked, save is hidden, and onClick ignores the edit
	 * rows.
	 */
	private Transaction transDetail=null;
	/**
	 * The detail's key is removed in finish() when the screen closes, so a recreated screen shows
	 * the detail again and a later open without a detail starts in create mode.
	 */
	private void precessTransDetail(){
		// Null when no detail was handed over, leaving the create-mode defaults set earlier in
		// onCreate.
		transDetail=(Transaction)(ActivityDataMap.getActivityData(TRANS_DETAIL_KEY));
		
		if(transDetail!=null){
			// Read only in detail mode, then forwarded when the sub-item list is opened.
			otherMemberID=getIntent().getStringExtra("otherMemberID");
			EditText titleEdt=(EditText)this.findViewById(R.id.title_edt);
			titleEdt.setText(transDetail.name);
			// Disabled and unfocusable, so the text can be read but not edited or given the
			// keyboard.
			titleEdt.setEnabled(false);
			titleEdt.setFocusable(false);
			
			EditText describeEdt=(EditText)this.findViewById(R.id.trans_describe_edt);
			describeEdt.setText(transDetail.desc);
			describeEdt.setEnabled(false);
			describeEdt.setFocusable(false);
			
			EditText tagEdt=(EditText)this.findViewById(R.id.trans_tag_edt);
			tagEdt.setText(transDetail.tag);
			tagEdt.setEnabled(false);
			tagEdt.setFocusable(false);
			
			Switch publicSwitch=(Switch)this.findViewById(R.id.is_public_switch);
			publicSwitch.setChecked(transDetail.isPublic);
			publicSwitch.setEnabled(false);
			
			Switch importantSwitch=(Switch)this.findViewById(R.id.is_important_switch);
			importantSwitch.setChecked(transDetail.isImportant);
			importantSwitch.setEnabled(false);
			
			TextView typeText=(TextView)this.findViewById(R.id.trans_type_text);
			typeText.setText(transDetail.typeString);
			
			TextView topTitle=(TextView)this.findViewById(R.id.top_title);
			topTitle.setText(getString(R.string.trans_detail));
			
			// Split at spaces: "date time" fills both labels, while a value with no space sets
			// only the date and leaves the current time set in onCreate.
			String[] timeParts=transDetail.startTime.split(" ");
			TextView beginDateText=(TextView)this.findViewById(R.id.trans_begin_date_text);
			if(timeParts!=null && timeParts.length>0)
				beginDateText.setText(timeParts[0]);
			TextView beginTimeText=(TextView)this.findViewById(R.id.trans_begin_time_text);
			if(timeParts!=null && timeParts.length>1)
				beginTimeText.setText(timeParts[1]);
			
			timeParts=transDetail.endTime.split(" ");
			TextView endDateText=(TextView)this.findViewById(R.id.trans_end_date_text);
			if(timeParts!=null && timeParts.length>0)
				endDateText.setText(timeParts[0]);
			TextView endTimeText=(TextView)this.findViewById(R.id.trans_end_time_text);
			if(timeParts!=null && timeParts.length>1)
				endTimeText.setText(timeParts[1]);
			
			TextView alertText=(TextView)this.findViewById(R.id.trans_alert_text);
			alertText.setText(TransAlert.getAlertString(transDetail.alertString));
			
			TextView memberText=(TextView)this.findViewById(R.id.trans_member_text);
			memberText.setText(transDetail.numberString);
			
			EditText questionEdt=(EditText)this.findViewById(R.id.question_edt);
			questionEdt.setText(transDetail.questionString);
			questionEdt.setEnabled(false);
			questionEdt.setFocusable(false);
			
			// Arrows hidden because these rows no longer open pickers in this mode.
			this.findViewById(R.id.trans_type_more).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.trans_alert_more).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.trans_member_more).setVisibility(View.INVISIBLE);
			
			this.findViewById(R.id.top_save).setVisibility(View.INVISIBLE);
			
			// The parent row becomes a link to the sub-item list; onClick sends it to
			// SubTransActivity while transDetail is set.
			TextView parentTitle=(TextView)this.findViewById(R.id.parent_title);
			parentTitle.setText(getString(R.string.sub_trans));
			
			TextView parentNameText=(TextView)this.findViewById(R.id.trans_parent_name_text);
			parentNameText.setText(getString(R.string.query_sub_trans));
		}
	}
	
	/**
	 * Joins member names, each followed by a comma: members A and B show "A,B,"; an empty list
	 * shows nothing.
	 */
	private void refreshMemberText(){
		String text=new String();
		for(Teacher mt:memberList)
		{
			text+=mt.name;
			text+=",";
		}
		TextView memberText=(TextView)this.findViewById(R.id.trans_member_text);
		memberText.setText(text);
	}
	
	/**
	 * Created with the activity on the main thread, so messages posted from SaveThread run
	 * onSaveResult there.
	 */
	private SaveHandler saveResultHandler=new SaveHandler(this);
	/**
	 * Written by SaveThread before it posts its message, and read by onSaveResult after that
	 * message arrives.
	 */
	private boolean saveResult;
	
	/**
	 * Non-null while a save runs; onClick ignores every click until onSaveResult clears it, so a
	 * second save cannot start.
	 */
	private SaveThread saveThread;
	private void onSaveResult(){
		// Cleared first so clicks work again whatever the outcome.
		saveThread=null;
		RelativeLayout rlayout=(RelativeLayout) this.findViewById(R.id.root_rlayout);
		LoadingUtility.removeLoading(rlayout);
		// Left with the back key while saving: no dialog on the closed screen.
		if(isFinishing())return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(saveResult){
			builder.setMessage(getString(R.string.add_trans_successed));
		}
		else{
			builder.setMessage(getString(R.string.add_trans_failed));
		}
		
		builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Success closes the form; on failure it stays open with the entered values so the
				// user can save again.
				if(TransNewActivity.this.saveResult)
					TransNewActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Checks the inputs in order and stops at the first failure with a toast; only after that does
	 * it show the loading overlay and start the background save.
	 */
	private void save(){
		EditText titleEdt=(EditText)this.findViewById(R.id.title_edt);
		if(titleEdt.getText().toString().length()==0){
			utility.showToast(this, R.string.trans_title_null);
			return;
		}
		
		EditText describeEdt=(EditText)this.findViewById(R.id.trans_describe_edt);
		if(describeEdt.getText().toString().length()==0){
			utility.showToast(this, R.string.trans_desc_null);
			return;
		}
		
		EditText questionEdt=(EditText)this.findViewById(R.id.question_edt);
		// Full-width commas count as commas. Non-empty text needs at least one: "a，b" passes as
		// "a,b", while "ab" is rejected. Empty text is allowed.
		String notifyText=questionEdt.getText().toString().replace("，", ",");
		if(notifyText.length()>0){
			if(notifyText.indexOf(",")==-1){
				utility.showToast(this, R.string.trans_question_no_span);
				return;
			}
		}
		
		RelativeLayout rlayout=(RelativeLayout) this.findViewById(R.id.root_rlayout);
		// The overlay covers the form until onSaveResult removes it.
		LoadingUtility.addLoading(this,rlayout);
		saveThread=new SaveThread();
		saveThread.start();
	}
	
	@Override
	public void onClick(View source) {
		// Blocks every row, back included, while saveThread runs.
		if(saveThread!=null)return;
		int viewId=source.getId();
		switch (viewId) {
		case R.id.top_back:
			finish();
			break;
		case R.id.top_save:
			if(transDetail==null){
				save();
			}
			break;
		case R.id.trans_type:
			if(transDetail==null){
				Intent intent = new Intent(this, TransTypeActivity.class);
				// Hands this activity and the current type over by key; onTransTypeChanged is
				// where a new choice is stored.
				ActivityDataMap.addActivityData(TransTypeActivity.TRANS_TYPE_CALLBACK, this);
				ActivityDataMap.addActivityData(TransTypeActivity.TRANS_TYPE_KEY, transType);
				startActivity(intent);
			}
			break;
		case R.id.trans_begin_date:
			if(transDetail==null){
				onShowDatePicker(beginDate,R.id.trans_begin_date_text);
			}
			break;
		case R.id.trans_begin_time:
			if(transDetail==null){
				onShowTimePicker(beginTime,R.id.trans_begin_time_text);
			}
			break;
		case R.id.trans_end_date:
			if(transDetail==null){
				onShowDatePicker(endDate,R.id.trans_end_date_text);
			}
			break;
		case R.id.trans_end_time:
			if(transDetail==null){
				onShowTimePicker(endTime,R.id.trans_end_time_text);
			}
			break;
		case R.id.trans_alert:
			if(transDetail==null){
				Intent intent2 = new Intent(this, TransAlertActivity.class);
				// The index goes in the Intent, but the callback goes through ActivityDataMap,
				// since an Activity reference cannot be put in an Intent extra.
				intent2.putExtra("alertIndex", alertIndex);
				ActivityDataMap.addActivityData(TransAlertActivity.TRANS_ALERT_CALLBACK, this);
				startActivity(intent2);
			}
			break;
		case R.id.trans_parent:
			// Detail mode opens the item's sub-items and passes the viewed member on. Create mode
			// opens the parent picker with the current parent, possibly null, so it can mark it.
			if(transDetail!=null){
				Intent intent = new Intent(this, SubTransActivity.class);
				if(otherMemberID!=null && otherMemberID.length()!=0)
					intent.putExtra("otherMemberID", otherMemberID);
				ActivityDataMap.addActivityData("SUB_TRANS_PARENT_KEY",transDetail);
             	startActivity(intent);
			}
			else{
				Intent intent2 = new Intent(this, TransSelectParentActivity.class);
				ActivityDataMap.addActivityData(TransSelectParentActivity.TRANS_PARENT_KEY,parentTrans);
				ActivityDataMap.addActivityData(TransSelectParentActivity.TRANS_PARENT_CALLBACK, this);
				startActivity(intent2);
			}
			break;
		case R.id.trans_member:
			if(transDetail==null){
				Intent intent3 = new Intent(this, SelectMemberActivity.class);
				// Passes memberList itself; onSelectMemberFinished then replaces the field with
				// the list it receives.
				ActivityDataMap.addActivityData("SELECT_MEMBERS", memberList);
				ActivityDataMap.addActivityData("SELECT_MEMBERS_CALLBACK", this);
				startActivity(intent3);
			}
			break;
		default:
			break;
		}
	}
	
	//显示日期对话框
	private void onShowDatePicker(Calendar tmpCalendar,int resId) {
		DateSetListener dsl=new DateSetListener();
		dsl.calendar=tmpCalendar;
		dsl.resid=resId;
		// Opens at the Calendar's current date. Calendar.MONTH is zero-based, as DatePickerDialog
		// expects, so no +1 is needed.
		Dialog dialog = new DatePickerDialog(this,dsl, tmpCalendar.get(Calendar.YEAR),
				tmpCalendar.get(Calendar.MONTH), tmpCalendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	//日期对话框监听器
	private class DateSetListener implements DatePickerDialog.OnDateSetListener {
		public Calendar calendar;
		public int resid;
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			calendar.set(year, monthOfYear, dayOfMonth);

			TextView dateText=(TextView)findViewById(resid);
			dateText.setText(dateFormat.format(calendar.getTime()));
		}
	}
	
	//显示时间对话框
	private void onShowTimePicker(Calendar tmpCalendar,int resId) {
		TimeSetListener tsl=new TimeSetListener();
		tsl.calendar=tmpCalendar;
		tsl.resid=resId;
		// 24-hour mode, matching the HH:mm label.
		Dialog dialog = new TimePickerDialog(this,tsl, tmpCalendar.get(Calendar.HOUR_OF_DAY),
				tmpCalendar.get(Calendar.MINUTE), true);
		dialog.show();
	}
	
	//时间对话框监听器
	private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		public Calendar calendar;
		public int resid;
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);

			TextView timeText=(TextView)findViewById(resid);
			timeText.setText(timeFormat.format(calendar.getTime()));
		}
	}

	@Override
	public void onSelectMemberFinished(List<Teacher> teacherList) {
		// Replaces the list instead of merging it; the new list is what SaveThread sends.
		memberList=teacherList;
		refreshMemberText();
	}

	public void onAlertChanged(int index){
		TextView alertText=(TextView)this.findViewById(R.id.trans_alert_text);
		// Only the index is kept; SaveThread looks the alert up again for its minute, hour and
		// day.
		alertIndex=index;
		TransAlert.alert a=TransAlert.getAlertByIndex(index);
		alertText.setText(a.title);
	}
	
	public void onTransTypeChanged(TransType tt){
		transType=tt;
		TextView typeText=(TextView)this.findViewById(R.id.trans_type_text);
		typeText.setText(transType.name);
	}
	
	public void onParentTransChanged(Transaction pt){
		// Kept for FDBSXID, and passed back to the picker next time so it can mark the row.
		parentTrans=pt;
		TextView parentText=(TextView)this.findViewById(R.id.trans_parent_text);
		parentText.setText(pt.name);
	}

	/**
	 * Runs off the main thread. It builds the request, waits on the web service, then posts
	 * message 1 to SaveHandler on both the success path and the JSON-error path, so the overlay is
	 * removed either way.
	 */
	private class SaveThread extends Thread{

		@Override
		public void run() {
			super.run();
			JSONObject jsonObj=new JSONObject();
			try {
				EditText titleEdt=(EditText)findViewById(R.id.title_edt);
				jsonObj.put("SXMC", titleEdt.getText().toString());
				EditText describeEdt=(EditText)findViewById(R.id.trans_describe_edt);
				jsonObj.put("SXJJ", describeEdt.getText().toString());
				EditText tagEdt=(EditText)findViewById(R.id.trans_tag_edt);
				jsonObj.put("BQ", tagEdt.getText().toString());
				// Start joins beginDate's date and beginTime's time; with a start time of 09:30
				// this gives the date label's text followed by " 09:30".
				jsonObj.put("QSSJ", dateFormat.format(beginDate.getTime())+" "+timeFormat.format(beginTime.getTime()));
				jsonObj.put("JZSJ", dateFormat.format(endDate.getTime())+" "+timeFormat.format(endTime.getTime()));
				TransAlert.alert a=TransAlert.getAlertByIndex(alertIndex);
				// Sent as "minute,hour,day"; an alert of 5 minutes gives "5,0,0".
				jsonObj.put("TX", a.minute+","+a.hour+","+a.day);
				jsonObj.put("DBSXID", "");
				jsonObj.put("ZT", "0");
				EditText questionEdt=(EditText)findViewById(R.id.question_edt);
				jsonObj.put("YDXX", questionEdt.getText().toString().replace("，", ","));
				// The creator is the signed-in user, read from settings rather than from
				// memberList.
				jsonObj.put("BZRID", SysbsSetting.getUserId(TransNewActivity.this));
				jsonObj.put("BZR", SysbsSetting.getUserName(TransNewActivity.this));
				if(parentTrans==null)
					jsonObj.put("FDBSXID", "");
				else
					jsonObj.put("FDBSXID", parentTrans.id);
				Switch publicSwitch=(Switch)findViewById(R.id.is_public_switch);
				jsonObj.put("SFGK", (publicSwitch.isChecked()?"1":"0"));
				Switch importantSwitch=(Switch)findViewById(R.id.is_important_switch);
				jsonObj.put("isXM", (importantSwitch.isChecked()?"1":"0"));
				
				jsonObj.put("SXLBID", "" + transType.id);
				
				// Member ids, each followed by a comma: ids 3 and 8 give "3,8,"; a null or empty
				// list sends "".
				if(memberList!=null && memberList.size()!=0){
					String text=new String();
					for(int i=0;i<memberList.size();i++)
					{
						text+=memberList.get(i).id;
						text+=",";
					}
					jsonObj.put("JSDAIDs", text);
				}
				else
					jsonObj.put("JSDAIDs", "");
			} catch (JSONException e) {
				e.printStackTrace();
				// Reported like a failed web call, so the dialog shows the failure message.
				saveResult=false;
				saveResultHandler.sendEmptyMessage(1);
				return;
			}
			
			SysbsWebService ws=new SysbsWebService();
			// Blocking call; its result is stored before the message is sent, so onSaveResult
			// reads the final value.
			saveResult=ws.addTrans(jsonObj.toString());
			
			saveResultHandler.sendEmptyMessage(1);
		}
		
	}
	
    /**
     * Static with an explicit activity reference; handleMessage ignores the message content, so
     * any message ends the save.
     */
    static class SaveHandler extends Handler 
    {        
    	private TransNewActivity transNewActivity;
    	
    	SaveHandler(TransNewActivity tnActivity)
        {
    		transNewActivity=tnActivity;
        }
        
        @Override        
        public void handleMessage(Message msg) 
        {
        	transNewActivity.onSaveResult();
        }
    }
}
