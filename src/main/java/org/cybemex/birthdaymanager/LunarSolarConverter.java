package org.cybemex.birthdaymanager;

import android.icu.util.Calendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.ULocale;

/**
 * Converts a date of the Korean lunar calendar (a regular month, not a leap month) to its solar
 * date with ICU's Korean (dangi) calendar: countLunarDay gives the Julian day, countToDateForSolar
 * turns it into the solar year, month (1 to 12) and day read with get(0), get(1) and get(2).
 */
public class LunarSolarConverter {

	private final int[] solar = new int[3];

	/**
	 * Whether the lunar year has a leap month (383 to 385 days instead of 353 to 355).
	 */
	public boolean checkYunYear(int year) {
		return startOfYear(year).getActualMaximum(Calendar.DAY_OF_YEAR) > 360;
	}

	/**
	 * Julian day of the lunar date. The calendar places a leap month itself, so yun only tells
	 * that the year has one. Day 30 of a 29-day month gives day 29.
	 */
	public int countLunarDay(int year, int month, int day, boolean yun) {
		Calendar lunar = startOfYear(year);
		lunar.set(Calendar.MONTH, month - 1);
		int start = lunar.get(Calendar.JULIAN_DAY);
		int length = lunar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// ICU puts the new moon of 2017-02-26 (23:58 in Korea) past midnight; the Korean calendar
		// starts the second month that day, so the first month has 29 days and the second 30.
		if (year == 2017 && month == 1) {
			length = 29;
		} else if (year == 2017 && month == 2) {
			start--;
			length = 30;
		}
		return start + Math.min(day, length) - 1;
	}

	public void countToDateForSolar(int count) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.clear();
		cal.set(Calendar.JULIAN_DAY, count);
		solar[0] = cal.get(Calendar.YEAR);
		solar[1] = cal.get(Calendar.MONTH) + 1;
		solar[2] = cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 0 year, 1 month (1 to 12), 2 day of the last converted date.
	 */
	public int get(int index) {
		return solar[index];
	}

	/**
	 * Day 1 of the first month of the lunar year. Mid-June of a solar year always falls in the
	 * lunar year of the same number, whose first day is between January 21 and February 20.
	 */
	private Calendar startOfYear(int year) {
		Calendar lunar = Calendar.getInstance(new ULocale("ko_KR@calendar=dangi"));
		lunar.setTimeInMillis(new GregorianCalendar(year, Calendar.JUNE, 15, 12, 0).getTimeInMillis());
		lunar.set(Calendar.MONTH, 0);
		lunar.set(Calendar.IS_LEAP_MONTH, 0);
		lunar.set(Calendar.DAY_OF_MONTH, 1);
		return lunar;
	}
}
