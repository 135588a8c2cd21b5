/*
 * Choice filter: selectedIndex points into optionList, with -1 meaning none. The user sees the
 * option's name, while Put2Json sends its value.
 */
package com.brimenex.sysbs.query;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryFilterSelect extends QueryFilterItem {
	public final static int INVALID_FILTER_ITEM_SELECT = -1;
	public int selectedIndex = INVALID_FILTER_ITEM_SELECT;
	public int defaultSelectedIndex = INVALID_FILTER_ITEM_SELECT;
	public List<QueryFilterSelectOption> optionList;
	public QueryFilterSelect(){
		optionList = new ArrayList<QueryFilterSelectOption>();
	}
	@Override
	public void Put2Json(JSONObject jsonObj) {
		try {
			// With no choice, an empty string is sent under dbID rather than leaving the key out.
			if(selectedIndex == INVALID_FILTER_ITEM_SELECT){
				jsonObj.put(dbID, "");
			}else {
				QueryFilterSelectOption option = optionList.get(selectedIndex);
				jsonObj.put(dbID, option.value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		selectedIndex = defaultSelectedIndex;
	}

}
