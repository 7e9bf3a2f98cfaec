/*
 * Shows one month as a grid of day cells and opens a dialog listing the birthdays that fall on a
 * tapped day. The constructor builds a fixed pool of six week rows of seven DayView cells once,
 * plus one reusable dialog. make then fills that pool for a given year and 0-based month, asking
 * getItemIDs for each cell's matching record ids from the birthday content provider. onClick
 * reloads each of the tapped cell's records by id into the dialog list and stores the cell's
 * DayData on the New button. Both the New button and the list rows start EditBirthdayActivity and
 * dismiss the dialog.
 */
package org.cybemex.birthdaymanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;


public class MonthView extends LinearLayout implements View.OnClickListener {
	
	public static final int KEY_MONTH = 100;
	public static final int KEY_DAY = 101;
	
	/**
	 * These hold the last values passed to make, with month 0-based as in Calendar; both start at
	 * 0, so make(0, 0, false) on a fresh view draws nothing.
	 */
	public int year;
	public int month;
	
	/**
	 * Built once in the constructor and reused for every tap; onClick refills its list and texts
	 * before each show.
	 */
	public AlertDialog dialog = null;
	public View dialogView = null;
	public ListView birthdayList = null;
	public TextView dateText = null;
	public TextView ageText = null;
	public Button newButton = null;
	
	/**
	 * Pools built once: make attaches only the rows it needs and rebinds cells in order, so cell i
	 * always sits in row i / 7.
	 */
	public ArrayList<LinearLayout> weekRows = null;
	public ArrayList<DayView> dayViews = null;
	public Context context;

	public MonthView(Context context) {
		this(context, null);
	}

	public MonthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		
		this.setOrientation(VERTICAL);
		
		if (weekRows == null) {
			weekRows = new ArrayList<LinearLayout>(6);
			dayViews = new ArrayList<DayView>(42);
			LinearLayout tempWeekRow = null;
			LayoutParams params = null;
			// 42 cells cover the worst case: a 31-day month starting on a Saturday needs 6 leading
			// cells, then 31 days, then 5 trailing cells.
			for (int ii = 0; ii < 42; ++ii) {
				if (ii % 7 == 0) {
					tempWeekRow = new LinearLayout(this.context);
					// Height 0 with weight 1 makes the rows share the MonthView's height equally;
					// cells below do the same for width against a weight sum of 7.
					params = new LayoutParams(LayoutParams.FILL_PARENT, 0);
					params.weight = 1;
					tempWeekRow.setOrientation(HORIZONTAL);
					tempWeekRow.setLayoutParams(params);
					tempWeekRow.setWeightSum(7);
					weekRows.add(tempWeekRow);
				}
				params = new LayoutParams(0, LayoutParams.FILL_PARENT);
				params.weight = 1;
				DayView temp = new DayView(this.context);
				temp.setLayoutParams(params);
				temp.setOnClickListener(this);
				tempWeekRow.addView(temp);
				dayViews.add(temp);
			}
		}
		// The layout editor never calls make, so the current month is drawn here for the preview.
		if (isInEditMode()) {
			Calendar cal = Calendar.getInstance();
			make(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), false);
		}
		
		dialogView = LayoutInflater.from(context).inflate(R.layout.fragment_detail, null);
		
		birthdayList = (ListView) dialogView.findViewById(R.id.listBirthday);
		
		birthdayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The row view's tag is read as an Integer record id, and rows tagged -1 do
				// nothing.
				int itemid = (Integer) view.getTag();
				if (itemid != -1) {
					Intent detailEdit = new Intent(context, EditBirthdayActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("Type", "Modify");
					bundle.putInt("Id", itemid);
					detailEdit.putExtras(bundle);
					context.startActivity(detailEdit);
					// The dialog is dismissed once the editor starts; the next tap on a day
					// refills it.
					if (dialog != null)
						dialog.dismiss();
				}
				
			}
		});
		
		dateText = (TextView) dialogView.findViewById(R.id.txtDate);
		ageText = (TextView) dialogView.findViewById(R.id.txtAge);
		
		newButton = (Button) dialogView.findViewById(R.id.btnNew);
		newButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The 0-based month and the day come from the tapped cell, which onClick sets as
				// the tag just before showing the dialog.
				Intent detailEdit = new Intent(context, EditBirthdayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("Type", "New");
				bundle.putInt("Month", ((DayData) newButton.getTag()).get(Calendar.MONTH));
				bundle.putInt("Day", ((DayData) newButton.getTag()).get(Calendar.DAY_OF_MONTH));
				detailEdit.putExtras(bundle);
				context.startActivity(detailEdit);
				if (dialog != null)
					dialog.dismiss();
			}			
		});
		
        // The dialog has no buttons of its own: every action comes from the inflated view, and
        // being cancelable lets back close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        
        dialog = builder.create();
        dialog.setView(dialogView);
	}
	
	/**
	 * Pads one-digit values with a leading zero, so 7 gives "07" and 12 stays "12".
	 */
	public String doubleString(int src) {
		return src < 10 ? new StringBuilder("0").append(String.valueOf(src)).toString() : String.valueOf(src);
	}
	
	/**
	 * Returns the ids of records whose birthday falls on the given solar date, with month 0-based.
	 * Non-lunar rows match on stored month and day only, ignoring the year, and column 0 is read
	 * as the id. The stored month is 1-based, hence month+1, so month index 1 queries "2".
	 */
	public ArrayList<Integer> getItemIDs(int year, int month, int day) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		Cursor cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "month=? and day=? and lunar=0", 
				new String[] { Integer.toString(month+1), Integer.toString(day) }, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) cursor.close();
		
		// Lunar records can't be matched by column. Each one is moved to the requested year and
		// converted with getNextBir, and only those landing exactly on year/month/day are kept.
		// A late lunar date lands in January or February of the next solar year, so those
		// months try the previous lunar year too.
		// Every lunar row is scanned on each call, and make calls this once per cell.
		Cursor lunar_cur = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "lunar=1", null, null);
		if (lunar_cur != null) {
			if (lunar_cur.getCount() > 0) {
				lunar_cur.moveToFirst();
				do {
					int baseType = lunar_cur.getInt(7);
					Long baseDate = lunar_cur.getLong(6);
					Calendar tempDate = Calendar.getInstance();
					tempDate.setTimeInMillis(baseDate);
					// For month 0 or 1 the loop runs twice (year-1, then year); for any other
					// month it runs once.
					for (int lunarYear = (month < 2 ? year - 1 : year); lunarYear <= year; ++lunarYear) {
						tempDate.set(Calendar.YEAR, lunarYear);
						long nextDate = Common.getNextBir(tempDate.getTimeInMillis(), baseType, true);
						Calendar tempCal = Calendar.getInstance();
						tempCal.setTimeInMillis(nextDate);
						if (tempCal.get(Calendar.YEAR) == year &&
								tempCal.get(Calendar.MONTH) == month &&
								tempCal.get(Calendar.DAY_OF_MONTH) == day) {
							result.add(lunar_cur.getInt(0));
						}
					}
				} while (lunar_cur.moveToNext());
			}
		}
		if (lunar_cur != null) lunar_cur.close();
		
		return result;
	}
	
	public int getYear() {
		return year;
	}
	
	public int getMonth() {
		return month;
	}
	
	/**
	 * Rebuilds the grid for setYear and 0-based setMonth. mustchange forces a rebuild of the same
	 * month, which refetches every cell's record ids.
	 */
	public void make(int setYear, int setMonth, boolean mustchange) {
		
		// 바뀌지 않았으면 아무 것두 하지 않는다.
		if (year == setYear && month == setMonth && !mustchange) {
			return;
		}
		
		// Detaches the pooled rows. They keep their DayView children, so the loop below can
		// reattach them without rebuilding.
		removeAllViews();
		
		year = setYear;
		month = setMonth;
		
		// 캘린더 인스턴스를 생성하고 시간은 12시로 맞추고 1일을 맞춘다. -.-
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 12);
		cal.set(Calendar.SECOND, 12);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(year, month, 1);
		
		// First Week 수는 Sunday로 셋하자..
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		// 날짜를 셋했으니 요일을 구한다.
		int startDay = cal.get(Calendar.DAY_OF_WEEK);
		int endDate = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		ArrayList<DayData> dataSource = new ArrayList<DayData>();
		int iter;
		DayData dtd;
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so stepping back startDay-1 days
		// reaches the Sunday that opens the first row. If the 1st is a Wednesday (4), the calendar
		// moves back 3 days and the loop adds the previous month's Sunday to Tuesday, stopping on
		// the 1st.
		cal.add(Calendar.DAY_OF_MONTH, 1-startDay);
		while (startDay != cal.get(Calendar.DAY_OF_WEEK)) {
			dtd = new DayData();
			dtd.setThisMonth(false);
			dtd.setDay(cal);
			dtd.setItemIDs(getItemIDs(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
			dataSource.add(dtd);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// This adds exactly endDate in-month cells, 28 to 31 of them.
		for (iter = 0; iter < endDate; ++iter) {
			dtd = new DayData();
			dtd.setThisMonth(true);
			dtd.setDay(cal);
			dtd.setItemIDs(getItemIDs(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
			dataSource.add(dtd);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		// This fills the last row with next-month days up to Sunday; a month ending on a Saturday
		// adds none. The total is therefore a multiple of 7, from 28 (four rows) up to 42.
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			dtd = new DayData();
			dtd.setThisMonth(false);
			dtd.setDay(cal);
			dtd.setItemIDs(getItemIDs(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
			dataSource.add(dtd);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		if (dataSource.size() == 0) 
			return;
		
		// A row is attached when its first cell comes up, so only the 4 to 6 rows in use become
		// children.
		iter = 0;
		for (DayData scan : dataSource) {
			if (iter % 7 == 0) {
				addView(weekRows.get(iter/7));
			}
			DayView temp = dayViews.get(iter);
			temp.setDay(scan);
			temp.refresh();
			++iter;
		}
		
		// Each row has weight 1, so setting the sum to the row count gives each of 5 rows a fifth
		// of the height.
		setWeightSum(getChildCount());
	}
	
	/**
	 * Only taps on day cells are handled; any other view is ignored.
	 */
	public void onClick(View v) {
		if (v instanceof DayView) {
			DayView dayView = (DayView) v;
			ArrayList<BirthdayItem> detailItems = new ArrayList<BirthdayItem>();
			// 여기 날짜 조합해야 한다.. 귀찮네...
			int m = dayView.get(Calendar.MONTH)+1;
			// Month and day are zero-padded by hand, so month index 2 and day 5 become "03" and
			// "05" in the year-month-day title.
			String mStr = m < 10 ? new StringBuilder("0").append((dayView.get(Calendar.MONTH)+1)).toString() : 
				new StringBuilder("").append((dayView.get(Calendar.MONTH)+1)).toString();
			String dStr = dayView.get(Calendar.DAY_OF_MONTH) < 10 ? new StringBuilder("0").append(dayView.get(Calendar.DAY_OF_MONTH)).toString() : 
				new StringBuilder("").append(dayView.get(Calendar.DAY_OF_MONTH)).toString();
			String dateStr = new StringBuilder().append(dayView.get(Calendar.YEAR)).append("-").append(mStr).append("-").append(dStr).toString();
			long date = dayView.getDay().getTimeInMillis();
			// Common.getDday's result for the cell date is shown as "D-day" at 0, as nothing at
			// -1, and as "D-n" otherwise, so 12 gives "D-12".
			int dDayLeft = (int) Common.getDday(date, 0, true);
			String ddayDetailStr;
			if (dDayLeft == 0) ddayDetailStr = "D-day";
			else if (dDayLeft == -1) ddayDetailStr = "";
			else ddayDetailStr = "D-" + dDayLeft;
			ArrayList<Integer> itemIDs = dayView.getDay().getItemIDs();
			if (itemIDs != null) {
				Cursor cursor;
				// The cell holds only ids, so each record is reloaded by _id with one query per
				// record.
				for (int ii = 0; ii < itemIDs.size(); ++ii) {
					cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "_id=?", 
							new String[] { Integer.toString(itemIDs.get(ii)) }, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							// Column 6 is passed to getNextBir, and the resulting date gets the
							// tapped cell's year, so the item shows its occurrence in the year
							// being viewed.
							Long baseDate = cursor.getLong(3);
							Long checkDate = cursor.getLong(6);
							int baseType = cursor.getInt(7);
							int favorite = cursor.getInt(9);
							long nextDate = Common.getNextBir(checkDate, baseType, false);
							Calendar tempCal = Calendar.getInstance();
							tempCal.setTimeInMillis(nextDate);
							int curYear = dayView.get(Calendar.YEAR);
							tempCal.set(Calendar.YEAR, curYear);
							// With a null projection these indexes follow the table's column
							// order, so they must change along with the schema.
							BirthdayItem item = new BirthdayItem(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), date, baseDate, 
									cursor.getInt(4), cursor.getInt(5), tempCal.getTimeInMillis(), 
									(int) Common.getDday(baseDate, baseType, false), baseType, cursor.getString(8), favorite, null, 
									cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), 
									cursor.getLong(15), cursor.getLong(16), cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20));
							detailItems.add(item);
						}
					}
					if (cursor != null) cursor.close();
				}
				// A new adapter replaces the previous day's list on each tap.
				SimpleBirthdayItemAdapter adapter = new SimpleBirthdayItemAdapter(context, R.layout.list_birthday_row2, detailItems);
				birthdayList.setAdapter(adapter);
			}
			// The New button reads this DayData when pressed, so it has to be set before the
			// dialog shows.
			newButton.setTag(dayView.getDay());
			dateText.setText(dateStr);
			ageText.setText(ddayDetailStr);
			dialog.show();
		}
	}
	
	/**
	 * Returning false tells the framework that this layout doesn't scroll, so day cells show their
	 * pressed state at once instead of after a tap delay.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
}
