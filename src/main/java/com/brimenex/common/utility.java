/*
 * Static helpers: a holder for one process-wide push-message listener, a copy of an asset file
 * into a directory, and short toasts.
 */
package com.brimenex.common;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class utility 
{
	static IPushMessageListener pushMessageListener = null;
	public static void setPushMessageListener(IPushMessageListener listener)
	{
		pushMessageListener = listener;
	}
	
	public static IPushMessageListener getPushMessageListener()
	{
		return pushMessageListener;
	}
	
	/**
	 * The target is path + fileName joined with no separator, so path must end with one; force
	 * overwrites an existing file. mkdir creates only the last directory level. Any error is
	 * printed and swallowed, so the caller gets no signal.
	 */
	public static void copyAssetsFileIfNotExist(Context context, String path, String fileName,boolean force)
	{
		// 如果目标文件已经存在，则不再复制
		if (!force && new File(path + fileName).exists())
		{
			return;
		}
		// 创建目录
		File f = new File(path);
		if (!f.exists())
		{
			f.mkdir();
		}
		// 复制文件
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = context.getAssets().open(fileName);
			os = new FileOutputStream(path + fileName);
			byte[] buffer = new byte[1024];
			int length;
			// Copies in chunks of up to 1024 bytes until read returns -1.
			while ((length = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, length);
			}
			os.flush();
			os.close();
			is.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			// 出错时也关闭两个流
			try
			{
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void showToast(Context context,CharSequence message)
	{
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void showToast(Context context,int resid)
	{
		// Resolves the string resource first with context.getString.
		Toast toast = Toast.makeText(context, context.getString(resid), Toast.LENGTH_SHORT);
		toast.show();
	}
}
