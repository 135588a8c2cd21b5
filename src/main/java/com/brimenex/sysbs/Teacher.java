/*
 * Plain holder for one teacher's id, name, department id, phone and selection flag.
 */
package com.brimenex.sysbs;

import com.brimenex.common.WebServiceStringResult;

public class Teacher {
	public String id;
	public String name;
	public String departmentId;
	public String phone;
	public boolean selected = false;
	WebServiceStringResult r;
}
