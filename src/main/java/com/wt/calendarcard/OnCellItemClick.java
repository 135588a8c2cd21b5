/*
 * Receives taps on calendar cells and notice of month changes.
 */
package com.wt.calendarcard;

import android.view.View;

public interface OnCellItemClick
{
  public void onCellClick(View v, CardGridItem item);

  public void onMonthChanged();
}
