/*
 * Lets a caller restyle each cell after CalendarCard fills it.
 */
package com.wt.calendarcard;

public interface OnItemRender
{
	public void onRender(CheckableLayout v, CardGridItem item);
}
