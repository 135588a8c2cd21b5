/*
 * Holds one introduction image: its display type, the full path used to show it, and its short
 * name.
 */
package com.brimenex.common;

public class IntroductionImage {
  /**对应webservice的istop，其值是IntroductionSetting.INTRODUCTION_SHOW_ALL表示所有都显示，否则显示的是图片资讯*/
  public int type;
  /**view的文件路径,这个才是最有用的*/
  public String imageName;
  /**服务器中多个图片中唯一区分的短文件名,当服务器取的图片都直接含有imageName，这个可能放的只是短文件名*/
  public String imageShortName;
}
