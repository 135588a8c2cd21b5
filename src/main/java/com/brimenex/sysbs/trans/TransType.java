/*
 * Holds a type's numeric id and its display name.
 */
package com.brimenex.sysbs.trans;

public class TransType {
	public TransType(int typeid,String typename){
		id=typeid;
		name=typename;
	}
	
	int id;
	String name;
}
