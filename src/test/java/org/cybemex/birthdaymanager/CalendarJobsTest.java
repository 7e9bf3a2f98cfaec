/*
 * Robolectric tests of birthdays on the list and calendar screens, run with the time zone forced
 * to UTC. The first test saves a lunar birthday through the editor. It then checks that the list
 * row and the month grid show its next solar date, taken from a fixed table of lunar 8/15 dates.
 * The second test opens the calendar from the navigation drawer and checks the day marks and the
 * day dialog. It then adds a birthday from a tapped day and moves to another month with the
 * year-month picker. Grid cells are looked up by day number among the days of the month shown.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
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

    /**
     * Keeps stored millis on the same calendar days wherever the tests run.
     */
    @Rule
    public TestSupport.UtcTimeZoneRule utc = new TestSupport.UtcTimeZoneRule();
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();

    @Before
    public void setUp() {
        TestSupport.grantListPermissions(RuntimeEnvironment.getApplication());
        // Keeps the first-launch dialog from appearing over the list.
        TestSupport.skipFirstLaunchPrompt();
    }

    @Test
    public void lunarBirthdayShowsItsSolarDateInListAndCalendar() throws Exception {
        BirthdayListActivity list = TestSupport.openList();
        list.addButton.performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        // Saved as lunar month 8, day 15 of 1990, whose solar dates for the following years are
        // the entries of CHUSEOK.
        TestSupport.saveInEditor(add, "Moon", true, 1990, 8, 15);
        ListAdapter before = list.birthdayListView.getAdapter();
        // 101 is the result the editor returns after saving, as the drawer test also checks. The
        // list then reloads, and the wait is for its adapter to be replaced.
        shadowOf(list).receiveResult(add, 101, null);
        TestSupport.idleUntil(() -> list.birthdayListView.getAdapter() != before);

        LocalDate today = LocalDate.now();
        LocalDate next = null;
        // Keeps the first table entry that is not before today, which is the next solar date of
        // this birthday.
        for (String s : CHUSEOK)
            if (next == null && !LocalDate.parse(s).isBefore(today))
                next = LocalDate.parse(s);
        int days = (int) ChronoUnit.DAYS.between(today, next);
        int row = TestSupport.firstBirthdayRow(list);
        View view = list.birthdayListView.getAdapter().getView(row, null, list.birthdayListView);
        assertTrue(TestSupport.text(view, R.id.txtNextBir).contains(":" + next));
        // Zero days gives D-day and the birthday3 text; otherwise the row shows D-N and birthday2.
        // Both texts are formatted with the age reached in that year.
        assertEquals(days == 0 ? "D-day" : "D-" + days, TestSupport.text(view, R.id.txtDday));
        assertEquals(list.getString(days == 0 ? R.string.birthday3 : R.string.birthday2, next.getYear() - 1990),
                TestSupport.text(view, R.id.txtAge));

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // pickMonth takes a 1-based month, the same as LocalDate's month value.
        pickMonth(calendar, next.getYear(), next.getMonthValue());
        DayView cell = cell(calendar, next.getDayOfMonth());
        assertEquals(1, cell.getDay().getItemIDs().size());
        assertEquals(list.items.get(row).getId(), (int) cell.getDay().getItemIDs().get(0));
        // One dot after the newline marks one birthday in the cell.
        assertTrue(cell.getText().toString().endsWith("\n●"));

        // A late lunar date falls in January of the next solar year: lunar 2026/12/1 = 2027-01-08.
        int late = (int) TestSupport.insertBirthday("Late", TestSupport.dateMillis(1990, 11, 1), 1, 0, -1);
        pickMonth(calendar, 2027, 1);
        assertTrue(cell(calendar, 8).getDay().getItemIDs().contains(late));
    }

    @Test
    public void drawerCalendarMarksTapListsNewAddsAndPickerMoves() throws Exception {
        Calendar now = Calendar.getInstance();
        // Uses the 15th, or the 16th when today is the 15th, so these birthdays never fall on
        // today.
        int day = now.get(Calendar.DAY_OF_MONTH) == 15 ? 16 : 15;
        TestSupport.insertBirthday("Ann", TestSupport.dateMillis(1990, now.get(Calendar.MONTH), day));
        TestSupport.insertBirthday("Ben", TestSupport.dateMillis(2000, now.get(Calendar.MONTH), day));

        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        // Waits for the list to load; latestBirthdayId stays -1 until then.
        TestSupport.idleUntil(() -> list.latestBirthdayId != -1);
        // Drawer item 2 opens the calendar.
        list.mNavigationDrawerFragment.menuListView.performItemClick(null, 2, 2);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class, open).setup();
        CalendarActivity calendar = controller.get();

        String header = calendar.mNavigationDrawerFragment.labelView.getText().toString();
        // Both birthdays fall on the same day, so either name may head the drawer.
        assertTrue(header, header.equals("Ann") || header.equals("Ben"));
        assertEquals(now.get(Calendar.YEAR), calendar.monthView.getYear());
        // monthView.getMonth is zero-based, like Calendar.MONTH.
        assertEquals(now.get(Calendar.MONTH), calendar.monthView.getMonth());
        DayView cell = cell(calendar, day);
        assertEquals(2, cell.getDay().getItemIDs().size());
        // Two dots, one for each birthday on that day.
        assertTrue(cell.getText().toString().endsWith("\n●●"));

        cell.performClick();
        assertTrue(calendar.monthView.dialog.isShowing());
        ListAdapter names = calendar.monthView.birthdayList.getAdapter();
        assertEquals(2, names.getCount());
        // Each age text is the age counted from the current year, followed by the thcount and
        // birthday strings.
        String suffix = calendar.getString(R.string.thcount) + " " + calendar.getString(R.string.birthday);
        String shown = "";
        for (int i = 0; i < 2; i++) {
            View v = names.getView(i, null, calendar.monthView.birthdayList);
            shown += TestSupport.text(v, R.id.txtName) + " " + TestSupport.text(v, R.id.txtAge) + ";";
        }
        int year = now.get(Calendar.YEAR);
        assertTrue(shown, shown.contains("Ann " + (year - 1990) + suffix));
        assertTrue(shown, shown.contains("Ben " + (year - 2000) + suffix));

        // The new button passes the tapped day to the editor as the Month (zero-based) and Day
        // extras.
        calendar.monthView.newButton.performClick();
        Intent add = shadowOf(calendar).getNextStartedActivity();
        assertEquals("New", add.getStringExtra("Type"));
        assertEquals(now.get(Calendar.MONTH), add.getIntExtra("Month", -1));
        assertEquals(day, add.getIntExtra("Day", -1));
        // The calendar is paused and stopped while the editor runs. After restart it must reload,
        // so the new row shows in the cell.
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
        // Day 1 of the chosen month falls on a Saturday, so the grid opens with days of the month
        // before.
        assertEquals(Calendar.SATURDAY, cell(calendar, 1).get(Calendar.DAY_OF_WEEK));
        // the first cell is a day of the month before, 2031-01-26, and "new" takes its month
        calendar.monthView.dayViews.get(0).performClick();
        calendar.monthView.newButton.performClick();
        add = shadowOf(calendar).getNextStartedActivity();
        assertEquals(0, add.getIntExtra("Month", -1));
        assertEquals(26, add.getIntExtra("Day", -1));
    }

    // Chooses a year and a 1-based month through the title's YearMonthPicker.
    private static void pickMonth(CalendarActivity calendar, int year, int month) {
        // Tapping the title shows the picker as a dialog fragment tagged YearMonthPicker. Idling
        // lets the fragment transaction run before the dialog is looked up.
        calendar.titleText.performClick();
        TestSupport.idleMain();
        YearMonthPicker picker = (YearMonthPicker) calendar.getSupportFragmentManager().findFragmentByTag("YearMonthPicker");
        ((NumberPicker) picker.getDialog().findViewById(R.id.picker_year)).setValue(year);
        ((NumberPicker) picker.getDialog().findViewById(R.id.picker_month)).setValue(month);
        // Confirm applies the year and month; the second idle lets the grid redraw.
        picker.confirmButton.performClick();
        TestSupport.idleMain();
    }

    // The cell of a day of the month shown.
    private static DayView cell(CalendarActivity calendar, int day) {
        // isThisMonth skips cells of the neighbouring months, since the same day number can appear
        // twice in the grid.
        for (DayView v : calendar.monthView.dayViews)
            if (v.getDay() != null && v.getDay().isThisMonth() && v.get(Calendar.DAY_OF_MONTH) == day)
                return v;
        throw new AssertionError("no cell for day " + day);
    }
}
