/*
 * Builds a paged introduction from image files, with a row of indicator dots, and closes it when
 * the user taps the skip button on the last page or stays on that last page for a moment. showView
 * takes the scroll and dot containers from the host, registers itself for page changes and
 * inflates one page per image. A background TimeThread waits and then posts to MsgHandler, which
 * ends the introduction only if the last page is still showing. The finished flag is shared by the
 * handler and the skip listener so that the host's finished() runs once.
 */
package com.brimenex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brimenex.sysbs.R;

import java.io.FileInputStream;
import java.io.IOException;

public class IntroductionViewController implements OnViewChangeListener
{
	/**
	 * Index of the page whose dot is drawn disabled; OnViewChange keeps it in step with the scroll
	 * layout.
	 */
	private int currentScrollIndex;
	private MyScrollLayout scrollLayout;
	private LinearLayout pointLLayout;
	private ImageView[] scrollPointImgs;
	private boolean finished;
	/**
	 * Created together with the controller, so its messages are handled on the looper of the
	 * thread that builds the controller.
	 */
	private MsgHandler msghandler = new MsgHandler(this);
	private IInstroductionImpl instroductionImpl;
	
	public IntroductionViewController(IInstroductionImpl impl)
	{
		instroductionImpl = impl;
		finished = false;
	}
	
	/**
	 * Must run before any page change arrives, because OnViewChange reads scrollLayout and
	 * scrollPointImgs, which are set here.
	 */
	public void showView()
	{
		scrollLayout = instroductionImpl.getScrollLayout();
		pointLLayout = instroductionImpl.getPointLinearLayout();
		currentScrollIndex = 0;
		
		scrollLayout.SetOnViewChangeListener(this);
		addScrollSubLayouts();
		// 只有一页，自动跳过
		if(scrollLayout.getChildCount()==1)
		{
			// A single page is also the last page, and OnViewChange ignores a change to index 0
			// while the current index is 0, so the timer has to be started here.
			TimeThread timeThread = new TimeThread();
			timeThread.start();
		}
	}
	
	private void addScrollSubLayouts()
	{
		LayoutInflater layoutInflater = (LayoutInflater) instroductionImpl.getParentActivity().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);

		IntroductionImage[] iis = IntroductionSetting.getIntroductionImages(instroductionImpl.getParentActivity());
		if (iis != null && iis.length != 0)
		{
			int count = iis.length;
			for (int i = 0; i < count; i++)
			{
				int rid;
				// The last page uses a separate layout, which holds the skip button.
				if(i==count-1)
				{
					rid = R.layout.instroduction_last;
				}
				else
				{
					rid = R.layout.instroduction_normal;
				}
				RelativeLayout pageLayout = (RelativeLayout) layoutInflater.inflate(rid, null);
				try {
					String imagePath = iis[i].imageName;
					// imageName is opened as a file path; if it can't be read, the exception is
					// printed and the page keeps its layout's own background.
					FileInputStream fis = new FileInputStream(imagePath);
					Bitmap bitmap = BitmapFactory.decodeStream(fis);
					BitmapDrawable bd = new BitmapDrawable(instroductionImpl.getParentActivity().getResources(),bitmap);
					pageLayout.setBackgroundDrawable(bd);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(i==count-1)
				{
					View skipView = pageLayout.findViewById(R.id.skipBtn);
					skipView.setOnClickListener(onSkipBtnListener);
				}
				scrollLayout.addView(pageLayout);
			}

			// One dot per page, all enabled, then the first one disabled to mark page 0 as
			// current; each dot's tag holds its page index.
			scrollPointImgs = new ImageView[count];
			for (int i = 0; i < count; i++) 
			{
				ImageView image = new ImageView(instroductionImpl.getParentActivity());
				image.setBackgroundResource(R.drawable.page_indicator_bg);
				image.setPadding(5, 5, 5, 5);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			
				layoutParams.setMargins(10, 20, 30, 40);
				image.setLayoutParams(layoutParams);
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
	
				pointLLayout.addView(image,layoutParams);
	
				// getChildAt(i) returns the dot just added only while pointLLayout starts with no
				// children.
				scrollPointImgs[i] = (ImageView) pointLLayout.getChildAt(i);
				scrollPointImgs[i].setEnabled(true);
				scrollPointImgs[i].setTag(i);
			}
			scrollPointImgs[0].setEnabled(false);
		}
		else
		{
			// 若介绍图片为0或读不出，则退出
			instroductionImpl.finished();
			// Setting finished keeps the handler and the skip button from calling finished()
			// again.
			finished = true;
		}
	}
	
	@Override
	public void OnViewChange(int view) 
	{
		// Ignores indices outside 0..childCount-1 and repeats of the current page, so with 3 pages
		// only 0, 1 or 2 that differ from the current index move the dots.
		if (view < 0 || view > (scrollLayout.getChildCount() - 1)
				|| currentScrollIndex == view)
		{
			return;
		}
		scrollPointImgs[currentScrollIndex].setEnabled(true);
		scrollPointImgs[view].setEnabled(false);
		currentScrollIndex = view;
		
		// 最后一页，自动跳过
		if(view==(scrollLayout.getChildCount() - 1))
		{
			// A new timer starts on each arrival at the last page; leaving and returning within
			// the wait gives two timers, and each acts only if the last page is current when it
			// fires.
			TimeThread timeThread = new TimeThread();
			timeThread.start();
		}
	}

	/**
	 * Holds the controller and reads its fields directly; the message's what value is not looked
	 * at.
	 */
	static class MsgHandler extends Handler 
	{
		private IntroductionViewController thiz;
		MsgHandler(IntroductionViewController ivc)
		{
			thiz = ivc;
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			// 跳转到最后一页，进入系统
			if(thiz.currentScrollIndex == thiz.scrollLayout.getChildCount()-1 && !thiz.finished)
			{
				thiz.instroductionImpl.finished();
				thiz.finished = true;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Attached only to the last page's skip button; the finished check keeps it from repeating
	 * what the timer may already have done.
	 */
	private OnClickListener onSkipBtnListener = new OnClickListener() 
	{

		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			// 跳过介绍页
			case R.id.skipBtn:
				// 转入系统
				if(!finished)
				{
					instroductionImpl.finished();
					finished = true;
				}
				
				break;
			}
		}
	};
	
	private class TimeThread extends Thread
	{
		@Override
		public void run() 
		{
			try 
			{
				// Waits 10*150 = 1500 ms before asking the handler to check the page.
				Thread.sleep(10*150);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

			// The sleep runs on this thread; sending through msghandler moves the check onto the
			// handler's thread, where the host is called.
			msghandler.sendEmptyMessage(1);
			super.run();
		}		
	}
}
