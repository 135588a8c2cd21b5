/*
 * Plain holder for one shortcut entry; callers read and write its public fields directly.
 */
package com.brimenex.sysbs.shortcut;

public class ShortCutNode {
	
	public String id;
	public String title;
	public String content;
	public String segue;
	public boolean selected;
	
}
