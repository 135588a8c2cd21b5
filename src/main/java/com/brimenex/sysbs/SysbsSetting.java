/*
 * Stores and reads app settings in ShareInfo shared-preference groups: the server address, the
 * login verification mode, the user's identity and the home-screen image list. The two
 * server-address methods use a static context set by setAppContext, so setAppContext must run
 * before either of them; every other accessor takes its context as a parameter. Integer settings
 * are saved as decimal strings and parsed back on read.
 */
package com.brimenex.sysbs;

import android.content.Context;

import com.brimenex.common.ShareInfo;

public class SysbsSetting {
	
	/**
	 * Used only by the two server-address methods; it stays null until setAppContext is called.
	 */
	private static Context appContext;
	
	public static void setAppContext(Context context) {
		appContext = context;
	}
	
	public static String sysbsServerAddr() {
		return ShareInfo.getSharedPreferencesValue(appContext, "server", "addr", "mis.school.example/");
	}
	
	
	public static void setSysbsServerAddr(String addr) {
		ShareInfo.saveSharedPreferencesValue(appContext, "server", "addr", addr);
	}
	
	public final static int LOGIN_VERIFY_PASSWORD = 0;
	public final static int LOGIN_VERIFY_GESTURE = 1;
	
	//获取用户登录验证的方式 0 为密码验证方式， 1为手势密码验证方式
	public static int getLoginVerifyType(Context context) {
		// With nothing saved, the default "0" gives LOGIN_VERIFY_PASSWORD; a saved value that is
		// not a decimal integer makes Integer.parseInt throw NumberFormatException.
		String verifyType = ShareInfo.getSharedPreferencesValue(context, "verify", "type", "0");
		return Integer.parseInt(verifyType);
	}
	
	public static void setLoginVerifyType(int verifyType, Context context) {
		ShareInfo.saveSharedPreferencesValue(context, "verify", "type", String.valueOf(verifyType));
	}
	
	public static String getUserLoginName(Context context) {
		return ShareInfo.getSharedPreferencesValue(context, "user", "LoginName", "");
	}

	public static void setUserLoginName(Context context, String userName) {
		ShareInfo.saveSharedPreferencesValue(context, "user", "LoginName", userName);
	}
	
	public static String getUserName(Context context) {
		return ShareInfo.getSharedPreferencesValue(context, "user", "name", "");
	}

	public static void setUserName(Context context, String userName) {
		ShareInfo.saveSharedPreferencesValue(context, "user", "name", userName);
	}
	
	public static String getUserId(Context context) {
		return ShareInfo.getSharedPreferencesValue(context, "user", "id", "");
	}

	public static void setUserId(Context context, String id) {
		ShareInfo.saveSharedPreferencesValue(context, "user", "id", id);
	}
	
	
	public final static String CREATEBBS_OPR = "add";
	public final static String REPLYBBS_OPR = "reply";
	
	public final static String BBSCODE = "8300001";
	public static String QUERY_XML_NAME = "query.xml";
	public static String MODULE_CODE_URL = "servlet/showpage?eventID=62002&&ume_res=xxquery.d&&code=";
	public static String ADDR_BOOK_URL = "servlet/showpage?eventID=62005&&ume_res=txl.d";
	public static String	 MAIN_IMG_URL = "servlet/showpage?eventID=62006&&ume_res=indexpic.d&&id=";
	
	/**
	 * With nothing saved the count is 4; as with the verify type, a non-numeric saved value throws
	 * from parseInt.
	 */
	public static int getMainImgCount(Context context) {
		String count = ShareInfo.getSharedPreferencesValue(context, "MainImage", "count", "4");
		
		return Integer.parseInt(count);
	}
	
	/**
	 * Saved as a decimal string, so getMainImgCount can parse it back.
	 */
	public static void setMainImgCount(Context context, int count) {
		ShareInfo.saveSharedPreferencesValue(context, "MainImage", "count", "" + count);
	}
	
	public static String getMainImg(Context context, int index) {
		// Each image URL sits in the same "MainImage" group as the count and is keyed by its
		// position, so index 2 reads key "index2".
		String indexString = "index" + index;
		
		return ShareInfo.getSharedPreferencesValue(context, "MainImage", indexString, "");
	}
	
	public static void setMainImg(Context context, int index, String url) {
		String indexString = "index" + index;
		
		ShareInfo.saveSharedPreferencesValue(context, "MainImage", indexString, url);
	}
	
	public static String getMainImgId(Context context, int index) {
		// Image ids use their own key prefix in the same group, so they never collide with the URL
		// keys: index 2 reads "MainImgId2".
		String indexString = "MainImgId" + index;
		
		return ShareInfo.getSharedPreferencesValue(context, "MainImage", indexString, "");
	}
	
	public static void setMainImgId(Context context, int index, String id) {
		String indexString = "MainImgId" + index;
		
		ShareInfo.saveSharedPreferencesValue(context, "MainImage", indexString, id);
	}
	
	/**
	 * Positions 0, 1 and 2 map to the first three bundled drawables. Every other index, including
	 * negatives and anything from 3 up, falls through to main_img4, so index 7 returns
	 * R.drawable.main_img4.
	 */
	public static int getDefaultMainImg(int  index) {
		int id;
		switch(index) {
		case 0:
			id = R.drawable.main_img1;
		break;
		case 1:
			id = R.drawable.main_img2;
		break;
		case 2:
			id = R.drawable.main_img3;
		break;
		default:
			id = R.drawable.main_img4;
		}

		return id;
	}
}
