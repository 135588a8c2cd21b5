package com.wt.calendarcard;

import java.util.Calendar;

/**
 * One cell of the month grid: its day number, and its date when the cell belongs to the shown
 * month (null for the leading and trailing days of the neighbouring months).
 */
public class CardGridItem
{
	private Integer dayOfMonth;
	private Calendar date;

	CardGridItem(Integer dayOfMonth, Calendar date)
	{
		this.dayOfMonth = dayOfMonth;
		this.date = date;
	}

	public Integer getDayOfMonth()
	{
		return dayOfMonth;
	}

	public Calendar getDate()
	{
		return date;
	}
}
