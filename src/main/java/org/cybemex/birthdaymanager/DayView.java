package org.cybemex.birthdaymanager;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One day cell of MonthView: the day number, grey for days of the next or previous month, on a
 * blue ground for today, with a dot under it for each birthday that day (three at most).
 */
public class DayView extends TextView {
	public DayData day;

	public DayView(Context context) {
		super(context);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		setPadding(0, 4, 0, 0);
	}

	public void setDay(DayData day) {
		this.day = day;
	}

	public DayData getDay() {
		return day;
	}

	public int get(int field) {
		return day.get(field);
	}

	/**
	 * Redraws the cell from its DayData.
	 */
	public void refresh() {
		SpannableStringBuilder text = new SpannableStringBuilder(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
		int count = day.getItemIDs() == null ? 0 : Math.min(day.getItemIDs().size(), 3);
		if (count > 0) {
			int start = text.length();
			text.append("\n");
			for (int ii = 0; ii < count; ++ii)
				text.append("●");
			text.setSpan(new ForegroundColorSpan(Color.rgb(0xE9, 0x4E, 0x77)), start, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(text);

		Calendar today = Calendar.getInstance();
		if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			setBackgroundColor(getResources().getColor(R.color.blue));
			setTextColor(Color.WHITE);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
			setTextColor(day.isThisMonth() ? Color.rgb(0x21, 0x21, 0x21) : Color.rgb(0xBB, 0xBB, 0xBB));
		}
	}
}
