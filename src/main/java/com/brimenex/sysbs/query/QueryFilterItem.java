/*
 * Base of the query filters; type decides which subclass FilterActivity casts to, so it must match
 * the subclass. Put2Json writes the current value, and reset restores the default.
 */
package com.brimenex.sysbs.query;

import org.json.JSONObject;

public abstract class QueryFilterItem {
    public static final int FILTER_TYPE_EDIT   = 0;
    public static final int FILTER_TYPE_SELECT = 1;
    public static final int FILTER_TYPE_TIME   = 2;
    public static final int FILTER_TYPE_GROUP  = 3;
    public int type;
    public String name;
    public String dbID;
    public abstract void Put2Json(JSONObject jsonObj);
    public abstract void reset();
}
