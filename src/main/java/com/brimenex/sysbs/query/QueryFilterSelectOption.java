/*
 * One choice: name is shown to the user, and value is sent in the query.
 */
package com.brimenex.sysbs.query;

public class QueryFilterSelectOption {
    public String name;
    public String value;
}
