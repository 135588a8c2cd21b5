/*
 * Checks for new introduction images and saves them locally. checkUpdate starts a thread that asks
 * the web service for a JSON list and parses it into webImages. It then compares the short names
 * with the stored list and starts a download only when they differ. The downloader calls
 * onDownloadResult, which writes each image under the files directory. Only when every download
 * and write succeeds does it store the list in IntroductionSetting with type
 * INTRODUCTION_SHOW_ALL. webImages is the state shared between the check thread and the download
 * callback.
 */
package com.brimenex.common;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在后台线程中检查引导图片是否有更新，有更新则下载并保存到IntroductionSetting
 * */
public class IntroductionUpdater implements IDownloadCallBack {
  IIntroductionWebService webService = null;
  IntroductionImage[] webImages;//用来保存当前从web上获取的值，如果成功下载了，再设置到IntroductionSetting
  MicroFileDownloader downloader;
  Context curContext;

  /**
   * 启动后台线程检查引导图片是否有更新
   * */
  public void checkUpdate(IIntroductionWebService ws, Context c) {
    webService = ws;
    curContext = c;
    CheckUpdateThread checkUpdateThread = new CheckUpdateThread();
    checkUpdateThread.start();
  }

  /**
   * 下载所有图片，结果在onDownloadResult中返回
   * */
  private void downloadImages(IntroductionImage[] images) {
    // URLs follow the order of images. Results come back in that same order, which lets
    // onDownloadResult pair result i with webImages[i].
    downloader = new MicroFileDownloader();
    String[] urls = new String[images.length];
    for (int i = 0; i < images.length; i++) {
      urls[i] = images[i].imageName;
    }
    downloader.startDownloader(urls, this);
  }

  /**把webservice返回的json数组解析为图片列表，出错或为空时返回null*/
  private IntroductionImage[] parseWebServiceResult(String wsString) {
    IntroductionImage[] images;
    if (wsString.length() == 0)
      images = null;
    else {
      try {
        JSONArray jsonArray = new JSONArray(wsString);

        if (jsonArray.length() == 0)//没有最新版本
          images = null;
        else {
          //建立新数组
          images = new IntroductionImage[jsonArray.length()];
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);

            IntroductionImage ii = new IntroductionImage();
            ii.imageName = jsonObject.getString("picpath");

            String nameString = ii.imageName;
            // The short name is the part after the last slash; for example, "dir/b.png" gives
            // "b.png".
            int index = nameString.lastIndexOf("/");
            // A path with no slash rejects the whole list, not just this entry.
            if (index == -1)
              return null;
            ii.imageShortName = nameString.substring(index + 1);

            // istop is read as a string and then parsed to an int.
            ii.type = Integer.parseInt(jsonObject.getString("istop"));

            //添加到数组中
            images[i] = ii;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
        images = null;
      }
    }
    return images;
  }

  /**
   * webImages与原来的是否相同*/
  private boolean isSameImages(IntroductionImage[] webImages) {
    IntroductionImage[] introductionImages = IntroductionSetting.getAllIntroductionImages(curContext);
    // A local list that cannot be read, or one of a different length, counts as different. For
    // example, three stored images against two from the server trigger a download.
    if (introductionImages == null || webImages.length != introductionImages.length)//本地文件读不出时也算不同
      return false;
    for (int j = 0; j < introductionImages.length; j++) {
      IntroductionImage localImage = introductionImages[j];
      IntroductionImage webImage = webImages[j];//服务器中下载到的数组
      boolean found = false;
      // Only short names at the same index are compared, so the same images in a new order count
      // as a change.
      if (webImage.imageShortName.equals(localImage.imageShortName)) {
        found = true;
      }
      if (!found) {//相应位置上的图片不同
        return false;
      }
    }
    return true;
  }

  @Override
  public void onDownloadResult(DownloadResult[] downloadResults) {
    //检查是否成功下载
    for (int i = 0; i < downloadResults.length; i++) {
      // A single failed download drops the whole update, before any file is written.
      if (downloadResults[i].result != 0)
        return;
    }
    //成功下载，设置值,同时设置imageName文件名
    String path = curContext.getFilesDir().getPath() + "/";
    for (int i = 0; i < downloadResults.length; i++) {
      IntroductionImage image = webImages[i];
      // imageName changes from the server path to the local file path before the list is saved.
      image.imageName=path+image.imageShortName;
      try {
        FileOutputStream fos = new FileOutputStream(image.imageName);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
          bos.write(downloadResults[i].data);
        } finally {
          bos.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
        // A write failure stops before setIntroduction, so the stored list keeps its old entries.
        // Files already written stay on disk.
        return;
      }
    }
    // The display type is always set to show all images after an update.
    IntroductionSetting.setIntroduction(webImages, IntroductionSetting.INTRODUCTION_SHOW_ALL, curContext);
  }

  private class CheckUpdateThread extends Thread {
    @Override
    public void run() {
      super.run();
      WebServiceStringResult wsResult = webService.checkIntroductionUpdate();
      // Only a zero result is parsed, and any other result ends the check silently.
      if (wsResult.result == 0) {//网络方式没有错
        webImages = parseWebServiceResult(wsResult.webServiceResult);
        if (webImages != null && !isSameImages(webImages))//不同
        {
          downloadImages(webImages);
        }
      }
    }
  };
}
