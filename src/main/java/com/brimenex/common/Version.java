/*
 * Tells whether the app is running for the first time at its installed version, by comparing
 * versionName with the one saved in the "Version" preferences under "CurrentVersion".
 */
package com.brimenex.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

public class Version
{
	static boolean	firstRun;
	/**
	 * Once inited is set, later calls return the cached answer for the life of the process, even
	 * though the stored version has already been overwritten.
	 */
	static boolean	inited = false;
	// 判断本次运行是否是以此版本首次运行
	public static boolean	isCurrentVersionFirstRun(Context context)
	{
		if(inited)
		{
			return firstRun;
		}
		else
		{
			inited = true;
		}
		
		String v = ShareInfo.getSharedPreferencesValue(context, "Version", "CurrentVersion", "");
		PackageManager packageManager = context.getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// The new version is saved before the comparison; on a fresh install the stored ""
			// differs from the versionName, so the first call reports true.
			ShareInfo.saveSharedPreferencesValue(context, "Version", "CurrentVersion", packageInfo.versionName);
			
			firstRun = !packageInfo.versionName.equals(v);
			return firstRun;
		} catch (NameNotFoundException e)
		{
			// If the package can't be looked up, it counts as a first run.
			firstRun = true;
			return true;
		}
	}
}
