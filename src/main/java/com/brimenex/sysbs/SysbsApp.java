/*
 * Application subclass that gives its application context to SysbsSetting when the process starts.
 */
package com.brimenex.sysbs;

import com.baidu.frontia.FrontiaApplication;

public class SysbsApp extends FrontiaApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		SysbsSetting.setAppContext(this.getApplicationContext());
	}
}
