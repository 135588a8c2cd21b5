/*
 * Lays its children side by side and shows one page by scrolling the group itself.
 * onInterceptTouchEvent takes the gesture from a child once the finger moves past the touch slop.
 * onTouchEvent drags the scroll position and, on lift, picks a page for snapToScreen, which starts
 * the Scroller and a per-frame runnable that applies its offsets. curScreen and the velocity
 * tracker are shared by both touch methods, and the tracker lives from the first tracked event to
 * lift or cancel.
 */
package com.brimenex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages its children horizontally, one full width each, starting at page 0. A swipe snaps to the
 * nearest page, a fling to the next or previous one; the listener hears of the new page as soon as
 * the snap target is decided. A touch that does not move reports the current page as a tap.
 */
public class MyScrollLayout extends ViewGroup
{
	public interface OnClickedListener
	{
		void OnClicked(int index);
	}

	/**
	 * Pixels per second, since velocity is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	public OnClickedListener onClickedListener;

	private OnViewChangeListener onViewChangeListener;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int curScreen = 0;
	private int touchSlop;
	/**
	 * Where the press began, for the slop test; lastX is the previous move, for step-by-step
	 * dragging.
	 */
	private float downX;
	private float lastX;
	/**
	 * Set once the finger passes the slop; at lift it tells a swipe from a tap.
	 */
	private boolean moved;

	public MyScrollLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener)
	{
		onViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Each child spans one width, e.g. at 480 wide, child 2 covers 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// After a size change the scroll is reset to the current page, unless a snap is still
		// running.
		if (changed && scroller.isFinished())
		{
			scrollTo(curScreen * width, 0);
		}
	}

	private void snapToScreen(int whichScreen)
	{
		// Clamped to a real page: with 3 children a request for 5 becomes 2, and -1 becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// Two milliseconds per pixel, e.g. 480 px take 960 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// Keeps only one stepping runnable pending.
		removeCallbacks(scrollStep);
		postOnAnimation(scrollStep);
		if (whichScreen != curScreen)
		{
			curScreen = whichScreen;
			if (onViewChangeListener != null)
			{
				onViewChangeListener.OnViewChange(curScreen);
			}
		}
	}

	private void snapToDestination()
	{
		int width = getWidth();
		if (width > 0)
		{
			// Rounds to the nearest page: at width 480, scrollX 250 gives (250+240)/480 = 1, and
			// 230 gives 0.
			snapToScreen((getScrollX() + width / 2) / width);
		}
	}

	// Steps the snap animation once per frame.
	private Runnable scrollStep = new Runnable()
	{
		@Override
		public void run()
		{
			// Returns false once the scroll is done, which ends the frame loop.
			if (scroller.computeScrollOffset())
			{
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	// A snap still running ends at its page before a new touch starts.
	private void endSnap()
	{
		if (!scroller.isFinished())
		{
			scroller.abortAnimation();
			scrollTo(scroller.getFinalX(), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			endSnap();
			downX = ev.getX();
			lastX = downX;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop)
			{
				// Hand the swipe to onTouchEvent; the DOWN it missed is started here.
				moved = true;
				obtainVelocityTracker(ev);
				// lastX still holds the press point, so the first move onTouchEvent sees scrolls
				// by the whole distance moved so far.
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		obtainVelocityTracker(event);
		float x = event.getX();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			endSnap();
			downX = x;
			lastX = x;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(x - downX) > touchSlop)
			{
				moved = true;
			}
			if (moved)
			{
				// A finger moving left gives a positive delta and scrolls toward the next page.
				int deltaX = (int) (lastX - x);
				int maxX = (getChildCount() - 1) * getWidth();
				// Kept between the first page at 0 and the last page's left edge, e.g. 960 for 3
				// pages of 480.
				int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
				scrollTo(newX, 0);
				lastX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (moved)
			{
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();
				// A fling moves one page from curScreen, with a right-moving finger going back; a
				// slower lift snaps to whichever page is nearest.
				if (velocityX > SNAP_VELOCITY && curScreen > 0)
				{
					snapToScreen(curScreen - 1);
				}
				else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1)
				{
					snapToScreen(curScreen + 1);
				}
				else
				{
					snapToDestination();
				}
			}
			else if (onClickedListener != null)
			{
				onClickedListener.OnClicked(curScreen);
			}
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (moved)
			{
				// A cancelled swipe still settles on the nearest page.
				snapToDestination();
			}
			releaseVelocityTracker();
			break;
		}
		return true;
	}

	private void obtainVelocityTracker(MotionEvent event)
	{
		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	/**
	 * Recycled after each gesture and nulled, so the next gesture obtains a fresh one.
	 */
	private void releaseVelocityTracker()
	{
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
