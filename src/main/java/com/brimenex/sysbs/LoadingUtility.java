/*
 * The public overloads choose centred layout params for the parent type: a RelativeLayout rule, or
 * FrameLayout gravity for an activity's android.R.id.content view. Both then hand off to private
 * helpers, which look the LoadingUI up among the parent's direct children. Adding twice therefore
 * shows one, and removing when none is there does nothing.
 */
package com.brimenex.sysbs;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Shows one LoadingUI in the middle of a layout, or of an activity's content, and takes it away.
 */
public class LoadingUtility {
	public static void addLoading(Context context, RelativeLayout layout) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addLoading(context, layout, lp);
	}

	public static void addLoading(Activity activity) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addLoading(activity, getContent(activity), lp);
	}

	public static void removeLoading(RelativeLayout layout) {
		// The cast selects the private ViewGroup overload; without it this method would call
		// itself forever.
		removeLoading((ViewGroup) layout);
	}

	public static void removeLoading(Activity activity) {
		removeLoading(getContent(activity));
	}

	private static ViewGroup getContent(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	private static void addLoading(Context context, ViewGroup layout, ViewGroup.LayoutParams lp) {
		// 已经显示则不再重复添加
		if (findLoading(layout) == null) {
			// Its text comes from R.string.loading_string.
			layout.addView(new LoadingUI(context, context.getString(R.string.loading_string)), lp);
		}
	}

	private static void removeLoading(ViewGroup layout) {
		LoadingUI loadingUI = findLoading(layout);
		if (loadingUI != null) {
			layout.removeView(loadingUI);
		}
	}

	private static LoadingUI findLoading(ViewGroup layout) {
		// Only direct children are searched, and the first LoadingUI found is returned.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof LoadingUI) {
				return (LoadingUI) layout.getChildAt(i);
			}
		}
		return null;
	}
}
