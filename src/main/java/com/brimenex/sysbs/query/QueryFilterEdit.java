/*
 * Text filter: Put2Json writes the typed value under dbID, and reset restores defaultValue.
 */
package com.brimenex.sysbs.query;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryFilterEdit extends QueryFilterItem {
	public String value = "";
	public String defaultValue = "";
	@Override
	public void Put2Json(JSONObject jsonObj) {
		try {
			jsonObj.put(dbID, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset() {
		value = defaultValue;
	}

}
