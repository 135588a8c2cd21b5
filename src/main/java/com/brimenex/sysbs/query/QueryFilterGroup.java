/*
 * Group filter holding the chosen group id, which is written under the fixed key QzID rather than
 * dbID; reset restores defaultGroupID.
 */
package com.brimenex.sysbs.query;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryFilterGroup extends QueryFilterItem {
	String groupID = "";
	String defaultGroupID = "";
	@Override
	public void Put2Json(JSONObject jsonObj) {
		try {
			jsonObj.put("QzID", groupID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		groupID = defaultGroupID;
	}

}
