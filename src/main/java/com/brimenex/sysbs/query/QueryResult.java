/*
 * Plain holder for one query result: three text lines, image and web links, and a phone.
 */
package com.brimenex.sysbs.query;

public class QueryResult {
	public String id;
    public String text1;
    public String text2;
    public String text3;
    public String imageUrl;
    public String webUrl;
    public String phone;
}
