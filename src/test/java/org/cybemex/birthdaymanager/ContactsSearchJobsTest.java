/*
 * Robolectric tests of the list's search and long-press delete, and of importing contact
 * birthdays. All of them run against a small SQLite contacts provider registered under the
 * contacts authority. Import is exercised through the first-launch prompt, the settings preference
 * and the periodic worker; whether the worker runs depends on the stored previousdate and the
 * chosen period. The editor's contact pick is checked to fill in the name, date and photo. Native
 * graphics mode makes bitmaps encode to PNG and decode with real pixels, so stored photos can be
 * checked by color.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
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
    public static class PhoneContacts extends TestSupport.QueryOnlyProvider {
        /**
         * An in-memory database, since the path is null, holding only the tables and columns these
         * queries touch.
         */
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
            // Dispatches on the path segments. A phone_lookup path maps a number to a contact,
            // three segments ask for a contact's photo, two segments are a table and a row id, and
            // one segment is a whole table.
            List<String> p = uri.getPathSegments();
            if (p.get(0).equals("phone_lookup"))
                return db.rawQuery("select contact_id _id from data where data1=?", new String[]{p.get(1)});
            if (p.size() == 3)
                return db.rawQuery("select photo data15 from contacts where _id=?", new String[]{p.get(1)});
            // The app's own selection is replaced by a match on the id taken from the path.
            if (p.size() == 2) {
                where = "_id=?";
                args = new String[]{p.get(1)};
            }
            // The first segment is used directly as the table name, so URIs must use the table
            // names created above.
            return db.query(p.get(0), projection, where, args, null, null, order);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantListPermissions(app);
        // Registers the provider under the contacts authority and keeps its database, so the
        // fixture contacts can be inserted.
        phone = Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts").db;
        // Kim has a birthday and a red photo, Lee none, Alice a birthday and a row already stored.
        contact(1, "Kim", "1985-03-07", Color.RED);
        // A contact without a birthday event is never imported, as the expected name lists show.
        contact(2, "Lee", null, 0);
        contact(3, "Alice", "1990-05-20", 0);
    }

    @Test
    public void searchMatchesInitialConsonantAndText() throws Exception {
        TestSupport.insertBirthdays("김철수", "이영희", "Alice");
        TestSupport.skipFirstLaunchPrompt();
        BirthdayListActivity list = TestSupport.openList();
        // A single initial consonant matches names whose first syllable begins with it.
        list.searchEdit.setText("ㄱ");
        assertEquals(List.of("김철수"), shown(list.birthdayListView));
        // Two consonants must match the first two syllables in order.
        list.searchEdit.setText("ㅇㅇ");
        assertEquals(List.of("이영희"), shown(list.birthdayListView));
        // Plain text matches as a substring of the name.
        list.searchEdit.setText("li");
        assertEquals(List.of("Alice"), shown(list.birthdayListView));
    }

    @Test
    public void longPressDeleteRemovesTheRow() throws Exception {
        TestSupport.insertBirthdays("Alice", "Bob");
        TestSupport.skipFirstLaunchPrompt();
        BirthdayListActivity list = TestSupport.openList();
        ListView view = list.birthdayListView;
        int row = shown(view).indexOf("Bob");
        ListAdapter before = view.getAdapter();
        // getChildAt counts from the first visible row, hence the offset.
        view.getChildAt(row - view.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the long-press menu deletes. The adapter is replaced once the list reloads.
        shadowOf(menu).clickOnItem(0);
        TestSupport.idleUntil(() -> view.getAdapter() != before);
        assertEquals(List.of("Alice"), TestSupport.names("name"));
        assertEquals(List.of("Alice"), shown(view));
    }

    @Test
    public void firstLaunchPromptImportsBirthdaysOnce() throws Exception {
        TestSupport.insertBirthdays("Alice");
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> shown(list.birthdayListView).size() == 2);
        // Only contacts with a birthday are imported, and the stored row is not added twice, so
        // one new name joins the existing one.
        assertEquals(List.of("Alice", "Kim"), TestSupport.names("name"));
        // The contact's PNG photo is stored with the imported row, so its pixel reads back red.
        assertEquals(Color.RED, TestSupport.storedPhoto("name=?", "Kim").getPixel(1, 1));
    }

    @Test
    public void settingsImportThenWorkerImportByPeriod() throws Exception {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        TestSupport.clickPreference(settings.get(), "pref_key_import_contacts");
        // The settings screen finishes once the import completes.
        TestSupport.idleUntil(() -> settings.get().isFinishing());
        assertEquals(List.of("Alice", "Kim"), TestSupport.names("name"));
        settings.pause().stop().destroy();

        // A week's period whose start date is 8 days ago: the hourly worker imports again.
        app.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, "name=?", new String[]{"Kim"});
        TestSupport.defaultPreferences().edit()
                .putString("pref_key_auto_import_contacts", "Period2").commit();
        TestSupport.readablePreferences().edit()
                .putLong("previousdate", System.currentTimeMillis() - 8 * 86400000L).commit();
        UpdateWorker.startWorker(app);
        TestSupport.idleUntil(() -> TestSupport.names("name").size() == 2);
        assertEquals(List.of("Alice", "Kim"), TestSupport.names("name"));
        assertEquals(Color.RED, TestSupport.storedPhoto("name=?", "Kim").getPixel(1, 1));
        long start = TestSupport.readablePreferences().getLong("previousdate", 0);
        // The worker restarts the period at the time of the import; this is checked to within a
        // minute.
        assertEquals(System.currentTimeMillis(), start, 60000);
        // Run again the same day: the week isn't over, nothing is imported.
        app.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, "name=?", new String[]{"Kim"});
        UpdateWorker.startWorker(app);
        // Only idles rather than waits, since nothing is expected to change.
        TestSupport.idleMain();
        // previousdate is unchanged, so the period was not restarted and no import ran.
        assertEquals(start, TestSupport.readablePreferences().getLong("previousdate", 0));
        assertEquals(List.of("Alice"), TestSupport.names("name"));
    }

    @Test
    public void pickedContactFillsNameDateAndPhoto() {
        // Type New opens an empty editor.
        Intent add = new Intent(app, EditBirthdayActivity.class).putExtra("Type", "New");
        EditBirthdayActivity editor = Robolectric.buildActivity(EditBirthdayActivity.class, add).setup().get();
        editor.findViewById(R.id.btnContacts).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // This URI has two segments, so the provider returns data row 1, the phone row of contact
        // 1.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("Kim", editor.nameInput.getText().toString());
        // The button shows the contact's event date in the same form it was stored.
        assertEquals("1985-03-07", editor.birthdayButton.getText().toString());
        assertEquals(Color.RED, editor.photoBitmap.getPixel(1, 1));
    }

    // A contact with one raw contact (id + 100), a phone number (data row id = contact id) and its birthday event.
    private void contact(int id, String name, String birthday, int color) {
        // Color 0 means no photo. Otherwise an 8×8 PNG filled with that color is stored, so any
        // pixel, such as (1, 1), shows the color.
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
        // The phone row's id equals the contact id; mimetype phone_v2 with data2 of 2 is a mobile
        // number.
        phone.execSQL("insert into data values(?,?,?,'vnd.android.cursor.item/phone_v2',?,2)", new Object[]{id, id + 100, id, "0105550" + id});
        if (birthday != null)
            phone.execSQL("insert into data values(?,?,?,'vnd.android.cursor.item/contact_event',?,3)", new Object[]{id + 10, id + 100, id, birthday});
    }

    // Names of the rows the list shows (month headers left out).
    private static List<String> shown(ListView view) {
        List<String> names = new ArrayList<>();
        ListAdapter a = view.getAdapter();
        // A null adapter gives an empty list. Rows with id -1 are month headers and are skipped.
        for (int i = 0; a != null && i < a.getCount(); i++)
            if (((BirthdayItem) a.getItem(i)).getId() != -1)
                names.add(((BirthdayItem) a.getItem(i)).getName());
        return names;
    }
}
