/*
 * Tests the birthday list screen and the jobs it starts: adding and editing a row through the
 * editor, deleting checked rows, reloading rows, the permission request on start, the in-app
 * update prompt and the two where forms the provider's update accepts. Each test runs in UTC with
 * its own WorkManager. setUp grants the list's permissions and clears the first-launch flag, so
 * the list loads its rows at once. Reloads finish on the main looper, so tests wait until the list
 * view holds a different adapter object than before. Rows are stored and counted straight through
 * the provider URI.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.util.Calendar;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.UpdateSuccessListener;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Both rules run before setUp, so every test sees UTC dates and a fresh WorkManager whose work
     * runs on the calling thread.
     */
    @Rule
    public TestSupport.UtcTimeZoneRule utc = new TestSupport.UtcTimeZoneRule();
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without these two steps the list would wait on a permission answer or a contact-import
        // prompt, and openList would time out with no adapter.
        TestSupport.grantListPermissions(app);
        TestSupport.skipFirstLaunchPrompt();
    }

    @Test
    public void addThenEditFromRowShowsNewValuesAndDday() throws Exception {
        BirthdayListActivity list = TestSupport.openList();

        // The add button starts the editor for a result; its Type extra New marks a new row,
        // Modify an existing one.
        list.addButton.performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("New", add.getStringExtra("Type"));
        // The editor is built from the captured intent as its own activity and must save with
        // result 101 and finish.
        saveInEditor(add, "Alice", 1990, 20);
        // The adapter is captured before the result is delivered: result 101 makes the list
        // reload, and only a new adapter object shows that the reload has reached the main thread.
        ListAdapter before = list.birthdayListView.getAdapter();
        shadowOf(list).receiveResult(add, 101, null);
        TestSupport.idleUntil(() -> list.birthdayListView.getAdapter() != before);
        assertEquals(1, list.totalCount);

        // Rows can include month headers with id -1, so the click goes to the first real birthday,
        // which opens the editor in Modify mode.
        int row = TestSupport.firstBirthdayRow(list);
        list.birthdayListView.performItemClick(null, row, 0);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("Modify", edit.getStringExtra("Type"));
        // The expected label D-10 below follows from daysAhead 10; the birth year 1991 plays no
        // part in it.
        saveInEditor(edit, "Bob", 1991, 10);
        ListAdapter edited = list.birthdayListView.getAdapter();
        shadowOf(list).receiveResult(edit, 101, null);
        TestSupport.idleUntil(() -> list.birthdayListView.getAdapter() != edited);

        // Still one row: the edit changed Alice's row in place rather than adding a second one.
        assertEquals(1, count(null));
        // A fresh row view, with no convertView, is asked of the new adapter at the first
        // birthday's position.
        View view = list.birthdayListView.getAdapter().getView(TestSupport.firstBirthdayRow(list), null, list.birthdayListView);
        assertEquals("Bob", TestSupport.text(view, R.id.txtName));
        assertEquals("D-10", TestSupport.text(view, R.id.txtDday));
    }

    @Test
    public void deleteScreenRemovesTheCheckedRowsOnly() throws Exception {
        // Three rows 5, 6 and 7 days ahead; the test does not rely on the order the delete screen
        // lists them in, so it picks rows by id.
        long first = insert("First", 5), second = insert("Second", 6), third = insert("Third", 7);
        BirthdayDelListActivity del = Robolectric.buildActivity(BirthdayDelListActivity.class).setup().get();
        // The delete screen loads its items in the background; adapter becomes non-null once they
        // arrive.
        TestSupport.idleUntil(() -> del.adapter != null);

        // Clicking a row view checks it; only second and third are clicked, and a header with id
        // -1 never matches either id.
        for (int i = 0; i < del.adapter.getCount(); i++) {
            long id = del.items.get(i).getId();
            if (id == second || id == third)
                del.adapter.getView(i, null, del.listView).performClick();
        }
        // Confirm asks first; the positive button of the latest dialog runs the delete, after
        // which the screen finishes with result 102.
        del.confirmButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(del::isFinishing);

        assertEquals(102, shadowOf(del).getResultCode());
        // One row remains and it is the unchecked first one, so the ids that were checked decided
        // what was deleted.
        assertEquals(1, count(null));
        assertEquals(1, count("_id=" + first));
    }

    @Test
    public void deleteScreenHeaderOnARecycledRowChecksNothing() throws Exception {
        insert("First", 5);
        // With listmode 1 the items include a header row with id -1 beside the one birthday;
        // header holds its position, 0 or 1.
        Intent byDate = new Intent(app, BirthdayDelListActivity.class).putExtra("listmode", 1);
        BirthdayDelListActivity del = Robolectric.buildActivity(BirthdayDelListActivity.class, byDate).setup().get();
        TestSupport.idleUntil(() -> del.adapter != null);
        int header = del.items.get(0).getId() == -1 ? 0 : 1;

        // A birthday row view is built first and then passed back as convertView for the header
        // position; clicking that recycled view must not check the birthday it showed before, so
        // checkedIds stays empty.
        View row = del.adapter.getView(1 - header, null, del.listView);
        del.adapter.getView(header, row, del.listView).performClick();
        assertTrue(del.checkedIds.isEmpty());
    }

    @Test
    public void refreshChangesTheShownRowsOnlyWithItsNewAdapter() throws Exception {
        // One row is shown; a second is stored without the list knowing, so only a refresh can
        // show it.
        insert("First", 5);
        BirthdayListActivity list = TestSupport.openList();
        ListAdapter shown = list.birthdayListView.getAdapter();
        int rows = shown.getCount();
        insert("Second", 40);
        // the load runs at once; its result waits on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The load runs on the spot, but the old adapter still reports the old count: the rows
        // shown change only when the new adapter is set.
        list.listRefresh();
        assertEquals(rows, shown.getCount());
        // Idling the main looper delivers the result: two rows and a different adapter object.
        TestSupport.idleMain();
        assertEquals(2, list.totalCount);
        assertTrue(list.birthdayListView.getAdapter() != shown);
    }

    @Test
    public void listAsksForNoPermissionThePlatformNeverGrants() {
        // API 33 and later never grant storage writes to an app targeting 33+
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage write denied, starting the list must request no permission at all;
        // getLastRequestedPermission is null when nothing was requested.
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        assertNull(shadowOf(list).getLastRequestedPermission());
    }

    @Test
    public void availableUpdateAsksAndConfirmOpensTheStore() throws Exception {
        BirthdayListActivity list = TestSupport.openList();
        // The fake manager reports an available update with version code 2, and the app's listener
        // receives that info; idleMain lets the success callback run.
        FakeAppUpdateManager manager = new FakeAppUpdateManager(list);
        manager.setUpdateAvailable(2);
        manager.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(list));
        TestSupport.idleMain();

        // The listener shows a dialog with the update_available message; its positive button leads
        // to the store.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(R.string.update_available), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();

        // The store page is opened with ACTION_VIEW, and its URL is built from this app's own
        // package name.
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + list.getPackageName(), store.getDataString());
    }

    @Test
    public void noUpdateNoDialog() {
        // A plain Activity is enough here: with no update the listener must show nothing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FakeAppUpdateManager manager = new FakeAppUpdateManager(activity);
        manager.setUpdateNotAvailable();
        manager.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(activity));
        TestSupport.idleMain();
        // getLatestDialog stays null only if no dialog of any kind was shown during this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void providerUpdateReachesTheRowWithEitherWhereForm() {
        // Only the noti column of one row changes; the provider must find that row by id under
        // both where forms.
        long id = insert("Carol", 3);
        ContentValues cv = new ContentValues();
        cv.put("noti", 2024);
        // UpdateWorker's form
        assertEquals(1, app.getContentResolver().update(DBProvider_Bir.CONTENT_URI, cv, "_id", new String[]{String.valueOf(id)}));
        // The bare column name, with the id as its argument, matched exactly one row, and the new
        // value was stored.
        assertEquals(1, count("noti=2024"));
        // EditBirthdayActivity's form
        cv.put("name", "Dave");
        assertEquals(1, app.getContentResolver().update(DBProvider_Bir.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(id)}));
        // With the standard placeholder form the same id matches again, and the changed name
        // proves that this second update reached the row.
        assertEquals(1, count("name='Dave'"));
    }

    // Fills the editor started by the list: name, then the date (days from today, in the given
    // year) through the date picker, then save.
    private static void saveInEditor(Intent intent, String name, int year, int daysAhead) {
        // The day is today plus daysAhead, so a date near the end of a month or year rolls
        // forward, while the year passed in stays; the editor wants a 1-based month, hence the +1
        // on Calendar's 0-based month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        EditBirthdayActivity editor = TestSupport.saveInEditor(intent, name, false, year, day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        // Saving must finish the editor, or the list would never get its result.
        assertTrue(editor.isFinishing());
    }

    /**
     * Solar rows that are not favourites and have no contact (srcid -1), born in 1985 with the
     * birthday daysAhead from today.
     */
    private static long insert(String name, int daysAhead) {
        return TestSupport.insertBirthday(name, TestSupport.bornIn1985(daysAhead));
    }

    /**
     * Counts provider rows that match a raw where clause, or all rows for null; try-with-resources
     * closes the cursor.
     */
    private int count(String where) {
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }
}
