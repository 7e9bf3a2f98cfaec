package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    // Solar dates of lunar 8/15 (Chuseok), 2025 to 2035, from the Korean calendar.
    private static final String[] CHUSEOK = {"2025-10-06", "2026-09-25", "2027-09-15", "2028-10-03",
            "2029-09-22", "2030-09-12", "2031-10-01", "2032-09-19", "2033-09-08", "2034-09-27", "2035-09-16"};

    private Application app;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        // A fresh WorkManager with an in-memory database; the hourly worker is enqueued but never run.
        Configuration config = new Configuration.Builder().setExecutor(r -> { }).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE).edit().putBoolean("firstlaunch", false).commit();
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void lunarBirthdayShowsItsSolarDateInListAndCalendar() {
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        waitFor(() -> list.birthdayListView.getAdapter() != null);
        list.addButton.performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        EditBirthdayActivity editor = Robolectric.buildActivity(EditBirthdayActivity.class, add).setup().get();
        editor.nameInput.setText("Moon");
        ((CheckBox) editor.findViewById(R.id.chkChinese)).setChecked(true);
        editor.birthdayButton.performClick();
        BirthdayDatePicker picker = (BirthdayDatePicker) ShadowDialog.getLatestDialog();
        picker.setDate(1990, 8, 15);
        picker.findViewById(R.id.btnConfirm).performClick();
        ((Button) editor.findViewById(R.id.btnConfirm)).performClick();
        assertEquals(101, shadowOf(editor).getResultCode());
        ListAdapter before = list.birthdayListView.getAdapter();
        shadowOf(list).receiveResult(add, 101, null);
        waitFor(() -> list.birthdayListView.getAdapter() != before);

        LocalDate today = LocalDate.now();
        LocalDate next = null;
        for (String s : CHUSEOK)
            if (next == null && !LocalDate.parse(s).isBefore(today))
                next = LocalDate.parse(s);
        int days = (int) ChronoUnit.DAYS.between(today, next);
        int row = 0;
        while (list.items.get(row).getId() == -1)
            row++;
        View view = list.birthdayListView.getAdapter().getView(row, null, list.birthdayListView);
        assertTrue(text(view, R.id.txtNextBir).contains(":" + next));
        assertEquals(days == 0 ? "D-day" : "D-" + days, text(view, R.id.txtDday));
        assertEquals(list.getString(days == 0 ? R.string.birthday3 : R.string.birthday2, next.getYear() - 1990),
                text(view, R.id.txtAge));

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        pickMonth(calendar, next.getYear(), next.getMonthValue());
        DayView cell = cell(calendar, next.getDayOfMonth());
        assertEquals(1, cell.getDay().getItemIDs().size());
        assertEquals(list.items.get(row).getId(), (int) cell.getDay().getItemIDs().get(0));
        assertTrue(cell.getText().toString().endsWith("\n●"));

        // A late lunar date falls in January of the next solar year: lunar 2026/12/1 = 2027-01-08.
        int late = insert("Late", 1990, 11, 1, 1);
        pickMonth(calendar, 2027, 1);
        assertTrue(cell(calendar, 8).getDay().getItemIDs().contains(late));
    }

    @Test
    public void drawerCalendarMarksTapListsNewAddsAndPickerMoves() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15;
        insert("Ann", 1990, now.get(Calendar.MONTH), day, 0);
        insert("Ben", 2000, now.get(Calendar.MONTH), day, 0);

        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        waitFor(() -> list.latestBirthdayId != -1);
        list.mNavigationDrawerFragment.menuListView.performItemClick(null, 2, 2);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class, open).setup();
        CalendarActivity calendar = controller.get();

        String header = calendar.mNavigationDrawerFragment.labelView.getText().toString();
        assertTrue(header, header.equals("Ann") || header.equals("Ben"));
        assertEquals(now.get(Calendar.YEAR), calendar.monthView.getYear());
        assertEquals(now.get(Calendar.MONTH), calendar.monthView.getMonth());
        DayView cell = cell(calendar, day);
        assertEquals(2, cell.getDay().getItemIDs().size());
        assertTrue(cell.getText().toString().endsWith("\n●●"));

        cell.performClick();
        assertTrue(calendar.monthView.dialog.isShowing());
        ListAdapter names = calendar.monthView.birthdayList.getAdapter();
        assertEquals(2, names.getCount());
        String suffix = calendar.getString(R.string.thcount) + " " + calendar.getString(R.string.birthday);
        String shown = "";
        for (int i = 0; i < 2; i++) {
            View v = names.getView(i, null, calendar.monthView.birthdayList);
            shown += text(v, R.id.txtName) + " " + text(v, R.id.txtAge) + ";";
        }
        int year = now.get(Calendar.YEAR);
        assertTrue(shown, shown.contains("Ann " + (year - 1990) + suffix));
        assertTrue(shown, shown.contains("Ben " + (year - 2000) + suffix));

        calendar.monthView.newButton.performClick();
        Intent add = shadowOf(calendar).getNextStartedActivity();
        assertEquals("New", add.getStringExtra("Type"));
        assertEquals(now.get(Calendar.MONTH), add.getIntExtra("Month", -1));
        assertEquals(day, add.getIntExtra("Day", -1));
        controller.pause().stop();
        EditBirthdayActivity editor = Robolectric.buildActivity(EditBirthdayActivity.class, add).setup().get();
        editor.nameInput.setText("Cid");
        editor.birthdayButton.performClick();
        // the picker opens on that month and day (of 1980)
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        ((Button) editor.findViewById(R.id.btnConfirm)).performClick();
        assertEquals(101, shadowOf(editor).getResultCode());
        controller.restart().resume();
        assertEquals(3, cell(calendar, day).getDay().getItemIDs().size());

        pickMonth(calendar, 2031, 2);
        assertEquals(2031, calendar.monthView.getYear());
        assertEquals(1, calendar.monthView.getMonth());
        assertEquals(calendar.getString(R.string.calendar_yearmonth, 2031, calendar.getString(R.string.february)),
                calendar.titleText.getText().toString());
        assertEquals(Calendar.SATURDAY, cell(calendar, 1).get(Calendar.DAY_OF_WEEK));
    }

    // Chooses a year and a 1-based month through the title's YearMonthPicker.
    private static void pickMonth(CalendarActivity calendar, int year, int month) {
        calendar.titleText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        YearMonthPicker picker = (YearMonthPicker) calendar.getSupportFragmentManager().findFragmentByTag("YearMonthPicker");
        ((NumberPicker) picker.getDialog().findViewById(R.id.picker_year)).setValue(year);
        ((NumberPicker) picker.getDialog().findViewById(R.id.picker_month)).setValue(month);
        picker.confirmButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The cell of a day of the month shown.
    private static DayView cell(CalendarActivity calendar, int day) {
        for (DayView v : calendar.monthView.dayViews)
            if (v.getDay() != null && v.getDay().isThisMonth() && v.get(Calendar.DAY_OF_MONTH) == day)
                return v;
        throw new AssertionError("no cell for day " + day);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int insert(String name, int year, int month, int day, int lunar) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 12, 12, 12);
        c.set(Calendar.MILLISECOND, 0);
        ContentValues v = new ContentValues();
        v.put("src", 10);
        v.put("srcid", -1);
        v.put("date", c.getTimeInMillis());
        v.put("month", month + 1);
        v.put("day", day);
        c.set(Calendar.YEAR, 1900);
        v.put("fixdate", c.getTimeInMillis());
        v.put("lunar", lunar);
        v.put("name", name);
        v.put("favorite", 0);
        for (String k : new String[]{"noti", "noti1", "noti3", "noti7", "rev1", "rev2", "rev3", "rev4", "rev5", "rev6"})
            v.put(k, 0);
        return Integer.parseInt(app.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, v).getLastPathSegment());
    }

    // The list loads on its own thread and posts back to the main thread.
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
