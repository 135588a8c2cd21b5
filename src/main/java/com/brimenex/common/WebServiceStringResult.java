/*
 * Pairs a call's status code with its raw response text; LoginActivity treats a non-zero result as
 * a failed call.
 */
package com.brimenex.common;

public class WebServiceStringResult
{
	public int result;
	public String webServiceResult;
	
	public WebServiceStringResult(int ret,String wsRet)
	{
		result = ret;
		webServiceResult = wsRet;
	}
}
