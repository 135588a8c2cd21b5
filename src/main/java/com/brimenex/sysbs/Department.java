/*
 * Holds an institution's id and name with the list of its teachers, empty at start.
 */
package com.brimenex.sysbs;

import java.util.ArrayList;
import java.util.List;

public class Department
{
	public String id;
	public String name;
	// 该机构下的老师列表
	public List<Teacher> teacherList = new ArrayList<Teacher>();
}
