package org.cybemex.birthdaymanager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One cell of the month grid: its date, whether it belongs to the month shown, and the ids of
 * the birthdays on it.
 */
public class DayData {
	public Calendar day;
	public boolean thisMonth;
	public ArrayList<Integer> itemIDs;

	public void setThisMonth(boolean thisMonth) {
		this.thisMonth = thisMonth;
	}

	public boolean isThisMonth() {
		return thisMonth;
	}

	/**
	 * Keeps a copy, because the caller moves its calendar on to the next cell.
	 */
	public void setDay(Calendar cal) {
		day = (Calendar) cal.clone();
	}

	public int get(int field) {
		return day.get(field);
	}

	public long getTimeInMillis() {
		return day.getTimeInMillis();
	}

	public void setItemIDs(ArrayList<Integer> itemIDs) {
		this.itemIDs = itemIDs;
	}

	public ArrayList<Integer> getItemIDs() {
		return itemIDs;
	}
}
