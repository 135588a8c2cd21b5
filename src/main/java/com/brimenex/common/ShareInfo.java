/*
 * Static helpers that read and write one string in a named private SharedPreferences file. A null
 * context makes a read give "" rather than defaultValue and makes a write do nothing.
 */
package com.brimenex.common;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareInfo 
{
	public static String getSharedPreferencesValue(Context context,String Name,String key,String defaultValue)
	{	
		if(context==null)
		{
			return "";
		}
		SharedPreferences shareInfo = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
		return shareInfo.getString(key, defaultValue);
	}
	
	public static void saveSharedPreferencesValue(Context context,String Name,String key,String value)
	{
		if(context==null)
		{
			return;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(Name,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}
}
