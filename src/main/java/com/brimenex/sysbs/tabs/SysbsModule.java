/*
 * Plain holder for a module's id, title and image text.
 */
package com.brimenex.sysbs.tabs;

public class SysbsModule {
	public String id;
	public String title;
	public String image;
}
