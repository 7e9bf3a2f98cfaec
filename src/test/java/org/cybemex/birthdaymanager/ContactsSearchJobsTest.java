package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search and long-press delete in the list; contact birthdays imported (prompt, Settings, worker) and picked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsSearchJobsTest {
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();
    private Application app;
    private SQLiteDatabase phone;

    /** The phone's contacts: a small provider answering the queries the app makes. */
    public static class PhoneContacts extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("create table contacts(_id integer primary key, display_name text, photo blob)");
            db.execSQL("create table raw_contacts(_id integer primary key, contact_id integer)");
            db.execSQL("create table data(_id integer primary key, raw_contact_id integer, contact_id integer, mimetype text, data1 text, data2 integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            List<String> p = uri.getPathSegments();
            if (p.get(0).equals("phone_lookup"))
                return db.rawQuery("select contact_id _id from data where data1=?", new String[]{p.get(1)});
            if (p.size() == 3)
                return db.rawQuery("select photo data15 from contacts where _id=?", new String[]{p.get(1)});
            if (p.size() == 2) {
                where = "_id=?";
                args = new String[]{p.get(1)};
            }
            return db.query(p.get(0), projection, where, args, null, null, order);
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

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        phone = Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts").db;
        // Kim has a birthday and a red photo, Lee none, Alice a birthday and a row already stored.
        contact(1, "Kim", "1985-03-07", Color.RED);
        contact(2, "Lee", null, 0);
        contact(3, "Alice", "1990-05-20", 0);
    }

    @Test
    public void searchMatchesInitialConsonantAndText() throws Exception {
        store("김철수");
        store("이영희");
        store("Alice");
        BirthdayListActivity list = openList();
        list.searchEdit.setText("ㄱ");
        assertEquals(List.of("김철수"), shown(list.birthdayListView));
        list.searchEdit.setText("ㅇㅇ");
        assertEquals(List.of("이영희"), shown(list.birthdayListView));
        list.searchEdit.setText("li");
        assertEquals(List.of("Alice"), shown(list.birthdayListView));
    }

    @Test
    public void longPressDeleteRemovesTheRow() throws Exception {
        store("Alice");
        store("Bob");
        BirthdayListActivity list = openList();
        ListView view = list.birthdayListView;
        int row = shown(view).indexOf("Bob");
        ListAdapter before = view.getAdapter();
        view.getChildAt(row - view.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        TestSupport.idleUntil(() -> view.getAdapter() != before);
        assertEquals(List.of("Alice"), names());
        assertEquals(List.of("Alice"), shown(view));
    }

    @Test
    public void firstLaunchPromptImportsBirthdaysOnce() throws Exception {
        store("Alice");
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> shown(list.birthdayListView).size() == 2);
        assertEquals(List.of("Alice", "Kim"), names());
        assertEquals(Color.RED, photo("Kim").getPixel(1, 1));
    }

    @Test
    public void settingsImportThenWorkerImportByPeriod() throws Exception {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        ListView prefs = settings.get().getListView();
        for (int i = 0; i < prefs.getAdapter().getCount(); i++)
            if (prefs.getAdapter().getItem(i) == settings.get().findPreference("pref_key_import_contacts"))
                prefs.performItemClick(null, i, 0);
        TestSupport.idleUntil(() -> settings.get().isFinishing());
        assertEquals(List.of("Alice", "Kim"), names());
        settings.pause().stop().destroy();

        // A week's period whose start date is 8 days ago: the hourly worker imports again.
        app.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, "name=?", new String[]{"Kim"});
        app.getSharedPreferences("org.cybemex.birthdaymanager_preferences", Activity.MODE_PRIVATE).edit()
                .putString("pref_key_auto_import_contacts", "Period2").commit();
        app.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE).edit()
                .putLong("previousdate", System.currentTimeMillis() - 8 * 86400000L).commit();
        UpdateWorker.startWorker(app);
        TestSupport.idleUntil(() -> names().size() == 2);
        assertEquals(List.of("Alice", "Kim"), names());
        assertEquals(Color.RED, photo("Kim").getPixel(1, 1));
        long start = app.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE).getLong("previousdate", 0);
        assertEquals(System.currentTimeMillis(), start, 60000);
        // Run again the same day: the week isn't over, nothing is imported.
        app.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, "name=?", new String[]{"Kim"});
        UpdateWorker.startWorker(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start, app.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE).getLong("previousdate", 0));
        assertEquals(List.of("Alice"), names());
    }

    @Test
    public void pickedContactFillsNameDateAndPhoto() {
        Intent add = new Intent(app, EditBirthdayActivity.class).putExtra("Type", "New");
        EditBirthdayActivity editor = Robolectric.buildActivity(EditBirthdayActivity.class, add).setup().get();
        editor.findViewById(R.id.btnContacts).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("Kim", editor.nameInput.getText().toString());
        assertEquals("1985-03-07", editor.birthdayButton.getText().toString());
        assertEquals(Color.RED, editor.photoBitmap.getPixel(1, 1));
    }

    // A contact with one raw contact (id + 100), a phone number (data row id = contact id) and its birthday event.
    private void contact(int id, String name, String birthday, int color) {
        byte[] png = null;
        if (color != 0) {
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            png = out.toByteArray();
        }
        phone.execSQL("insert into contacts values(?,?,?)", new Object[]{id, name, png});
        phone.execSQL("insert into raw_contacts values(?,?)", new Object[]{id + 100, id});
        phone.execSQL("insert into data values(?,?,?,'vnd.android.cursor.item/phone_v2',?,2)", new Object[]{id, id + 100, id, "0105550" + id});
        if (birthday != null)
            phone.execSQL("insert into data values(?,?,?,'vnd.android.cursor.item/contact_event',?,3)", new Object[]{id + 10, id + 100, id, birthday});
    }

    private BirthdayListActivity openList() throws Exception {
        app.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE).edit().putBoolean("firstlaunch", false).commit();
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        TestSupport.idleUntil(() -> list.birthdayListView.getAdapter() != null);
        return list;
    }

    private void store(String name) {
        ContentValues v = new ContentValues();
        for (String k : "src srcid lunar favorite noti noti1 noti3 noti7 rev1 rev2 rev3 rev4 rev5 rev6".split(" "))
            v.put(k, 0);
        Calendar c = Calendar.getInstance();
        c.set(1985, 5, 1, 12, 12, 12);
        v.put("date", c.getTimeInMillis());
        v.put("month", 6);
        v.put("day", 1);
        c.set(Calendar.YEAR, 1900);
        v.put("fixdate", c.getTimeInMillis());
        v.put("name", name);
        app.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, v);
    }

    // Names of the rows the list shows (month headers left out).
    private static List<String> shown(ListView view) {
        List<String> names = new ArrayList<>();
        ListAdapter a = view.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (((BirthdayItem) a.getItem(i)).getId() != -1)
                names.add(((BirthdayItem) a.getItem(i)).getName());
        return names;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[]{"name"}, null, null, "name")) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        return names;
    }

    private Bitmap photo(String name) {
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[]{"pic"}, "name=?", new String[]{name}, null)) {
            c.moveToFirst();
            byte[] png = c.getBlob(0);
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        }
    }
}
