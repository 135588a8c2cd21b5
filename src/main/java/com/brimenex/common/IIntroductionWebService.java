package com.brimenex.common;

/**
 * 引导图片的来源由实现类提供
 * */
public interface IIntroductionWebService {
  /**
   * 在非UI线程中运行，返回的webServiceResult是引导图片列表的json数组字符串
   * */
  WebServiceStringResult checkIntroductionUpdate();
}
