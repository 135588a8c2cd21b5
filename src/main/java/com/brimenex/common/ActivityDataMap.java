/*
 * Holds one process-wide map of string keys to objects behind static methods, so one activity can
 * leave an object for another to pick up and remove. A put on an existing key replaces its value.
 */
package com.brimenex.common;

import java.util.HashMap;

/**
 * 用来在activity之间传递数据,activity可以将一定的数据放到这儿
 * 比如有的数据只是当前activity和创建的activity需要用,就没必要放到设置中了
 * */
public class ActivityDataMap {
  private static HashMap<String, Object> hashmap=new HashMap<String,Object>();
  
  public static void addActivityData(String key,Object data) {  
    hashmap.put(key, data);
  }
  
  public static Object getActivityData(String key) {
    return hashmap.get(key);
  }
  
  public static void removeActivityData(String key) {
    hashmap.remove(key);
  }
}
