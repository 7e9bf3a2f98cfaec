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
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.UpdateSuccessListener;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    private Application app;
    private TimeZone savedZone;

    @Before
    public void setUp() {
        // whole-day D-day arithmetic, free of daylight-saving shifts
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        // A fresh WorkManager per test; the hourly worker is enqueued but never run.
        Configuration config = new Configuration.Builder().setExecutor(r -> { }).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE).edit().putBoolean("firstlaunch", false).commit();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void addThenEditFromRowShowsNewValuesAndDday() {
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        waitFor(() -> list.birthdayListView.getAdapter() != null);

        list.addButton.performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("New", add.getStringExtra("Type"));
        saveInEditor(add, "Alice", 1990, 20);
        ListAdapter before = list.birthdayListView.getAdapter();
        shadowOf(list).receiveResult(add, 101, null);
        waitFor(() -> list.birthdayListView.getAdapter() != before);
        assertEquals(1, list.totalCount);

        int row = rowOf(list);
        list.birthdayListView.performItemClick(null, row, 0);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("Modify", edit.getStringExtra("Type"));
        saveInEditor(edit, "Bob", 1991, 10);
        ListAdapter edited = list.birthdayListView.getAdapter();
        shadowOf(list).receiveResult(edit, 101, null);
        waitFor(() -> list.birthdayListView.getAdapter() != edited);

        assertEquals(1, count(null));
        View view = list.birthdayListView.getAdapter().getView(rowOf(list), null, list.birthdayListView);
        assertEquals("Bob", ((TextView) view.findViewById(R.id.txtName)).getText().toString());
        assertEquals("D-10", ((TextView) view.findViewById(R.id.txtDday)).getText().toString());
    }

    @Test
    public void deleteScreenRemovesTheCheckedRowsOnly() {
        long first = insert("First", 5), second = insert("Second", 6), third = insert("Third", 7);
        BirthdayDelListActivity del = Robolectric.buildActivity(BirthdayDelListActivity.class).setup().get();
        waitFor(() -> del.adapter != null);

        for (int i = 0; i < del.adapter.getCount(); i++) {
            long id = del.items.get(i).getId();
            if (id == second || id == third)
                del.adapter.getView(i, null, del.listView).performClick();
        }
        del.confirmButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(del::isFinishing);

        assertEquals(102, shadowOf(del).getResultCode());
        assertEquals(1, count(null));
        assertEquals(1, count("_id=" + first));
    }

    @Test
    public void availableUpdateAsksAndConfirmOpensTheStore() {
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        waitFor(() -> list.birthdayListView.getAdapter() != null);
        FakeAppUpdateManager manager = new FakeAppUpdateManager(list);
        manager.setUpdateAvailable(2);
        manager.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(list));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(list.getString(R.string.update_available), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + list.getPackageName(), store.getDataString());
    }

    @Test
    public void noUpdateNoDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FakeAppUpdateManager manager = new FakeAppUpdateManager(activity);
        manager.setUpdateNotAvailable();
        manager.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void providerUpdateReachesTheRowWithEitherWhereForm() {
        long id = insert("Carol", 3);
        ContentValues cv = new ContentValues();
        cv.put("noti", 2024);
        // UpdateWorker's form
        assertEquals(1, app.getContentResolver().update(DBProvider_Bir.CONTENT_URI, cv, "_id", new String[]{String.valueOf(id)}));
        assertEquals(1, count("noti=2024"));
        // EditBirthdayActivity's form
        cv.put("name", "Dave");
        assertEquals(1, app.getContentResolver().update(DBProvider_Bir.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(id)}));
        assertEquals(1, count("name='Dave'"));
    }

    // Fills the editor started by the list: name, then the date (days from today, in the given
    // year) through the date picker, then save.
    private void saveInEditor(Intent intent, String name, int year, int daysAhead) {
        EditBirthdayActivity editor = Robolectric.buildActivity(EditBirthdayActivity.class, intent).setup().get();
        editor.nameInput.setText(name);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        editor.birthdayButton.performClick();
        BirthdayDatePicker picker = (BirthdayDatePicker) ShadowDialog.getLatestDialog();
        picker.setDate(year, day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        picker.findViewById(R.id.btnConfirm).performClick();
        ((Button) editor.findViewById(R.id.btnConfirm)).performClick();
        assertEquals(101, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    private static int rowOf(BirthdayListActivity list) {
        for (int i = 0; i < list.items.size(); i++)
            if (list.items.get(i).getId() != -1)
                return i;
        return -1;
    }

    private long insert(String name, int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        c.set(Calendar.YEAR, 1985);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 12);
        c.set(Calendar.SECOND, 12);
        c.set(Calendar.MILLISECOND, 0);
        ContentValues v = new ContentValues();
        v.put("src", 10);
        v.put("srcid", -1);
        v.put("date", c.getTimeInMillis());
        v.put("month", c.get(Calendar.MONTH) + 1);
        v.put("day", c.get(Calendar.DATE));
        c.set(Calendar.YEAR, 1900);
        v.put("fixdate", c.getTimeInMillis());
        v.put("lunar", 0);
        v.put("name", name);
        v.put("favorite", 0);
        for (String k : new String[]{"noti", "noti1", "noti3", "noti7", "rev1", "rev2", "rev3", "rev4", "rev5", "rev6"})
            v.put(k, 0);
        return Long.parseLong(app.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, v).getLastPathSegment());
    }

    private int count(String where) {
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    // The screens load on their own threads and post back to the main thread.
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
