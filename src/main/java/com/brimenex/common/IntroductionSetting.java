/*
 * Keeps the introduction image list and display type in static fields and persists both in an XML
 * file in the app's files directory. Each getter first loads the file if nothing is cached.
 * Loading first copies a default file and any listed image files from assets when they are
 * missing. setIntroduction and setIntroductionType change the cache and rewrite the file. The
 * state is static and unsynchronized, so every caller in the process shares one copy.
 */
package com.brimenex.common;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntroductionSetting {
  /**
   * Holds the parsed list, which stays null until a successful read and is reset to null after a
   * failed one.
   */
  private static IntroductionImage[] allImage = null;
  /**把所有的引导图片都显示出来*/
  public static int INTRODUCTION_SHOW_ALL = 0;
  /**仅仅显示图片资讯*/
  public static int INTRODUCTION_SHOW_HEADLINE = 1;
  static int curType = -1;//-1表示还未从xml文件中读取
  public static final String xmlFileName = "introduction.xml";//存放type的xml文件

  public static IntroductionImage[] getAllIntroductionImages(Context context) {
    if (allImage == null) {
      boolean successed = readFromXml(context);
      if (!successed)//读文件出错
        return null;
    }
    return allImage;
  }

  public static IntroductionImage[] getIntroductionImages(Context context) {
    if (allImage == null) {
      boolean successed = readFromXml(context);
      if (!successed)//读文件出错
        return null;
    }
    int length = 0;
    for (int i = 0; i < allImage.length; i++) {
      IntroductionImage image = allImage[i];
      // Filtering example: with image types [0, 1, 1] and curType 1, length is 2 and only the last
      // two images are returned. With curType 0, all three are returned.
      if (curType != INTRODUCTION_SHOW_ALL) {//显示简单类型
        if (image.type == curType)
          length++;
      } else
        length++;
    }

    // The returned array shares its image objects with the cache, so changing a field on one
    // changes the cached entry too.
    IntroductionImage[] images = new IntroductionImage[length];//每次都创建新数组，而非在allImage中移除多余的
    int index = 0;
    for (int i = 0; i < allImage.length; i++) {
      IntroductionImage image = allImage[i];
      if (curType != INTRODUCTION_SHOW_ALL) {//显示简单类型
        if (image.type == curType)
          images[index++] = image;
      } else
        images[index++] = image;
    }
    return images;
  }

  /**
   * 如果读取xml文件出错，返回INTRODUCTION_SHOW_HEADLINE图片资讯
   * */
  public static int getCurIntroductionType(Context context) {
    // A failed read leaves curType at -1, so the next call tries the file again instead of caching
    // the fallback.
    if (curType == -1) {
      boolean successed = readFromXml(context);
      if (!successed)//读文件出错，只显示图片资讯
        return INTRODUCTION_SHOW_HEADLINE;
    }
    return curType;
  }

  public static void setIntroductionType(int type, Context context) {
    // The file is rewritten only when the type actually changes.
    if (curType != type) {
      curType = type;
      saveToXml(context);
    }
  }

  public static void setIntroduction(IntroductionImage[] images, int type, Context context) {
    // Replaces the cached list outright. The array is kept as passed, and the file is rebuilt from
    // it.
    allImage = images;
    curType = type;
    saveToXml(context);
  }

  /**
   * 获取xml文件（相当于SharedPreferences）的路径
   * <br>初始化xml文件
   * */
  private static String getXmlPath(Context context) {
    String xmlPath = context.getFilesDir().getPath() + "/";
    // Copies the default file from assets only when none exists yet. The path is therefore always
    // parseable on first run, and a saved file is never overwritten.
    utility.copyAssetsFileIfNotExist(context, xmlPath, xmlFileName, false);//初始化文件
    xmlPath += xmlFileName;
    return xmlPath;
  }

  private static boolean readFromXml(Context context) {
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(getXmlPath(context));
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(fin);
      Element ele = doc.getDocumentElement();//根节点为introduction

      NodeList nl = ele.getElementsByTagName("item");
      // The array is sized to the number of item elements, so an empty list yields an empty array,
      // not null.
      allImage = new IntroductionImage[nl.getLength()];
      for (int i = 0; i < nl.getLength(); i++) {
        Element elemAppInfo = (Element) nl.item(i);

        IntroductionImage ii = new IntroductionImage();
        Element nameElement = (Element) elemAppInfo.getElementsByTagName("type").item(0);
        ii.type = Integer.parseInt(nameElement.getTextContent());

        nameElement = (Element) elemAppInfo.getElementsByTagName("image").item(0);
        ii.imageShortName = nameElement.getTextContent();

        String imageDir = context.getFilesDir().getPath() + "/";
        // Each listed image is also copied from assets when missing, so the default file can name
        // images bundled with the app.
        utility.copyAssetsFileIfNotExist(context, imageDir, ii.imageShortName, false);//初始化文件
        ii.imageName = imageDir + ii.imageShortName;

        //添加到数组中
        allImage[i] = ii;
      }

      // show_type is read after the items. If it is absent or not a number, the whole read fails
      // and the cache is cleared.
      Element nameElement = (Element) ele.getElementsByTagName("show_type").item(0);
      curType = Integer.parseInt(nameElement.getTextContent());

      fin.close();
    } catch (Exception e) {
      e.printStackTrace();
      allImage = null;//解析到一半出错时，不留下含空项的数组
      return false;
    } finally {
      try {
        if (fin != null)
          fin.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return true;
  }

  private static void saveToXml(Context context) {
    String xml = new String();
    xml += "<introduction>";
    xml += "<show_type>" + curType + "</show_type>";

    // Nothing is written while no list is cached. Until a list exists, a type change is kept only
    // in memory.
    if (allImage != null) {
      for (int i = 0; i < allImage.length; i++) {
        IntroductionImage image = allImage[i];
        xml += "<item>";
        xml += "<type>" + image.type + "</type>";
        //文件名来自服务器，转义xml特殊字符
        xml += "<image>" + String.valueOf(image.imageShortName).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;") + "</image>";
        xml += "</item>";
      }
      xml += "</introduction>";
      try {
        FileOutputStream fos = new FileOutputStream(getXmlPath(context));
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        // getBytes uses the platform's default charset.
        bos.write(xml.getBytes());
        bos.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
