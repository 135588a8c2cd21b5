/*
 * Holds one transaction record as public fields and builds a list of them from a JSON array of
 * objects. getTransFromJson fills one Transaction per element, in array order; most keys are
 * required, and three optional ones fall back to a default when absent.
 */
package com.brimenex.sysbs.trans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
	public static final int TRANS_STATE_ALL = -1;
	public static final int TRANS_STATE_ON = 0;
	public static final int TRANS_STATE_OFF = 1;
	public static final int TRANS_STATE_COMPLETED = 2;
	public static final int TRANS_STATE_TODO = 3;
	
	public String id;
	public String name;
	public String startTime;
	public String endTime;
	public String desc;
	public String questionString;
	public String tag;
	public String typeString;
	public boolean isPublic;
	public boolean isImportant;
	public String alertString;
	public String numberString;
	public String parentProjectName;
	public String parentProjectID;
	public int state;					// 0开启 1关闭， 2完成   
	public String questionReplyString;
	public String teacherName;
	
	/**
	 * A missing required key ends parsing: the JSONException is printed and the records read
	 * before it are returned, so a bad third element yields a list of two, and text that is not a
	 * JSON array yields an empty list.
	 */
	static ArrayList<Transaction> getTransFromJson(String jsonString) {
		ArrayList<Transaction> transArray = new ArrayList<Transaction>(); 
		try {
			JSONArray jsonArray;
			jsonArray = new JSONArray(jsonString);
			for (int i=0; i<jsonArray.length(); i++) {
				JSONObject jsonObj = (JSONObject)jsonArray.get(i);
				Transaction t = new Transaction();
				t.id = jsonObj.getString("dbsxid");
				t.name = jsonObj.getString("sxmc");
				t.startTime = jsonObj.getString("qssj"); 
				t.endTime = jsonObj.getString("jzsj");
				t.desc = jsonObj.getString("sxjj");  
				t.questionString = jsonObj.getString("ydxx");  
				t.tag = jsonObj.getString("bq");  
				t.typeString = jsonObj.getString("sxlb");  
				// Only the exact string "1" counts as public; any other value gives false.
				t.isPublic = jsonObj.getString("sfgk").equals("1");
				
				try {
					t.isImportant = jsonObj.getString("isxm").equals("1");
				} catch (JSONException e) {
					t.isImportant = false;
				}
				t.alertString = jsonObj.getString("txsjs");  
				t.numberString = jsonObj.getString("jsxms");  
				t.parentProjectName = jsonObj.getString("fsxmc");
				t.parentProjectID = jsonObj.getString("fdbsxid");
				
				// Parsed without a catch, so a non-numeric value throws NumberFormatException out
				// of this method instead of ending the loop like a missing key.
				t.state = Integer.parseInt(jsonObj.getString("zt"));  
				
				try {
					t.questionReplyString = jsonObj.getString("ydje");
				} catch (JSONException e) {
					t.questionReplyString = "";
				}
				
				try {
					t.teacherName = jsonObj.getString("jsxm");
				} catch (JSONException e) {
					t.teacherName = "";
				}
				
				transArray.add(t);
			}
			return transArray;
		}  catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return transArray;
	}
}
