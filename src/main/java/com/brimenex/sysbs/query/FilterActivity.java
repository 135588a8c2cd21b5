/*
 * Lets the user edit the filters of one QueryModule, received through ActivityDataMap, and applies
 * them to the QueryView that opened the screen. createFilterViews inflates one row per filter in
 * list order and gives each row the id 500 plus its position, so onFilterViewClick can map a tap
 * back to its filter. Select and group choices wait in two arrays, and edit and time values wait
 * in the row text, until save copies them into the model and calls refreshOnFilterChanged. Back
 * discards them, while reset writes defaults into the model at once.
 */
package com.brimenex.sysbs.query;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.utility;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.group.Group;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FilterActivity extends Activity implements View.OnClickListener {
	public final static String FILTER_QUERY_KEY = "FILTER_QUERY_KEY";
	public final static String FILTER_QUERY_ACTIVITY_KEY = "FILTER_QUERY_ACTIVITY_KEY";
	/**
	 * Row ids are this value plus the filter's list position, so the third filter gets 502;
	 * onClick tests the toolbar ids first, so these must not clash with them.
	 */
	private final static int FILTER_VIEW_BEGIN_ID = 500;
	private LinearLayout filterParentView;
	private QueryModule queryModule;
	private QueryView queryView;
	/**
	 * Indexed like queryModule.filterList; an entry stays null for a type that createFilterViews
	 * does not handle.
	 */
	private View[] filterViews;
	/**
	 * Pending option index for each select filter, -1 for none; only save copies it into the
	 * model.
	 */
	private int[] queryFilterSelectIndex;
	/**
	 * Pending group id for each group filter; null or empty means no group is chosen.
	 */
	private String[] groupFilterSelectId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.query_filter_activity);
		// The caller must put both entries before starting this activity. They are removed in
		// finish().
		queryModule = (QueryModule) ActivityDataMap.getActivityData(FILTER_QUERY_KEY);
		queryView = (QueryView) ActivityDataMap.getActivityData(FILTER_QUERY_ACTIVITY_KEY);
		filterParentView = (LinearLayout) findViewById(R.id.filter_items_Layout);
		findViewById(R.id.top_back).setOnClickListener(this);
		findViewById(R.id.top_save).setOnClickListener(this);
		findViewById(R.id.top_reset).setOnClickListener(this);
		// Needs queryModule, so it must run after the map lookups above.
		createFilterViews();
	}

	@Override
	public void finish() {
		super.finish();
		// The entries go when the screen closes; a screen only recreated (e.g. on rotation) still finds them.
		ActivityDataMap.removeActivityData(FILTER_QUERY_KEY);
		ActivityDataMap.removeActivityData(FILTER_QUERY_ACTIVITY_KEY);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.top_back:
			finish();
			break;
		case R.id.top_save:
			save();
			break;
		case R.id.top_reset:
		    reset();
			break;
		default:
			// Any other id belongs to a filter row; edit rows get no click listener, so only
			// select, time and group rows arrive here.
			onFilterViewClick(id);
			break;
		}
	}
	/**
	 * Position of the row whose dialog is open. It is set before the dialog shows and read by the
	 * dialog's listeners, which fire later.
	 */
	private int curSelectedItem = -1;
	private void onFilterViewClick(int id){
		// The range check drops ids outside the rows; with 4 filters, only ids 500 to 503 pass.
		if (id >= FILTER_VIEW_BEGIN_ID && id < FILTER_VIEW_BEGIN_ID + queryModule.filterList.size()) {
			curSelectedItem = id - FILTER_VIEW_BEGIN_ID;
			QueryFilterItem filterItem = queryModule.filterList.get(curSelectedItem);
			switch (filterItem.type) {
			case QueryFilterItem.FILTER_TYPE_SELECT:
			{
				QueryFilterSelect queryFilterSelect = (QueryFilterSelect)filterItem;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);  
				builder.setTitle(filterItem.name);
				String[] items = new String[queryFilterSelect.optionList.size()];
				int i = 0;
				for(QueryFilterSelectOption option:queryFilterSelect.optionList){
					items[i++] = option.name;
				}
				// A pending index of -1 leaves no item checked.
				builder.setSingleChoiceItems(items, queryFilterSelectIndex[curSelectedItem], new SelectClickListener());
				builder.create().show();  
			}
				break;
			case QueryFilterItem.FILTER_TYPE_TIME:
			{
				// Starts the picker on the date now in the row text, so a second pick begins where
				// the first one left off.
				Calendar c = getFilterTime(curSelectedItem);
				DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						TextView tv = (TextView)filterViews[curSelectedItem].findViewById(R.id.time_text);
						// DatePicker months are 0-based, so month 2 is written as 03; this text is
						// the only store of the pending date until save.
						tv.setText(new StringBuilder().append(year).append("-")
													.append(timePrefixZero(monthOfYear + 1)).append("-")
													.append(timePrefixZero(dayOfMonth))
													.toString());
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
				break;
			case QueryFilterItem.FILTER_TYPE_GROUP:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				builder.setTitle(filterItem.name);
				// When groups are not loaded, no dialog opens: a toast shows and a refresh is
				// requested, so a later tap can list the groups.
				if(Group.groupArray == null){
					utility.showToast(this, R.string.no_group_data);
					Group.refreshGroup(this, null);
				}else{
					if(Group.groupArray.length == 0){
						utility.showToast(this, R.string.no_group);
					}else {
						String[] items = new String[Group.groupArray.length];
						for(int i = 0; i < Group.groupArray.length; ++i){
							items[i] = Group.groupArray[i].name;
						}
						// Stays -1, with nothing checked, when no group has been chosen yet.
						int selectIndex = -1;
						String groupID = groupFilterSelectId[curSelectedItem]; 
						if(groupID != null && groupID.length() != 0){
							selectIndex = Group.getGroupIndexById(groupID);
						}
						builder.setSingleChoiceItems(items, selectIndex, new GroupClickListener());
						builder.create().show(); 
					}
				}
			}
				break;
			}
		}
	}
	/**
	 * Pads to two digits: 3 gives 03, and 12 stays 12.
	 */
	private String timePrefixZero(int tm){
		return tm < 10 ? "0" + tm : ""+ tm;
	}
	/**
	 * Parses the row's yyyy-MM-dd text; if parsing fails, the calendar keeps the current date and
	 * time.
	 */
	private Calendar getFilterTime(int index){
		TextView tv = (TextView)filterViews[index].findViewById(R.id.time_text);
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			c.setTime(sdf.parse(tv.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return c;
	}
	private void save(){
		int index = 0;
		// index follows filterList in the same order that createFilterViews used, so it matches
		// each row and pending slot.
		for(QueryFilterItem filterItem:queryModule.filterList){
			switch (filterItem.type) {
			case QueryFilterItem.FILTER_TYPE_EDIT:
			{
				TextView tv = (TextView) filterViews[index].findViewById(R.id.edit_text);
				QueryFilterEdit queryFilterEdit = (QueryFilterEdit)filterItem;
				queryFilterEdit.value = tv.getText().toString();
			}
				break;
			case QueryFilterItem.FILTER_TYPE_SELECT:
			{
				QueryFilterSelect queryFilterSelect = (QueryFilterSelect)filterItem;
				queryFilterSelect.selectedIndex = queryFilterSelectIndex[index];
			}
				break;
			case QueryFilterItem.FILTER_TYPE_TIME:
			{
				QueryFilterTime queryFilterTime = (QueryFilterTime)filterItem;
				queryFilterTime.time = getFilterTime(index);
			}
				break;
			case QueryFilterItem.FILTER_TYPE_GROUP:
			{
				QueryFilterGroup groupFilterSelect = (QueryFilterGroup)filterItem;
				groupFilterSelect.groupID = groupFilterSelectId[index];
			}
				break;
			}
			++index;
		}
		// The queryView field still holds its reference, so the refresh reaches the view even
		// after finish has removed the map entries.
		finish();
		queryView.refreshOnFilterChanged();
	}
	private void createFilterViews(){
		filterViews = new View[queryModule.filterList.size()];
		// All three arrays are sized to the full list so that slots line up with positions, even
		// though each type uses only one of them.
		queryFilterSelectIndex = new int[queryModule.filterList.size()];
		groupFilterSelectId = new String[queryModule.filterList.size()];
		LayoutInflater inflater = LayoutInflater.from(this);
		int index = 0;
		for(QueryFilterItem filterItem:queryModule.filterList){
			switch (filterItem.type) {
			case QueryFilterItem.FILTER_TYPE_EDIT:
			{
				QueryFilterEdit queryFilterEdit = (QueryFilterEdit)filterItem;
				
				RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.filter_edit, null);
				TextView tv = (TextView) view.findViewById(R.id.edit_text);
				tv.setText(queryFilterEdit.value);
				
				TextView nameText = (TextView) view.findViewById(R.id.name_text);
				nameText.setText(queryFilterEdit.name);
				
				// Edit rows get an id but no listener; save reads their text directly.
				view.setId(FILTER_VIEW_BEGIN_ID + index);
				filterViews[index] = view;
				filterParentView.addView(view);
			}
				break;
			case QueryFilterItem.FILTER_TYPE_SELECT:
			{
				QueryFilterSelect queryFilterSelect = (QueryFilterSelect)filterItem;
				queryFilterSelectIndex[index] = queryFilterSelect.selectedIndex;
				RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.filter_select, null);
				TextView tv = (TextView)view.findViewById(R.id.name_text);
				tv.setText(new StringBuilder().append(queryFilterSelect.name).append(":").toString());
				// With an index of -1, the selected text keeps the layout's own value.
				if(queryFilterSelect.selectedIndex != QueryFilterSelect.INVALID_FILTER_ITEM_SELECT){
					TextView selectedText = (TextView) view.findViewById(R.id.selected_text);
					selectedText.setText(queryFilterSelect.optionList.get(queryFilterSelect.selectedIndex).name);
				}
				
				view.setId(FILTER_VIEW_BEGIN_ID + index);
				view.setOnClickListener(this);
				filterViews[index] = view;
				filterParentView.addView(view);
			}
				break;
			case QueryFilterItem.FILTER_TYPE_TIME:
			{
				
				QueryFilterTime queryFilterTime = (QueryFilterTime)filterItem;
				RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.filter_time, null);
				TextView tv = (TextView)view.findViewById(R.id.name_text);
				tv.setText(queryFilterTime.name);
				TextView timeText = (TextView)view.findViewById(R.id.time_text);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				timeText.setText(sdf.format(queryFilterTime.time.getTime()));
				
				view.setId(FILTER_VIEW_BEGIN_ID + index);
				view.setOnClickListener(this);
				filterViews[index] = view;
				filterParentView.addView(view);
			}
				break;
			case QueryFilterItem.FILTER_TYPE_GROUP:
			{
				QueryFilterGroup groupFilterSelect = (QueryFilterGroup)filterItem;
				groupFilterSelectId[index] = groupFilterSelect.groupID;
				// Group rows reuse the select layout; only the dialog and the stored value differ.
				RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.filter_select, null);
				TextView tv = (TextView)view.findViewById(R.id.name_text);
				tv.setText(new StringBuilder().append(groupFilterSelect.name).append(":").toString());
				if(groupFilterSelect.groupID != null && groupFilterSelect.groupID.length() != 0){
					Group g = Group.getGroupById(groupFilterSelect.groupID);
					TextView selectedText = (TextView)view.findViewById(R.id.selected_text);
					selectedText.setText(g.name);
				}
				
				view.setId(FILTER_VIEW_BEGIN_ID + index);
				view.setOnClickListener(this);
				filterViews[index] = view;
				filterParentView.addView(view);
			}
				break;

			default:
				break;
			}
			// Incremented for every item, handled or not, so positions stay aligned with
			// filterList.
			++index;
		}
	}
	/**
	 * Calls each model item's reset(), which changes the model at once rather than on save. It
	 * then reloads the pending arrays and row texts from the model, and unlike createFilterViews
	 * it blanks the selected text when nothing is chosen.
	 */
	void reset(){
		int index = 0;
		for(QueryFilterItem filterItem:queryModule.filterList){
			filterItem.reset();
			switch (filterItem.type) {
			case QueryFilterItem.FILTER_TYPE_EDIT:
			{
				TextView tv = (TextView) filterViews[index].findViewById(R.id.edit_text);
				QueryFilterEdit queryFilterEdit = (QueryFilterEdit)filterItem;
				tv.setText(queryFilterEdit.value);
			}
				break;
			case QueryFilterItem.FILTER_TYPE_SELECT:
			{
				QueryFilterSelect queryFilterSelect = (QueryFilterSelect)filterItem;
				queryFilterSelectIndex[index] = queryFilterSelect.selectedIndex;
				if(queryFilterSelect.selectedIndex != QueryFilterSelect.INVALID_FILTER_ITEM_SELECT){
					TextView tv = (TextView) filterViews[index].findViewById(R.id.selected_text);
					tv.setText(queryFilterSelect.optionList.get(queryFilterSelect.selectedIndex).name);
				}else{
					((TextView) filterViews[index].findViewById(R.id.selected_text)).setText("");
				}
			}
				break;
			case QueryFilterItem.FILTER_TYPE_TIME:
			{
				QueryFilterTime queryFilterTime = (QueryFilterTime)filterItem;
				TextView tv = (TextView) filterViews[index].findViewById(R.id.time_text);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				tv.setText(sdf.format(queryFilterTime.time.getTime()));
			}
				break;
			case QueryFilterItem.FILTER_TYPE_GROUP:
			{
				QueryFilterGroup groupFilterSelect = (QueryFilterGroup)filterItem;
				groupFilterSelectId[index] = groupFilterSelect.groupID;
				if(groupFilterSelect.groupID != null && groupFilterSelect.groupID.length() != 0){
					Group g = Group.getGroupById(groupFilterSelect.groupID);
					TextView tv = (TextView) filterViews[index].findViewById(R.id.selected_text);
					tv.setText(g.name);
				}else{
					((TextView) filterViews[index].findViewById(R.id.selected_text)).setText("");
				}
			}
				break;
			}
			++index;
		}
	}
	/**
	 * Records the tapped option as the pending choice and shows its name; the model stays
	 * untouched until save.
	 */
	private class SelectClickListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
		    queryFilterSelectIndex[curSelectedItem] = which;
		    dialog.dismiss();  
		    QueryFilterSelect queryFilterSelect = (QueryFilterSelect)queryModule.filterList.get(curSelectedItem);
		    TextView tv = (TextView) filterViews[curSelectedItem].findViewById(R.id.selected_text);
		    tv.setText(queryFilterSelect.optionList.get(which).name);
		}
		
	}
	/**
	 * which indexes Group.groupArray as it was listed when the dialog was built; the listener
	 * stores that group's id and shows its name.
	 */
	private class GroupClickListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			groupFilterSelectId[curSelectedItem] = Group.groupArray[which].id;
			dialog.dismiss();
			TextView tv = (TextView)filterViews[curSelectedItem].findViewById(R.id.selected_text);
			tv.setText(Group.groupArray[which].name);
		}
	}
}
