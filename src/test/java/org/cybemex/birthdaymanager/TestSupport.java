package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host parts that a phone does for the app and Robolectric doesn't: a fresh WorkManager for each
 * test (the start-up provider would make one once per process), waiting for the app's background
 * threads, and drawing a screen to a PNG. Also the steps and rows that several test classes share.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Gives each test its own WorkManager with an in-memory database, running work at once. */
    public static final class WorkManagerRule extends ExternalResource {
        @Override
        protected void before() {
            Context context = RuntimeEnvironment.getApplication();
            Executor direct = Runnable::run;
            Configuration config = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(direct), true));
        }

        @Override
        protected void after() {
            WorkManagerImpl.setDelegate(null);
        }
    }

    /** Runs the test in UTC: whole-day D-day arithmetic, free of daylight-saving shifts. */
    public static final class UtcTimeZoneRule extends ExternalResource {
        private TimeZone savedZone;

        @Override
        protected void before() {
            savedZone = TimeZone.getDefault();
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        }

        @Override
        protected void after() {
            TimeZone.setDefault(savedZone);
        }
    }

    /** A provider of another app that only answers queries; the test class gives query. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** The person allows what the list asks for in onCreate, so it refreshes instead of waiting for an answer. */
    public static void grantListPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The app's own state (first launch, import date, notice count). */
    public static SharedPreferences readablePreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE);
    }

    /** The settings screen's preferences. */
    public static SharedPreferences defaultPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("org.cybemex.birthdaymanager_preferences", Activity.MODE_PRIVATE);
    }

    /** The list won't ask to import contacts, as after the first launch. */
    public static void skipFirstLaunchPrompt() {
        readablePreferences().edit().putBoolean("firstlaunch", false).commit();
    }

    /** Opens the list and waits until its rows are loaded. */
    public static BirthdayListActivity openList() throws InterruptedException {
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        idleUntil(() -> list.birthdayListView.getAdapter() != null);
        return list;
    }

    /** The list's first row that is a birthday (not a month header); -1 if none. */
    public static int firstBirthdayRow(BirthdayListActivity list) {
        for (int i = 0; i < list.items.size(); i++)
            if (list.items.get(i).getId() != -1)
                return i;
        return -1;
    }

    /** Fills the editor that the intent starts: name, lunar flag, date (1-based month) through the date picker, then save. */
    public static EditBirthdayActivity saveInEditor(Intent intent, String name, boolean lunar, int year, int month, int day) {
        EditBirthdayActivity editor = Robolectric.buildActivity(EditBirthdayActivity.class, intent).setup().get();
        editor.nameInput.setText(name);
        ((CheckBox) editor.findViewById(R.id.chkChinese)).setChecked(lunar);
        editor.birthdayButton.performClick();
        BirthdayDatePicker picker = (BirthdayDatePicker) ShadowDialog.getLatestDialog();
        picker.setDate(year, month, day);
        picker.findViewById(R.id.btnConfirm).performClick();
        ((Button) editor.findViewById(R.id.btnConfirm)).performClick();
        assertEquals(101, shadowOf(editor).getResultCode());
        return editor;
    }

    /** Taps the preference with this key in a preference screen's list. */
    public static void clickPreference(PreferenceActivity screen, String key) {
        ListAdapter items = screen.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == screen.findPreference(key)) {
                screen.getListView().performItemClick(null, i, i);
                idleMain();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** 12:12:12 of a day in the default time zone (month 0-based, as Calendar has it). */
    public static long dateMillis(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 12, 12, 12);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A birth date in 1985 whose birthday is daysAhead days from today. */
    public static long bornIn1985(int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        return dateMillis(1985, day.get(Calendar.MONTH), day.get(Calendar.DATE));
    }

    /** Stores solar rows born 1985-03-18, not favourites, of no contact. */
    public static void insertBirthdays(String... names) {
        for (String name : names)
            insertBirthday(name, 480000000000L);
    }

    public static long insertBirthday(String name, long date) {
        return insertBirthday(name, date, 0, 0, -1);
    }

    /** Stores a row: month, day and fixdate (that day in 1900) follow the date; src 10, no reminder sent yet. Returns its id. */
    public static long insertBirthday(String name, long date, int lunar, int favorite, long srcid) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        ContentValues v = new ContentValues();
        v.put("src", 10);
        v.put("srcid", srcid);
        v.put("date", date);
        v.put("month", c.get(Calendar.MONTH) + 1);
        v.put("day", c.get(Calendar.DATE));
        c.set(Calendar.YEAR, 1900);
        v.put("fixdate", c.getTimeInMillis());
        v.put("lunar", lunar);
        v.put("name", name);
        v.put("favorite", favorite);
        for (String k : new String[]{"noti", "noti1", "noti3", "noti7", "rev1", "rev2", "rev3"})
            v.put(k, 0);
        for (String k : new String[]{"rev4", "rev5", "rev6"})
            v.put(k, "");
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider_Bir.CONTENT_URI, v);
        return Long.parseLong(row.getLastPathSegment());
    }

    /** Names of the stored rows in the given order. */
    public static List<String> names(String orderBy) {
        List<String> names = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider_Bir.CONTENT_URI, new String[]{"name"}, null, null, orderBy)) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        return names;
    }

    /** The stored photo of the first row that matches. */
    public static Bitmap storedPhoto(String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBProvider_Bir.CONTENT_URI, new String[]{"pic"}, where, args, null)) {
            c.moveToFirst();
            byte[] png = c.getBlob(0);
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        }
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's threads post their results to it). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Draws the view (use NATIVE graphics mode) into a PNG file. */
    public static File savePng(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
