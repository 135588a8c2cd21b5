/*
 * Holds one group's fields and a process-wide static array of all groups, loaded from a web
 * service. refreshGroup starts a worker thread that fetches the current user's group list and
 * posts to a Handler created on the caller's thread. That Handler parses the JSON array into Group
 * objects, swaps them into groupArray and passes the result code to the callback. The two lookups
 * scan groupArray linearly by id and return -1 or null when it is not loaded or no id matches.
 */
package com.brimenex.sysbs.group;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brimenex.common.WebServiceStringResult;
import com.brimenex.sysbs.SysbsSetting;
import com.brimenex.sysbs.SysbsWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group 
{
	public String id;
	public String creator;
	public String creatorId;
	public String name;
	
	public interface GroupRefreshResult
	{
		public void onGroupRefreshResult(int result);
	}
	/**
	 * The handler is built here on the calling thread, so it binds to that thread's Looper. The
	 * call must come from a thread with a Looper, such as the UI thread, and the callback runs
	 * there.
	 */
	public static void refreshGroup(Context context, GroupRefreshResult refreshResult)
	{
		RefershThread thread = new RefershThread();
		thread.refershHandler = new RefershHandler();
		thread.refershHandler.groupRefreshResult = refreshResult;
		thread.context = context;
		thread.start();
	}
	
	/**
	 * Stays null until the first successful parse, and readers treat null as nothing loaded.
	 */
	public static Group[] groupArray = null;
	
    public static int getGroupIndexById(String gid)
    {
    	if (groupArray != null)
    	{
    		for (int i = 0; i < groupArray.length; i++)
    		{
    			if (groupArray[i].id.equals(gid))
    			{
    				return i;
    			}
    		}
    		
    		return -1;
    	}
    	
    	return -1;
    }
	
    public static Group getGroupById(String gid)
    {
    	if (groupArray != null)
    	{
    		for (int i = 0; i < groupArray.length; i++)
    		{
    			if (groupArray[i].id.equals(gid))
    			{
    				return groupArray[i];
    			}
    		}
    		
    		return null;
    	}
    	
    	return null;
    }
    
	private static class RefershThread extends Thread
	{
		public Context context = null;
		public RefershHandler refershHandler = null;
		
		@Override
		public void run() 
		{
			super.run();
			 
			SysbsWebService ws = new SysbsWebService();
			// The result is stored before the message is sent, so handleMessage can read it when
			// it runs.
			refershHandler.refreshWSResult = ws.getGrouList(SysbsSetting.getUserId(context));
			refershHandler.sendEmptyMessage(1);
		}
	}
	
	static class RefershHandler extends Handler
	{
		public GroupRefreshResult groupRefreshResult = null;
		public WebServiceStringResult refreshWSResult = null;
		
		@Override
		public void handleMessage(Message msg) 
		{	
			try 
			{	
				JSONArray jsonArray = new JSONArray(refreshWSResult.webServiceResult);
		    	Group[] groups = new Group[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++)
			    {    				
			    	JSONObject jsonObj = (JSONObject) jsonArray.get(i);
			    	Group g = new Group();
                    g.id = jsonObj.getString("qzid");
                    g.creator = jsonObj.getString("creator");
                    g.creatorId = jsonObj.getString("cjrid");
                    g.name = jsonObj.getString("qzmc");
                    
                    groups[i] = g;
			    }		
			    
			    // Replaced only after every element parses, so a JSON error leaves the previous
			    // array in place.
			    groupArray = groups;
			} 
			catch (JSONException e) 
			{
				// Forces a nonzero code, so the callback reports failure even if the service call
				// itself succeeded.
				refreshWSResult.result = 1;
				e.printStackTrace();

			} 
			
			if (groupRefreshResult != null)
			{
				groupRefreshResult.onGroupRefreshResult(refreshWSResult.result);
			}
		}
	}
}
