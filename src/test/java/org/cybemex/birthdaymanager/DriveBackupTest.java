/*
 * Runs SettingActivity's backup and restore preferences end to end under Robolectric, with every
 * Drive call the app makes going to a local Drive server. The server's URL is committed to the
 * default preferences before the activity is built. Each test taps a preference and confirms its
 * dialog. It then answers the account request the app starts, through signIn, and runs the main
 * looper until a toast or the activity finishing shows the work is over. A backup is checked byte
 * for byte: the file in the external files dir against what the server holds for that account and
 * file name.
 */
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
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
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
    /**
     * Name of the backup file the app keeps in its external files dir; the server is asked for it
     * by account and this name.
     */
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
        // Storage is reported as mounted because the backup file lives under the external files
        // dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = DriveStubServer.start(0);
        // The URL comes from the server just started, so the app is pointed at wherever that
        // server is listening.
        TestSupport.defaultPreferences().edit()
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
        TestSupport.insertBirthdays("Ann", "Bob", "Cy");
        File local = new File(activity.getExternalFilesDir(null), BACKUP);

        choose("pref_key_backup");
        signIn(100, "ann@example.com");
        // The toast is the only sign that the background upload has ended; idleUntil keeps running
        // the looper until one appears.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(local.toPath()), server.content("ann@example.com", BACKUP));
        // A null field shows the progress dialog was cleared once the backup ended.
        assertNull(activity.progressDialog);

        // Emptying the table and deleting the local copy leaves the server as the only place the
        // restore can get the rows from.
        app.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, null, null);
        assertTrue(local.delete());
        // Without the reset, the backup's "complete" toast would still be the latest one when the
        // restore is checked.
        ShadowToast.reset();

        choose("pref_key_restore");
        // Restore asks with request code 200 and backup with 100; signIn fails if the request code
        // differs.
        signIn(200, "ann@example.com");
        // A finished restore closes the settings screen, so finishing is what the test waits for
        // here.
        TestSupport.idleUntil(activity::isFinishing);

        // Rows are read back in _id order, so the names come back in insertion order.
        assertEquals(List.of("Ann", "Bob", "Cy"), TestSupport.names("_id"));
        assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInWithoutAnAccountFailsAndLeavesTheRows() throws Exception {
        TestSupport.insertBirthdays("Ann", "Bob", "Cy");

        choose("pref_key_backup");
        // A null account sends an OK result with no account name extra.
        signIn(100, null);
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // A failed sign-in must leave the three stored rows untouched.
        assertEquals(List.of("Ann", "Bob", "Cy"), TestSupport.names("_id"));
    }

    @Test
    public void restoreWithoutAnyBackupSaysSo() throws Exception {
        TestSupport.insertBirthdays("Ann");
        choose("pref_key_backup");
        signIn(100, "ann@example.com");
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // Only the server's copy is left, and it is stored under ann's account.
        assertTrue(new File(activity.getExternalFilesDir(null), BACKUP).delete());
        ShadowToast.reset();

        choose("pref_key_restore");
        // A different account from the one used for the backup, so the server holds no file for
        // it.
        signIn(200, "bob@example.com");
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.nobackupfile2), ShadowToast.getTextOfLatestToast());
        // A restore that finds nothing must not empty the table.
        assertEquals(List.of("Ann"), TestSupport.names("_id"));
        assertNull(activity.progressDialog);
    }

    // Taps the preference, then confirms its dialog.
    private void choose(String key) {
        TestSupport.clickPreference(activity, key);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // The sign-in screen the app opened answers with the picked account (null: none picked).
    private void signIn(int requestCode, String account) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The app may start the sign-in screen only after background work, so the test waits; peek
        // leaves the request queued for the get below.
        TestSupport.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        Intent result = new Intent();
        if (account != null) {
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        }
        // The result is OK even when no account is given; the failing case rests only on the
        // missing extra.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
    }
}
