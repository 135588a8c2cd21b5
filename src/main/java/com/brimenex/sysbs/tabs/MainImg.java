package com.brimenex.sysbs.tabs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One banner image of the home page: its image URL and the banner id that its page is opened with.
 */
public class MainImg {
	public String path;
	public String codeId;

	// 解析服务器返回的首页图片列表，出错时返回空列表
	public static ArrayList<MainImg> string2MainImgArray(String jsonString) {
		ArrayList<MainImg> list = new ArrayList<MainImg>();
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				MainImg mainImg = new MainImg();
				mainImg.path = jsonObj.getString("path");
				mainImg.codeId = jsonObj.getString("id");
				list.add(mainImg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}
}
