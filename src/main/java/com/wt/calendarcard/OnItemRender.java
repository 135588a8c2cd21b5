package com.wt.calendarcard;

public interface OnItemRender
{
	public abstract void onRender(CheckableLayout v, CardGridItem item);
}
