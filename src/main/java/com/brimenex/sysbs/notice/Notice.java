/*
 * Plain data for one notice, filled from web-service JSON fields.
 */
package com.brimenex.sysbs.notice;

public class Notice {

	public String id;
	public String title;
	public String time;
	public String contentUrl;
	public String imageUrl;
	public String publicer;
	public boolean isTop;
}
