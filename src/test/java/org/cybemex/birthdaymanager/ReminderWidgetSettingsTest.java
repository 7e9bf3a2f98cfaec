/*
 * Tests the yearly reminders posted by the update worker, the home-screen widget's list and taps,
 * and the settings that drive both, each with a fresh WorkManager that runs work at once. Rows are
 * written through the provider with a chosen D-day, lunar flag, contact id and favourite flag. The
 * worker's effects are read back as posted notifications, the noti columns it stamps and the
 * widget-update broadcast. Widget rows are read as a launcher would: the adapter intent is taken
 * from the last RemoteViews, the remote views service is bound, and its factory's views are
 * applied. Settings are driven by tapping preferences and picking items in list dialogs.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.internal.widget.IRemoteViewsFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reminders, the home-screen widget, and the settings for both. */
@RunWith(RobolectricTestRunner.class)
public class ReminderWidgetSettingsTest {
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    // Contacts: 42 has a number.
    public static class Phones extends TestSupport.QueryOnlyProvider {
        /**
         * Answers any contacts query with a one-column cursor; only contact id 42, passed as the
         * first selection argument, gets a number, so only a row linked to 42 can be texted.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"data1"});
            if ("42".equals(args[0])) c.addRow(new Object[] {"01012345678"});
            return c;
        }
    }

    @Test
    public void workerPostsRemindersOnceAYearAndRefreshesWidgets() {
        // Registers Phones under the contacts authority, so the worker's number lookup reaches it.
        Robolectric.setupContentProvider(Phones.class, "com.android.contacts");
        // alarm_7 stays off, so Seven, 7 days ahead, gets no reminder; the four expected are Sun
        // and Luna today, Tom tomorrow and Lu3 in three days.
        TestSupport.defaultPreferences().edit().putBoolean("pref_key_alarm_1", true).putBoolean("pref_key_alarm_3", true).commit();
        // The insert arguments are name, days ahead, lunar flag, contact id and favourite; only
        // Sun is linked to contact 42.
        long sun = insert("Sun", 0, 0, 42, 0), tom = insert("Tom", 1, 0, -1, 0);
        insert("Seven", 7, 0, -1, 0);
        long luna = insert("Luna", 0, 1, -1, 0), lu3 = insert("Lu3", 3, 1, -1, 0);

        // The worker runs at once on the direct executor; idling lets its posts land, and posted()
        // keys them by title, so size 4 means four distinct reminders.
        UpdateWorker.startWorker(app);
        TestSupport.idleMain();
        Map<String, Notification> posted = posted();
        assertEquals(4, posted.size());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Sun's reminder opens a text to the contact's number, with a greeting built from the name
        // and an age of this year minus 1985, because the birthday is today.
        Intent sms = shadowOf(posted.get(app.getString(R.string.notiddayalarm_title, "Sun")).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:01012345678", sms.getDataString());
        assertEquals(app.getString(R.string.birthday_alarm_sms, "Sun", year - 1985), sms.getStringExtra("sms_body"));
        // Tom has no number, so tapping opens the list at Tom's row; the id travels as an int
        // extra.
        Intent open = shadowOf(posted.get(app.getString(R.string.noti1dayalarm_title, "Tom")).contentIntent).getSavedIntent();
        assertEquals(BirthdayListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((int) tom, open.getIntExtra("list_itemid", -1));
        // Android 14+ refuses mutable around implicit
        for (Notification n : posted.values())
            assertFalse(PendingIntent.isNewMutableDisallowedImplicitPendingIntent(shadowOf(n.contentIntent).getFlags(),
                    shadowOf(n.contentIntent).getSavedIntent(), false));
        // Each reminder stamps its own column with the current year: noti for the same day, noti1
        // and noti3 for the 1- and 3-day reminders.
        assertEquals(List.of(year, year, year, year),
                List.of(column(sun, "noti"), column(luna, "noti"), column(tom, "noti1"), column(lu3, "noti3")));
        // The worker also broadcasts the all-widget update action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "org.cybemex.birthdaymanager.allwidgetupdate".equals(i.getAction())));

        // a second run this year posts nothing
        app.getSystemService(NotificationManager.class).cancelAll();
        // cancelAll only clears the posted notifications; the stamped columns stay, and the second
        // run posts nothing.
        UpdateWorker.startWorker(app);
        TestSupport.idleMain();
        assertEquals(0, posted().size());
    }

    @Test
    public void otherAppNoticeShowsOnce() {
        // With ReceiptShowCnt at 3, the first list open posts the notice under id 9999; after
        // cancelAll a second open must not post it again.
        TestSupport.readablePreferences().edit().putInt("ReceiptShowCnt", 3).commit();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Robolectric.buildActivity(BirthdayListActivity.class).setup();
        Notification n = shadowOf(nm).getNotification(9999);
        assertEquals(app.getString(R.string.receipt_app_name), n.extras.getString(Notification.EXTRA_TITLE));
        nm.cancelAll();
        Robolectric.buildActivity(BirthdayListActivity.class).setup();
        assertNull(shadowOf(nm).getNotification(9999));
    }

    @Test
    public void widgetListsTheChosenModeAndBindsItsTaps() throws Exception {
        // Now is today and not a favourite; Fav is 40 days ahead and a favourite.
        long now = insert("Now", 0, 0, -1, 0);
        insert("Fav", 40, 0, -1, 1);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // Creating the widget runs its provider's update; idling lets the posted work reach the
        // widget's views.
        int id = shadowOf(awm).createWidget(WidgetAggregatorProvider_4_2.class, R.layout.widget_4_2);
        TestSupport.idleMain();
        // In the default mode the header reads totalbirthday and both rows show, with today's row
        // titled like the same-day reminder instead of by its plain name.
        String today = app.getString(R.string.notiddayalarm_title, "Now");
        assertEquals(app.getString(R.string.totalbirthday), header(awm, id));
        assertEquals(List.of(today, "Fav"), rows(awm, id));

        // An item tap fills the list's click template; the started intent opens the list at Now's
        // id.
        View widget = shadowOf(awm).getViewFor(id);
        ListView list = widget.findViewById(R.id.listBirthday);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(BirthdayListActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals((int) now, tap.getIntExtra("list_itemid", -1));
        // The header and the setting icon each open the list.
        for (int v : new int[] {R.id.txtHeader, R.id.imgSetting}) {
            widget.findViewById(v).performClick();
            TestSupport.idleMain();
            assertEquals(BirthdayListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // refresh: rebuilt for the mode now chosen
        TestSupport.defaultPreferences().edit().putString("pref_key_item_display", "Display3").commit();
        // After Display3 the refresh icon rebuilds the list with the favoritebirthday header and
        // only the favourite row.
        widget.findViewById(R.id.imgRefresh).performClick();
        TestSupport.idleMain();
        assertEquals(app.getString(R.string.favoritebirthday), header(awm, id));
        assertEquals(List.of("Fav"), rows(awm, id));
        // Display2, this time applied through the broadcast instead of the icon, leaves only
        // today's row, so both update paths read the mode again.
        TestSupport.defaultPreferences().edit().putString("pref_key_item_display", "Display2").commit();
        app.sendBroadcast(new Intent("org.cybemex.birthdaymanager.allwidgetupdate").setPackage(app.getPackageName()));
        TestSupport.idleMain();
        assertEquals(List.of(today), rows(awm, id));
    }

    @Test
    public void settingsRefreshWidgetsRestartWorkerStoreImportDateOpenBattery() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(WidgetAggregatorProvider_4_2.class, R.layout.widget_4_2);
        Intent drawer = new Intent(app, SettingActivity.class).putExtra("latestbirid", -1)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, drawer).setup().get();
        // The expected month name is taken in English, the default locale of this test
        // environment, for the current month.
        String month = new DateFormatSymbols(Locale.ENGLISH).getMonths()[Calendar.getInstance().get(Calendar.MONTH)];

        // Item 1 of the display dialog gives the month mode, with a header of this month plus
        // thisyear; toggling displayelaspse leaves only the month name.
        choose(settings, "pref_key_item_display", 1);
        assertEquals(app.getString(R.string.titlemonthwidget, month, app.getString(R.string.thisyear)), header(awm, id));
        TestSupport.clickPreference(settings, "pref_key_displayelaspse");
        assertEquals(month, header(awm, id));

        // Each alarm toggle enqueues the worker again: after the second toggle two works carry the
        // tag, and the first one is cancelled.
        TestSupport.clickPreference(settings, "pref_key_alarm_1");
        WorkManager wm = WorkManager.getInstance(app);
        List<WorkInfo> first = wm.getWorkInfosByTag("UpdateWorker").get();
        TestSupport.clickPreference(settings, "pref_key_alarm_3");
        assertEquals(2, wm.getWorkInfosByTag("UpdateWorker").get().size());
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfoById(first.get(0).getId()).get().getState());

        // before is read first, so the previousdate stored when the period is chosen must not be
        // earlier; item 1 stores Period2.
        long before = System.currentTimeMillis();
        choose(settings, "pref_key_auto_import_contacts", 1);
        assertEquals("Period2", TestSupport.defaultPreferences().getString("pref_key_auto_import_contacts", null));
        assertTrue(TestSupport.readablePreferences().getLong("previousdate", 0) >= before);

        // With activity checks on and no activity for the battery action, the first tap ends in
        // the not_support_os toast; after a resolve info is added for that action, the same tap
        // starts it.
        shadowOf(app).checkActivities(true);
        TestSupport.clickPreference(settings, "pref_key_battery");
        assertEquals(app.getString(R.string.not_support_os), ShadowToast.getTextOfLatestToast());
        Intent battery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(battery,
                ShadowResolveInfo.newResolveInfo("Battery", "com.android.settings", "com.android.settings.Battery"));
        TestSupport.clickPreference(settings, "pref_key_battery");
        assertEquals(battery.getAction(), shadowOf(settings).getNextStartedActivity().getAction());
    }

    /**
     * Opens a list preference's dialog and picks the item at index; the position is passed as the
     * id too.
     */
    private static void choose(SettingActivity settings, String key, int index) {
        TestSupport.clickPreference(settings, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        TestSupport.idleMain();
    }

    private static String header(AppWidgetManager awm, int id) {
        return TestSupport.text(shadowOf(awm).getViewFor(id), R.id.txtHeader);
    }

    // As a launcher: binds the list's adapter, shows its rows; returns the names.
    private List<String> rows(AppWidgetManager awm, int id) throws Exception {
        // Robolectric keeps each widget's last RemoteViews in private fields; the actions are
        // scanned for the adapter-intent action, and intent stays null if there is none.
        Map<?, ?> infos = ReflectionHelpers.getField(shadowOf(awm), "widgetInfos");
        List<?> actions = ReflectionHelpers.getField(ReflectionHelpers.getField(infos.get(id), "lastRemoteViews"), "mActions");
        Intent intent = null;
        for (Object a : actions)
            if (a.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent"))
                intent = ReflectionHelpers.getField(a, "mIntent");
        // The service is created and bound with that intent; onDataSetChanged makes the factory
        // load its rows before getCount is read.
        var service = Robolectric.buildService(WidgetUpdateService_4_2.class, intent).create().get();
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
        factory.onDataSetChanged();
        ListView list = shadowOf(awm).getViewFor(id).findViewById(R.id.listBirthday);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++)
            views.add(factory.getViewAt(i).apply(app, list));
        // The inflated rows go into the widget's real ListView through an adapter that returns
        // them as they are; measure and layout attach them as children, so later item clicks find
        // getChildAt(0).
        list.setAdapter(new ArrayAdapter<View>(app, 0, views) {
            @Override public View getView(int p, View old, ViewGroup parent) { return getItem(p); }
        });
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return views.stream().map(v -> TestSupport.text(v, R.id.txtName)).collect(Collectors.toList());
    }

    /**
     * Keys notifications by title; toMap throws on a repeated title, so two reminders with the
     * same title fail the test.
     */
    private Map<String, Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .collect(Collectors.toMap(n -> n.extras.getString(Notification.EXTRA_TITLE), n -> n));
    }

    /**
     * Reads one int column of the row with this id; for a missing row, getInt fails on the empty
     * cursor.
     */
    private int column(long id, String name) {
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[] {name}, "_id=" + id, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // Born in 1985; the next birthday is daysAhead from today.
    private static long insert(String name, int daysAhead, int lunar, long srcid, int favorite) {
        // Solar rows use the 1985 date directly. Lunar rows start at 1985-01-01 and step one day
        // at a time, at most 366 steps, until Common.getDday for a lunar date gives daysAhead;
        // with no match, the date after the last step is stored.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lunar == 0 ? TestSupport.bornIn1985(daysAhead) : TestSupport.dateMillis(1985, 0, 1));
        for (int i = 0; lunar == 1 && i < 366 && Common.getDday(c.getTimeInMillis(), lunar, false) != daysAhead; i++)
            c.add(Calendar.DATE, 1);
        return TestSupport.insertBirthday(name, c.getTimeInMillis(), lunar, favorite, srcid);
    }
}
