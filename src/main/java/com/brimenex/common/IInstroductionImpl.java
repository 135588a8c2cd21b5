/*
 * Lists what an introduction screen must expose: its activity, page indicator layout, scroll
 * layout and a completion hook.
 */
package com.brimenex.common;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * 引导界面的Activity需要实现的接口
 * */
public interface IInstroductionImpl {
  Activity getParentActivity();
  LinearLayout getPointLinearLayout();
  MyScrollLayout getScrollLayout();
  void finished();
}
