/*
 * Builds its 42 day cells once, on construction, and refills them in place whenever the shown
 * month changes. updateCells walks a copy of the calendar from the Sunday on or before the 1st,
 * tagging each cell with a CardGridItem, colouring its label and offering it to onItemRender. A
 * click on a dated cell checks that cell alone; the previous and next buttons shift the month,
 * clear every check and refill. While the card is disabled, clicks and month moves are ignored.
 */
package com.wt.calendarcard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wt.calendar_card.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month card: a title with previous/next buttons, the weekday labels (Sunday first) and a grid of
 * 6 rows of 7 cells. Each cell is a CheckableLayout whose child 0 is the day label; child 1 is
 * left to the OnItemRender. Days of the neighbouring months fill the first and last rows and
 * carry no date.
 */
public class CalendarCard extends LinearLayout
{
	/**
	 * Six Sunday-first weeks cover any month: a 31-day month whose 1st falls on Saturday needs all
	 * six rows.
	 */
	private static final int ROWS = 6;

	private TextView cardTitle;
	/**
	 * Row-major, so cell i sits in row i / 7 and column i % 7, with column 0 being Sunday.
	 */
	private ArrayList<CheckableLayout> cells = new ArrayList<CheckableLayout>();
	private ArrayList<View> rows = new ArrayList<View>();
	private OnCellItemClick onCellItemClick;
	private OnItemRender onItemRender;
	/**
	 * Held on day 1 so adding months never overflows the day; getDateDisplay hands out this same
	 * object.
	 */
	private Calendar dateDisplay;

	public CalendarCard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.card_view, this, true);

		cardTitle = (TextView) findViewById(R.id.cardTitle);
		findViewById(R.id.top_prev).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveMonth(-1);
			}
		});
		findViewById(R.id.top_next).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				moveMonth(1);
			}
		});

		ViewGroup grid = (ViewGroup) findViewById(R.id.cardGrid);
		for (int r = 0; r < ROWS; r++)
		{
			// Inflated against the grid without attaching, so its layout params come from the
			// grid, and then added.
			ViewGroup row = (ViewGroup) inflater.inflate(R.layout.card_row, grid, false);
			grid.addView(row);
			rows.add(row);
			for (int c = 0; c < 7; c++)
			{
				CheckableLayout cell = (CheckableLayout) inflater.inflate(R.layout.card_cell, row, false);
				// This supplies child 0, the day label that updateCells writes to.
				inflater.inflate(R.layout.card_item_simple, cell, true);
				cell.setOnClickListener(cellClickListener);
				row.addView(cell);
				cells.add(cell);
			}
		}

		dateDisplay = Calendar.getInstance();
		dateDisplay.set(Calendar.DAY_OF_MONTH, 1);
		updateCells();
	}

	private OnClickListener cellClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			CardGridItem item = (CardGridItem) v.getTag();
			// Days of the neighbouring months carry a null date and do nothing.
			if (!isEnabled() || item.getDate() == null)
			{
				return;
			}
			for (int i = 0; i < cells.size(); i++)
			{
				// Unchecks every other cell, so at most one is checked.
				cells.get(i).setChecked(cells.get(i) == v);
			}
			if (onCellItemClick != null)
			{
				onCellItemClick.onCellClick(v, item);
			}
		}
	};

	private void moveMonth(int amount)
	{
		if (!isEnabled())
		{
			return;
		}
		dateDisplay.add(Calendar.MONTH, amount);
		for (int i = 0; i < cells.size(); i++)
		{
			cells.get(i).setChecked(false);
		}
		updateCells();
		if (onCellItemClick != null)
		{
			onCellItemClick.onMonthChanged();
		}
	}

	private void updateCells()
	{
		cardTitle.setText(new SimpleDateFormat("yyyy年M月").format(dateDisplay.getTime()));

		Calendar cal = (Calendar) dateDisplay.clone();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so a 1st on Wednesday (4) moves back 3
		// days to the Sunday.
		cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
		int month = dateDisplay.get(Calendar.MONTH);
		for (int i = 0; i < cells.size(); i++)
		{
			boolean inMonth = cal.get(Calendar.MONTH) == month;
			// Each row is judged by its Sunday: row 0 always shows, and a later row only when its
			// Sunday is in the month. E.g. a 28-day month starting on Sunday hides rows 4 and 5.
			if (i % 7 == 0)
			{
				// A last row holding only next month's days is hidden.
				rows.get(i / 7).setVisibility(i == 0 || inMonth ? View.VISIBLE : View.GONE);
			}
			// The date is a clone, since cal keeps moving on.
			CardGridItem item = new CardGridItem(Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
					inMonth ? (Calendar) cal.clone() : null);
			CheckableLayout cell = cells.get(i);
			cell.setTag(item);
			TextView label = (TextView) cell.getChildAt(0);
			label.setText(item.getDayOfMonth().toString());
			label.setTextColor(inMonth ? Color.BLACK : Color.LTGRAY);
			if (onItemRender != null)
			{
				// Runs after the default label and colour are set, so it may override them.
				onItemRender.onRender(cell, item);
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public void setOnCellItemClick(OnCellItemClick onCellItemClick)
	{
		this.onCellItemClick = onCellItemClick;
	}

	public void setOnItemRender(OnItemRender onItemRender)
	{
		this.onItemRender = onItemRender;
	}

	public void notifyChanges()
	{
		// Rebuilds the items and reruns the renderer without clearing the checked cell.
		updateCells();
	}

	public Calendar getDateDisplay()
	{
		return dateDisplay;
	}
}
