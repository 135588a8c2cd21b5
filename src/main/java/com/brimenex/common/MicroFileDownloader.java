/*
 * Downloads several URLs at once, one AsyncTask each, and gathers the bytes of each into a result
 * array indexed by the URL's position. It hands the whole array to the callback once every slot is
 * filled. A failed download still fills its slot, with a fresh DownloadResult left as constructed,
 * so the callback fires even when some downloads fail.
 */
package com.brimenex.common;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MicroFileDownloader
{
	private IDownloadCallBack.DownloadResult[]	downloadResults;
	private IDownloadCallBack	downloadCallback;
	
	/**
	 * Returns 0 in every case; with an empty array no task starts and the callback never fires.
	 * The index travels to the task as a string and is parsed back there.
	 */
	public int	startDownloader(String[] urls, IDownloadCallBack callback)
	{
		downloadResults = new IDownloadCallBack.DownloadResult[urls.length];
		downloadCallback = callback;
		for(int i=0;i<urls.length;i++)
		{
			DownLoadTask task = new DownLoadTask();
			task.execute(urls[i],String.valueOf(i));
		}
		
		return 0;
	}
	
	/**
	 * Runs on each task's background thread; completion is found by scanning for null, e.g. with 3
	 * URLs and slots 0 and 2 filled the scan stops at 1 and nothing is reported.
	 */
	private void onDownloadResult(int index,IDownloadCallBack.DownloadResult dr)
	{
		// 记录单个文件的下载结果
		downloadResults[index] = dr;
		
		int i;
		for(i=0;i<downloadResults.length;i++ )
		{
			if(downloadResults[i]==null)
			{
				break;
			}
		}

		// 全部下载完成
		if(i==downloadResults.length)
		{
			if(downloadCallback!=null)
			{
				downloadCallback.onDownloadResult(downloadResults);
			}
		}
	}
	
	private class DownLoadTask extends AsyncTask<String, Integer, String> 
	{
		private IDownloadCallBack.DownloadResult	downloadResult;
		private int		index;

		@Override
		protected String doInBackground(String... url) 
		{
			downloadResult = new IDownloadCallBack.DownloadResult();
			index = Integer.parseInt(url[1]);
			URL imageUrl;
			try 
			{
				imageUrl = new URL(url[0]);
			} catch (MalformedURLException e2) 
			{
				e2.printStackTrace();
				onDownloadResult(index,downloadResult);
				return null;
			}

			HttpURLConnection urlConn = null;
			try 
			{
				urlConn = (HttpURLConnection) imageUrl.openConnection();
				if(urlConn == null)
				{
					onDownloadResult(index,downloadResult);
					return null;
				}
				urlConn.setDoInput(true);
				urlConn.connect();
				InputStream is = urlConn.getInputStream();
				if(is!=null)
				{
					ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int rc = 0;
					// Reads at most 100 bytes per call into the 1024-byte buffer, until read
					// returns -1 or 0.
					while ((rc = is.read(buff, 0, 100)) > 0) 
					{
						swapStream.write(buff, 0, rc);
					}
					// result is set to 0 only on this path, after the whole body was read.
					downloadResult.result = 0;
					downloadResult.data = swapStream.toByteArray();
					onDownloadResult(index,downloadResult);
					is.close();
				}
				else
				{
					onDownloadResult(index,downloadResult);
				}
				
			} catch (IOException e) 
			{
				e.printStackTrace();
				onDownloadResult(index,downloadResult);
			} finally
			{
				// 出错时也释放连接及其输入流
				if (urlConn != null)
					urlConn.disconnect();
			}
			
			return null;
		}
	}
}
