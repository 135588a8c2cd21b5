package com.wt.calendarcard;

import android.view.View;

public abstract interface OnCellItemClick
{
  public abstract void onCellClick(View paramView, CardGridItem paramCardGridItem);

  public abstract void onMonthChanged();
}
