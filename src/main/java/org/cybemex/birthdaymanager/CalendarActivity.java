package org.cybemex.birthdaymanager;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.cybemex.birthdaymanager.navigationdrawer.NavigationDrawerFragment;

/**
 * Drawer screen with a month grid of birthdays. The title opens YearMonthPicker to show another
 * month; the grid is redrawn whenever the screen comes back, so edits made from a day show.
 */
public class CalendarActivity extends BaseFragmentActivity {

	public static final int[] MONTH_NAMES = { R.string.january, R.string.february, R.string.march,
			R.string.april, R.string.may, R.string.june, R.string.july, R.string.august,
			R.string.september, R.string.october, R.string.november, R.string.december };

	public int latestBirId;
	public MonthView monthView;
	public TextView titleText;
	public AdView adView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NavigationDrawerFragment.setCurrentPosition(2);
		setContentView(R.layout.activity_calendar);

		// -1 means no birthday was passed in, and the drawer then shows an empty label and D-day.
		latestBirId = getIntent().getIntExtra("latestbirid", -1);

		monthView = (MonthView) findViewById(R.id.monthView);
		titleText = (TextView) findViewById(R.id.txtYearMonth);
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker's month is 1-based, MonthView's 0-based.
				YearMonthPicker picker = new YearMonthPicker(monthView.getYear(), monthView.getMonth() + 1);
				picker.setListener(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						showMonth(year, month - 1, false);
					}
				});
				picker.show(getSupportFragmentManager(), "YearMonthPicker");
			}
		});

		Calendar today = Calendar.getInstance();
		showMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH), false);

		initNavigator();

		if (latestBirId != -1) {
			Cursor cs = getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "_id=?",
					new String[] { Integer.toString(latestBirId) }, null);
			if (cs != null && cs.getCount() > 0) {
				cs.moveToFirst();
				// Columns by index: 3 date in msec, 7 calendar type, 8 name, 10 photo.
				byte[] imgByte = cs.getBlob(10);
				Bitmap img = imgByte == null ? null : BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
				if (img != null)
					mNavigationDrawerFragment.setPicture(Common.getRoundedCornerBitmap(getApplicationContext(), img, 5));
				else
					mNavigationDrawerFragment.setPicture(R.drawable.ic_contact_picture1);
				mNavigationDrawerFragment.setLabel(cs.getString(8));
				int ddate = (int) Common.getDday(cs.getLong(3), cs.getInt(7), false);
				mNavigationDrawerFragment.setDday(ddate == 0 ? "D-day" : "D-" + ddate);
			} else {
				mNavigationDrawerFragment.setLabel("");
				mNavigationDrawerFragment.setDday("");
			}
			if (cs != null)
				cs.close();
		} else {
			mNavigationDrawerFragment.setLabel("");
			mNavigationDrawerFragment.setDday("");
		}

		adView = (AdView) findViewById(R.id.gadView);
		MobileAds.initialize(this);
		Common.loadAds(this, adView);
	}

	/**
	 * Shows a 0-based month of a year in the grid and the title.
	 */
	public void showMonth(int year, int month, boolean mustchange) {
		monthView.make(year, month, mustchange);
		titleText.setText(getString(R.string.calendar_yearmonth, year, getString(MONTH_NAMES[month])));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		Common.isActivityRunning = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		Common.isActivityRunning = true;
	}

	/**
	 * The editor is opened from a day's dialog without a result, so the grid is redrawn on any
	 * return to this screen.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		showMonth(monthView.getYear(), monthView.getMonth(), true);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		Common.isActivityRunning = false;
	}

	@Override
	public void onNavigationDrawerItemSelected(int prevPosition, int position) {
		Intent intent = null;
		switch (position) {
		case 1:
			intent = new Intent(this, BirthdayListActivity.class);
			break;
		case 2:
			intent = new Intent(this, CalendarActivity.class);
			intent.putExtra("latestbirid", latestBirId);
			break;
		case 3:
			intent = new Intent(this, SettingActivity.class);
			intent.putExtra("latestbirid", latestBirId);
			break;
		case 4:
			intent = new Intent(this, InfoActivity.class);
			intent.putExtra("latestbirid", latestBirId);
			break;
		}

		if (intent != null) {
			// SINGLE_TOP reuses this screen when it is chosen again; moving to another position
			// closes it so drawer screens do not pile up.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			if (prevPosition != 0 && prevPosition != position)
				finish();
		}
	}
}
