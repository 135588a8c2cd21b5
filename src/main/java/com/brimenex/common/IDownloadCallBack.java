/*
 * Reports the results of a batch of downloads, one result per requested URL in request order.
 */
package com.brimenex.common;

/**
 * 回调函数中的DownloadResult[]与要求下载的url是一一对应的，包括顺序
 * result为0表示成功
 * */
public interface IDownloadCallBack
{
  abstract void onDownloadResult(DownloadResult[] downloadResults);

  static class DownloadResult 
  {
    /**
     * Starts at -1 and is 0 on success. data holds the downloaded bytes.
     */
    public int result = -1;
    public byte[] data = null;
  }
}
