/*
 * Sends web-service requests to the configured server through native methods in the SysbsJni
 * library. Each public method joins the server prefix with one of the service paths and passes
 * that URL, with its own arguments, to a native overload of the same name. Where the native call
 * returns an int, 0 means success and the wrapper turns it into a boolean; the other native calls
 * return a WebServiceStringResult that is passed back unchanged. Some methods first build JSON
 * request bodies and route them through query or queryAllTrans. The URL is built on every call
 * from SysbsSetting, so SysbsSetting.setAppContext must have run before any request.
 */
package com.brimenex.sysbs;

import android.util.Log;

import com.brimenex.common.WebServiceStringResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SysbsWebService {
	
    static {
        // The libraries load once, when the class is first initialized. A missing library raises
        // UnsatisfiedLinkError at that point, before any method can run.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("bdpush_V1_0");
        System.loadLibrary("SysbsJni"); //最后处理
    }
    
    static String WS_LOGIN_ADDR = "services/Login.jws";
    static String WS_BASE_DATA_ADDR = "services/BaseData.jws?wsdl";
    static String WS_RC_ADDR = "services/RC.jws";
    static String WS_NOTE_ADDR = "services/Note.jws";
    static String WS_BBS_ADDR = "services/BBS.jws";
    
    public WebServiceStringResult refreshMainImg() {
        String url = getWebServiceProfix() + WS_LOGIN_ADDR;
        return refreshMainImg(url);
    }

    /**
     * The three forum methods share the BBS service path; bbsAddPic hands the raw image bytes to
     * native code along with the JSON.
     */
    public WebServiceStringResult getBbsID() {
        String url = getWebServiceProfix() + WS_BBS_ADDR;
        return getBbsID(url);
    }

    public WebServiceStringResult bbsAddPic(String json, byte imageByte[]) {
        String url = getWebServiceProfix() + WS_BBS_ADDR;
        return bbsAddPic(url, json, imageByte);
    }

    public WebServiceStringResult newBbs(String json) {
        String url = getWebServiceProfix() + WS_BBS_ADDR;
        return newBbs(url, json);
    }

    public WebServiceStringResult checkIntroductionUpdate() {
        String url = getWebServiceProfix() + WS_LOGIN_ADDR;
        return checkIntroductionUpdate(url);
    }

    public WebServiceStringResult login(String userId, String password) {
        String url = getWebServiceProfix() + WS_LOGIN_ADDR;
        return login(url, userId, password);
    }

    public WebServiceStringResult getSchollCalendarMonth(String month) {
        String url = getWebServiceProfix() + WS_RC_ADDR;
        return getSchollCalendarMonth(url, month);
	}

    public WebServiceStringResult getWorkLog(String userId, String month) {
        String url = getWebServiceProfix() + WS_NOTE_ADDR;
        return getWorkLog(url, userId, month);
	}
	

	public WebServiceStringResult getWorkLogById(String workLogId) {
        String url = getWebServiceProfix() + WS_NOTE_ADDR;
		return getWorkLogById(url, workLogId);
	}


	public boolean saveWorkLog(String jsonSTring) {
        String url = getWebServiceProfix() + WS_NOTE_ADDR;		
        // Only a native status of 0 maps to true. Any other code, negative or positive, is
        // reported as failure, and the code itself is discarded.
        return saveWorkLog(url, jsonSTring) == 0 ? true : false;
	}


	public WebServiceStringResult getGrouList(String userId) {
        String url = getWebServiceProfix() + WS_BASE_DATA_ADDR;		
        return getGrouList(url, userId);
	}
	

	public boolean deleteGroup(String groupId) {
        String url = getWebServiceProfix() + WS_BASE_DATA_ADDR;		
        return deleteGroup(url, groupId) == 0 ? true : false;
	}


	public WebServiceStringResult getAllMembers() {
        String url = getWebServiceProfix() + WS_BASE_DATA_ADDR;		
        return getAllMembers(url);
	}


	public boolean commitGroup(String jsonString) {
        String url = getWebServiceProfix() + WS_BASE_DATA_ADDR;		
        return commitGroup(url, jsonString) == 0 ? true : false;
	}


	public WebServiceStringResult getGroupInfoById(String groupId) {
        String url = getWebServiceProfix() + WS_BASE_DATA_ADDR;		
        return getGroupInfoById(url, groupId);
	}


	public WebServiceStringResult getNotices(String userId, int pageIndex) {
        String url = getWebServiceProfix() + WS_NOTE_ADDR;	
        // Logs the full notices URL at info level. The page number goes to native code as a
        // decimal string.
        Log.i("------", url);
        return getNotices(url, userId, String.valueOf(pageIndex));
	}


	public WebServiceStringResult query(String baseInfo, String filterInfo) {
        String url = getWebServiceProfix() + WS_BASE_DATA_ADDR;	
        Log.i("----", url);
        return query(url, baseInfo, filterInfo);
	}


	public WebServiceStringResult queryInfoTrans(String userId) {
        String url = getWebServiceProfix() + WS_RC_ADDR;	
        return queryInfoTrans(url, userId);
	}


	public WebServiceStringResult getTransType() {
        String url = getWebServiceProfix() + WS_RC_ADDR;	
        return getTransType(url);
	}


	public boolean addTrans(String jsonSTring) {
        String url = getWebServiceProfix() + WS_RC_ADDR;	
        return addTrans(url, jsonSTring) == 0 ? true : false;
	}


	public boolean doTransCompleted(String userId, String transId) {
        String url = getWebServiceProfix() + WS_RC_ADDR;	
        return doTransCompleted(url, userId, transId) == 0 ? true : false;
	}


	public boolean doTransQuestion(String userId, String transId,
			String reply) {
        String url = getWebServiceProfix() + WS_RC_ADDR;	
        return doTransQuestion (url, userId, transId, reply) == 0 ? true : false;
	}


	public boolean postBaiduInfoToServer(String userId, String bUserId, String bChannelId) {
        String url = getWebServiceProfix() + WS_LOGIN_ADDR;	
        return postBaiduInfoToServer(url, userId, bUserId, bChannelId) == 0 ? true : false;
	}


	public WebServiceStringResult getTransCalendar(String userId, String month) {
        String url = getWebServiceProfix() + WS_RC_ADDR;	
        return getTransCalendar(url, userId, month);
	}


	public WebServiceStringResult getAllParentTrans(String userId) {
		// Both JSON bodies go through query to the base-data service. Here the filter sends an
		// empty "FDBSXID" and "zt" set to "0"; getSubTrans below sends the parent id in "FDBSXID"
		// and no "zt".
		JSONObject jsonBaseObj = new JSONObject();
		try {
			jsonBaseObj.put("bdcode", "8000005");
			jsonBaseObj.put("JSDAID", userId);
			jsonBaseObj.put("LikePara", "");
			jsonBaseObj.put("SortField", "");
			jsonBaseObj.put("PageSize", "-1");
			jsonBaseObj.put("CurPage", "-1");		
		} catch (JSONException e) {
			// On JSONException only the stack trace is printed, and the request still goes out
			// with whatever fields were already set.
			e.printStackTrace();
		}
		
		JSONObject jsonFilterObj = new JSONObject();
		try {
			jsonFilterObj.put("FDBSXID", "");
			jsonFilterObj.put("zt", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return query(jsonBaseObj.toString(), jsonFilterObj.toString());
	}


	/**
	 * Uses the same base fields as getAllParentTrans, with bdcode "8000004". org.json's put drops
	 * the key when the value is null, so a null parentTransId sends an empty filter object.
	 */
	public WebServiceStringResult getSubTrans(String parentTransId, String userId) {
		JSONObject jsonBaseObj = new JSONObject();
		try {
			jsonBaseObj.put("bdcode", "8000004");
			jsonBaseObj.put("JSDAID", userId);
			jsonBaseObj.put("LikePara", "");
			jsonBaseObj.put("SortField", "");
			jsonBaseObj.put("PageSize", "-1");
			jsonBaseObj.put("CurPage", "-1");		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject jsonFilterObj = new JSONObject();
		try {
			jsonFilterObj.put("FDBSXID", parentTransId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return query(jsonBaseObj.toString(), jsonFilterObj.toString());
	}


	/**
	 * Sends a single JSON object to the RC service. PageSize is fixed at "10" and CurPage is
	 * pageIndex as text, so pageIndex 3 sends "3".
	 */
	public WebServiceStringResult queryAllTrans(int pageIndex, String startTime,
			String endTime, int state, String timeType, String userId, String initiatorId) {
        String url = getWebServiceProfix() + WS_RC_ADDR;	
    	JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("JSDAID", userId);
			jsonObj.put("PageSize", "10");
			jsonObj.put("CurPage", "" + pageIndex);
			jsonObj.put("Bdate", startTime);
			jsonObj.put("Edate", endTime);
			jsonObj.put("sjtype", timeType);
			jsonObj.put("Bdate", startTime);	
			jsonObj.put("BZRID", initiatorId);
			// A state of -1 sends an empty "zt"; any other state is sent as text, so state 2
			// becomes "2".
			if (state != -1) {
				jsonObj.put("zt", "" + state);
			} else {
				jsonObj.put("zt", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return queryAllTrans(url, jsonObj.toString());
	}


	/**
	 * Every native method takes the full service URL as its first argument. Those returning int
	 * use 0 for success, which is how the wrappers above read them.
	 */
	private  native WebServiceStringResult login(String url, String userId,String password);

	/**
	 * Unlike the other native overloads, this one is public, so a caller can pass its own URL
	 * instead of using the getTransCalendar wrapper.
	 */
	public native WebServiceStringResult getTransCalendar(String url, String userId, String month);

	private  native WebServiceStringResult queryAllTrans(String url, String jsonBaseObj);

	private  native int addTrans(String url, String jsonSTring);

	private native WebServiceStringResult query(String url, String baseInfo, String filterInfo);

	private  native WebServiceStringResult getTransType(String url);

	private  native WebServiceStringResult queryInfoTrans(String url, String userId);

	private  native WebServiceStringResult getNotices(String url, String userId, String pageIndex);

	private  native WebServiceStringResult getGroupInfoById(String url, String groupId);

	private  native WebServiceStringResult getAllMembers(String url);

	private  native int commitGroup(String url, String jsonString);

	private  native WebServiceStringResult getGrouList(String url, String userId);

	private  native int deleteGroup(String url, String groupId);

	private  native WebServiceStringResult getWorkLogById(String url, String workLogId);

	private  native WebServiceStringResult getWorkLog(String url, String userId, String month);

	private native int saveWorkLog(String url, String jsonSTring);

	private  native WebServiceStringResult getSchollCalendarMonth(String url, String month);

	private  native int postBaiduInfoToServer(String url, String userId, String bUserId, String bChannelId);

	private  native int doTransQuestion(String url, String userId, String transId, String reply);

	private  native int doTransCompleted(String url, String userId, String transId);

	private  native WebServiceStringResult checkIntroductionUpdate(String url);

	private  native WebServiceStringResult newBbs(String url, String json);

	private  native WebServiceStringResult bbsAddPic(String url, String json, byte[] byteArray);

	private  native WebServiceStringResult getBbsID(String url);

	private  native WebServiceStringResult refreshMainImg(String url);


	
	/**
	 * The server address is read again on each call, so an address saved through
	 * setSysbsServerAddr applies to the next request. Service paths are appended with no
	 * separator, so the stored address must end in "/" for the URL to be well formed.
	 */
	String getWebServiceProfix() {
		return "http://" + SysbsSetting.sysbsServerAddr();
	}
}
