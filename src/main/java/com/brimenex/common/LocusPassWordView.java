/*
 * Tracks a one-finger gesture across nine circles: each touch position selects the first
 * unselected circle whose radius it falls in, and lifting reports the selection to the listener.
 * Geometry is recomputed from the current size on every call, so hit-testing and drawing use the
 * same layout. The selection stays on screen after lifting until the next press, clearPassword or
 * a cancel.
 */
package com.brimenex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 3x3 gesture pad. Points are numbered 0-8 row by row in a square fitted into the view; the
 * password is the numbers of the touched points in touch order, e.g. "0124". Fewer than
 * MIN_POINTS points on release is reported as too short.
 */
public class LocusPassWordView extends View
{
	public interface OnCompleteListener
	{
		void onComplete(String password);

		void onPasswordTooMin(int count);
	}

	/**
	 * Three points on release give onPasswordTooMin(3); four or more give onComplete.
	 */
	private static final int MIN_POINTS = 4;

	private OnCompleteListener onCompleteListener;
	/**
	 * Point indexes in touch order, each at most once, so a password has at most nine digits.
	 */
	private ArrayList<Integer> selected = new ArrayList<Integer>();
	/**
	 * True from press until lift or cancel; while it is true, onDraw adds a line from the last
	 * point to the finger.
	 */
	private boolean drawing = false;
	private float touchX;
	private float touchY;
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LocusPassWordView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(3);
		circlePaint.setColor(Color.LTGRAY);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(8);
		linePaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
	}

	public void setOnCompleteListener(OnCompleteListener listener)
	{
		onCompleteListener = listener;
	}

	public void clearPassword()
	{
		selected.clear();
		drawing = false;
		invalidate();
	}

	private float cellSize()
	{
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int index)
	{
		// E.g. a 300x600 view has cells of 100; point 4 sits at x 150 and, with (600-300)/2 = 150
		// of top margin, at y 300.
		return (getWidth() - cellSize() * 3) / 2 + cellSize() * (index % 3 + 0.5f);
	}

	private float centerY(int index)
	{
		return (getHeight() - cellSize() * 3) / 2 + cellSize() * (index / 3 + 0.5f);
	}

	private float radius()
	{
		// At 0.3 of a cell, neighbouring circles keep a gap of 0.4 cell between them.
		return cellSize() * 0.3f;
	}

	/**
	 * Adds at most one point per event, so a point skipped between two distant move events is not
	 * selected.
	 */
	private void selectPointAt(float x, float y)
	{
		for (int i = 0; i < 9; i++)
		{
			float dx = x - centerX(i);
			float dy = y - centerY(i);
			if (dx * dx + dy * dy <= radius() * radius() && !selected.contains(i))
			{
				selected.add(i);
				return;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			selected.clear();
			drawing = true;
			selectPointAt(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			selectPointAt(touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			// Callbacks fire only when a listener is set; without one, lifting just ends drawing.
			if (onCompleteListener != null)
			{
				if (selected.size() < MIN_POINTS)
				{
					onCompleteListener.onPasswordTooMin(selected.size());
				}
				else
				{
					StringBuilder password = new StringBuilder();
					for (int i = 0; i < selected.size(); i++)
					{
						// E.g. the selection 0, 1, 2, 4, 6 gives 01246.
						password.append(selected.get(i));
					}
					onCompleteListener.onComplete(password.toString());
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPassword();
			break;
		}
		invalidate();
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Joins each selected point to the one before it, in touch order.
		for (int i = 1; i < selected.size(); i++)
		{
			int from = selected.get(i - 1);
			int to = selected.get(i);
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
		}
		if (drawing && selected.size() > 0)
		{
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
		}
		for (int i = 0; i < 9; i++)
		{
			canvas.drawCircle(centerX(i), centerY(i), radius(), circlePaint);
			if (selected.contains(i))
			{
				canvas.drawCircle(centerX(i), centerY(i), radius() / 2, selectedPaint);
			}
		}
	}
}
