package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reminders from the worker, the home-screen widget, and the settings that drive both. */
@RunWith(RobolectricTestRunner.class)
public class ReminderWidgetSettingsTest {
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();
    private Application app;
    private TimeZone savedZone;

    /** The phone's contacts: contact 42 has a number. */
    public static class Phones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"data1"});
            if (args != null && "42".equals(args[0])) c.addRow(new Object[] {"01012345678"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void workerPostsSwitchedOnRemindersOnceAYearAndRefreshesWidgets() throws Exception {
        Robolectric.setupContentProvider(Phones.class, "com.android.contacts");
        app.getSharedPreferences("org.cybemex.birthdaymanager_preferences", 0).edit()
                .putBoolean("pref_key_alarm_1", true).putBoolean("pref_key_alarm_3", true).commit();
        long sun = insert("Sun", 0, 0, 42, 0), tom = insert("Tom", 1, 0, -1, 0), three = insert("Three", 3, 0, -1, 0);
        long seven = insert("Seven", 7, 0, -1, 0), luna = insert("Luna", 0, 1, -1, 0), lu3 = insert("Lu3", 3, 1, -1, 0);

        UpdateWorker.startWorker(app);
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Notification> posted = posted();
        assertEquals(posted.keySet().toString(), 5, posted.size());
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1985;
        // on the day with a number: an SMS draft
        Intent sms = shadowOf(posted.get(app.getString(R.string.notiddayalarm_title, "Sun")).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:01012345678", sms.getDataString());
        assertEquals(app.getString(R.string.birthday_alarm_sms, "Sun", age), sms.getStringExtra("sms_body"));
        // on the day without a number (lunar): the plain text
        Notification lunar = posted.get(app.getString(R.string.notiddayalarm_title, "Luna"));
        assertEquals(app.getString(R.string.notiddayalarm_summary2, "Luna", age), lunar.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(posted.get(app.getString(R.string.noti1dayalarm_title, "Tom")).contentIntent).getSavedIntent();
        assertEquals(BirthdayListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((int) tom, open.getIntExtra("list_itemid", -1));
        assertNotNull(posted.get(app.getString(R.string.noti3dayalarm_title, "Three")));
        assertNotNull(posted.get(app.getString(R.string.noti3dayalarm_title, "Lu3")));
        // Android 14+ refuses a mutable PendingIntent around an implicit intent (the SMS draft)
        for (Notification n : posted.values()) {
            PendingIntent pi = n.contentIntent;
            assertFalse(PendingIntent.isNewMutableDisallowedImplicitPendingIntent(shadowOf(pi).getFlags(), shadowOf(pi).getSavedIntent(), false));
        }
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(year, column(sun, "noti"));
        assertEquals(year, column(luna, "noti"));
        assertEquals(year, column(tom, "noti1"));
        assertEquals(year, column(three, "noti3"));
        assertEquals(year, column(lu3, "noti3"));
        assertEquals("0", column(seven, "noti7"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "org.cybemex.birthdaymanager.allwidgetupdate".equals(i.getAction())));

        // the next run the same year posts nothing again
        app.getSystemService(NotificationManager.class).cancelAll();
        UpdateWorker.startWorker(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted().size());
    }

    @Test
    public void otherAppNoticeShowsOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE).edit()
                .putBoolean("firstlaunch", false).putInt("ReceiptShowCnt", 2).commit();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Robolectric.buildActivity(BirthdayListActivity.class).setup();
        assertNull(shadowOf(nm).getNotification(9999));
        Robolectric.buildActivity(BirthdayListActivity.class).setup();
        Notification n = shadowOf(nm).getNotification(9999);
        assertEquals(app.getString(R.string.receipt_app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://play.google.com/store/apps/details?id=org.cybemex.receiptmanager",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        nm.cancelAll();
        Robolectric.buildActivity(BirthdayListActivity.class).setup();
        assertNull(shadowOf(nm).getNotification(9999));
    }

    @Test
    public void widgetExperiment() throws Exception {
        insert("Fav", 2, 0, -1, 1);
        insert("Other", 40, 0, -1, 0);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(WidgetAggregatorProvider_4_2.class, R.layout.widget_4_2);
        shadowOf(Looper.getMainLooper()).idle();
        View w = shadowOf(awm).getViewFor(id);
        System.out.println("HEADER " + ((TextView) w.findViewById(R.id.txtHeader)).getText());
        ListView list = w.findViewById(R.id.listBirthday);
        System.out.println("ADAPTER " + list.getAdapter() + " vis " + w.findViewById(R.id.listViewLayout).getVisibility());
        w.findViewById(R.id.imgSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("STARTED " + shadowOf(app).getNextStartedActivity());
        w.findViewById(R.id.imgRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("BCAST " + shadowOf(app).getBroadcastIntents());
    }

    private Map<String, Notification> posted() {
        Map<String, Notification> m = new HashMap<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            m.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        return m;
    }

    private String column(long id, String name) {
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[] {name}, "_id=?", new String[] {String.valueOf(id)}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    // A row born in 1985 whose next birthday is daysAhead from today; a lunar one gets the lunar
    // date that falls on that day.
    private long insert(String name, int daysAhead, int lunar, long srcid, int favorite) {
        Calendar c = Calendar.getInstance();
        c.set(1985, Calendar.JANUARY, 1, 12, 12, 12);
        c.set(Calendar.MILLISECOND, 0);
        if (lunar == 0) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, daysAhead);
            c.set(Calendar.MONTH, day.get(Calendar.MONTH));
            c.set(Calendar.DATE, day.get(Calendar.DATE));
        } else {
            for (int i = 0; i < 366 && Common.getDday(c.getTimeInMillis(), 1, false) != daysAhead; i++)
                c.add(Calendar.DATE, 1);
        }
        ContentValues v = new ContentValues();
        v.put("src", 10);
        v.put("srcid", srcid);
        v.put("date", c.getTimeInMillis());
        v.put("month", c.get(Calendar.MONTH) + 1);
        v.put("day", c.get(Calendar.DATE));
        c.set(Calendar.YEAR, 1900);
        v.put("fixdate", c.getTimeInMillis());
        v.put("lunar", lunar);
        v.put("name", name);
        v.put("favorite", favorite);
        for (String k : new String[] {"noti", "noti1", "noti3", "noti7", "rev1", "rev2", "rev3", "rev4", "rev5", "rev6"})
            v.put(k, 0);
        return Long.parseLong(app.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, v).getLastPathSegment());
    }
}
