package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.cybemex.birthdaymanager.stubs.DriveStubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings > Backup and Restore through Google sign-in (the sign-in stand-in) and Google Drive
 * (the Drive stand-in server on 127.0.0.1, set as the app's Drive root URL).
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private static final String BACKUP = "birthdaymanager_backup.db";

    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();

    private Application app;
    private DriveStubServer server;
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = DriveStubServer.start(0);
        app.getSharedPreferences("org.cybemex.birthdaymanager_preferences", 0).edit()
                .putString(DriveServiceHelper.PREF_DRIVE_ROOT_URL, server.url()).commit();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    @Test
    public void backupGoesToDriveAndRestoreBringsTheRowsBack() throws Exception {
        insertRows("Ann", "Bob", "Cy");
        File local = new File(activity.getExternalFilesDir(null), BACKUP);

        choose("pref_key_backup");
        signIn(100, "ann@example.com");
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(local.toPath()), server.content("ann@example.com", BACKUP));
        assertNull(activity.progressDialog);

        app.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, null, null);
        assertTrue(local.delete());
        ShadowToast.reset();

        choose("pref_key_restore");
        signIn(200, "ann@example.com");
        TestSupport.idleUntil(activity::isFinishing);

        assertEquals(List.of("Ann", "Bob", "Cy"), names());
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInWithoutAnAccountFailsAndLeavesTheRows() throws Exception {
        insertRows("Ann", "Bob", "Cy");

        choose("pref_key_backup");
        signIn(100, null);
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ann", "Bob", "Cy"), names());
    }

    @Test
    public void restoreWithoutAnyBackupSaysSo() throws Exception {
        insertRows("Ann");
        choose("pref_key_backup");
        signIn(100, "ann@example.com");
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(new File(activity.getExternalFilesDir(null), BACKUP).delete());
        ShadowToast.reset();

        choose("pref_key_restore");
        signIn(200, "bob@example.com");
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.nobackupfile2), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Ann"), names());
        assertNull(activity.progressDialog);
    }

    // Taps the preference, then confirms its dialog.
    private void choose(String key) {
        ListView list = activity.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // The sign-in screen the app opened answers with the picked account (null: none picked).
    private void signIn(int requestCode, String account) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        Intent result = new Intent();
        if (account != null) {
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private void insertRows(String... names) {
        for (String name : names) {
            ContentValues v = new ContentValues();
            for (String column : new String[] {"src", "srcid", "month", "day", "lunar", "favorite", "noti",
                    "noti1", "noti3", "noti7", "rev1", "rev2", "rev3"}) {
                v.put(column, 1);
            }
            v.put("date", 480000000000L);
            v.put("fixdate", 480000000000L);
            v.put("name", name);
            v.put("rev4", "");
            v.put("rev5", "");
            v.put("rev6", "");
            app.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, v);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(8));
            }
        }
        return names;
    }
}
