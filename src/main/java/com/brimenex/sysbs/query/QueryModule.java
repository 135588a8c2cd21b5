/*
 * Query module holding its name, ids and filters; FilterActivity uses the filters' list order as
 * row positions.
 */
package com.brimenex.sysbs.query;

import java.util.ArrayList;
import java.util.List;

public class QueryModule {
    public String name;
    public String id;
    public String likePara;
    public List<QueryFilterItem> filterList;
    public QueryModule(){
    	filterList = new ArrayList<QueryFilterItem>();
    }
}
