/*
 * Holds a Calendar value together with a boolean hasTrans flag, with no behavior.
 */
package com.brimenex.sysbs.trans;

import java.util.Calendar;

public class TransCalendar {
	Calendar calendar;
	boolean hasTrans;

}
