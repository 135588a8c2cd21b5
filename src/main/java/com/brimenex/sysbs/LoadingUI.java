/*
 * Overlay with a spinning progress bar above a white notice text, drawn on the loading background.
 */
package com.brimenex.sysbs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingUI extends LinearLayout 
{
	/**
	 * Only the two-argument constructor creates noticeTV, and setTextColor relies on it.
	 */
	TextView noticeTV;
	private String noticeStr="";

	public LoadingUI(Context context) 
	{
		super(context);
	}
	
	public LoadingUI(Context context,String notice) 
	{
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.loading);
		noticeStr = notice;
		
		//旋转的进度条
		ProgressBar pb = new ProgressBar(context);
		// The same WRAP_CONTENT params serve the bar, the text and the overlay itself.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		
		pb.setLayoutParams(lp);
		pb.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progerssbar_bg)); 
		setLayoutParams(lp);
		addView(pb);

		noticeTV = new TextView(context);
		noticeTV.setText(noticeStr);
		noticeTV.setTextColor(Color.WHITE);
		noticeTV.setTextSize(14);
		noticeTV.setLayoutParams(lp);
		addView(noticeTV);

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		//必须消耗掉此事件，否则会就会有全黑的背景
		Log.v("onTouchEvent","onTouchEvent");
		// Returning true consumes every touch, so views behind the overlay receive none while it
		// is shown.
		return true;
	}

	public void setTextColor(int color)
	{
		noticeTV.setTextColor(color);
	}

}
