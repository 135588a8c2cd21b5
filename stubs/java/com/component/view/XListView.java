/*
 * Mimics the library's pull-to-refresh list with plain layout changes: the header hint's height
 * follows the finger, divided by 1.8, and snaps straight to its new size, unlike the library,
 * which eases the header back with a Scroller animation.
 */
package com.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the outside pull-to-refresh list library (XListView), which can't be had here.
 * A ListView with a pull header (row 0) and a load-more footer, both built in code and added as
 * non-selectable rows. Pulling the header down past a threshold and releasing calls onRefresh;
 * tapping the footer, or pulling up past the end of the list, calls onLoadMore.
 */
public class XListView extends ListView
{
	public interface IXListViewListener
	{
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private LinearLayout headerView;
	private TextView headerHint;
	private TextView footerView;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = true;
	private boolean refreshing = false;
	private boolean loading = false;
	private int threshold;
	private float lastY = -1;
	private float pullUp = 0;

	public XListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		// The hint sits in a container so that its height 0 really hides it.
		headerView = new LinearLayout(context);
		headerHint = new TextView(context);
		headerHint.setGravity(Gravity.CENTER);
		headerHint.setText("下拉刷新");
		headerView.addView(headerHint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerView, null, false);

		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(0, threshold / 4, 0, threshold / 4);
		footerView.setText("查看更多");
		footerView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
	}

	public void setIXListViewListener(IXListViewListener l)
	{
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable)
	{
		pullRefreshEnable = enable;
		if (!enable)
		{
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable)
	{
		pullLoadEnable = enable;
		footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh()
	{
		refreshing = false;
		headerHint.setText("下拉刷新");
		// The header collapses to 0 at once here, while the library scrolls it shut.
		setHeaderHeight(0);
	}

	public void stopLoadMore()
	{
		loading = false;
		footerView.setText("查看更多");
	}

	private int headerHeight()
	{
		return headerHint.getLayoutParams().height;
	}

	private void setHeaderHeight(int height)
	{
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerHint.getLayoutParams();
		lp.height = Math.max(0, height);
		headerHint.setLayoutParams(lp);
	}

	private void startLoadMore()
	{
		if (!pullLoadEnable || loading)
		{
			return;
		}
		loading = true;
		footerView.setText("正在加载...");
		if (listener != null)
		{
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1)
			{
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight() > 0 || deltaY > 0))
			{
				setHeaderHeight(headerHeight() + (int) (deltaY / PULL_RATIO));
				headerHint.setText(headerHeight() > threshold ? "松开刷新" : "下拉刷新");
				setSelection(0);
			}
			else if (pullLoadEnable && !loading && getLastVisiblePosition() == getCount() - 1
					&& (pullUp > 0 || deltaY < 0))
			{
				pullUp = Math.max(0, pullUp - deltaY / PULL_RATIO);
				footerView.setText(pullUp > threshold ? "松开载入更多" : "查看更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (pullRefreshEnable && !refreshing && headerHeight() > threshold)
			{
				refreshing = true;
				headerHint.setText("正在刷新...");
				setHeaderHeight(threshold);
				if (listener != null)
				{
					listener.onRefresh();
				}
			}
			else if (!refreshing)
			{
				setHeaderHeight(0);
			}
			if (pullUp > threshold)
			{
				startLoadMore();
			}
			else if (!loading)
			{
				footerView.setText("查看更多");
			}
			pullUp = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
