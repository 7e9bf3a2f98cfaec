/*
 * Backs up every birthday row from the content provider into a separate SQLite file when the user
 * confirms the dialog. The click handler creates a progress dialog on the activity, starts a
 * worker thread and dismisses the dialog at once, without waiting for the thread. The worker first
 * checks that external storage is mounted and counts the source rows, then rebuilds the backup
 * table and copies each row while advancing the progress bar. Every exit path posts to the
 * activity's handler to dismiss the shared progress dialog and show a toast. The success path
 * hands off to SettingActivity.startGoogleSignIn instead of showing a toast.
 */
package org.cybemex.birthdaymanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import org.cybemex.birthdaymanager.db.DB;
import org.cybemex.birthdaymanager.db.DBProvider_Bir;

public final class BackupClickListener implements DialogInterface.OnClickListener {
    public final SettingActivity activity;

    public BackupClickListener(SettingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is kept on the activity so the worker thread and the posted runnables below
        // can reach it. Each of them nulls the field after dismissing it, so the null checks stop
        // a second dismiss.
        activity.progressDialog = new ProgressDialog(activity);
        // The dialog is built before the thread starts, so the worker can set its maximum and
        // progress as soon as it has counted the rows.
        Common.makeProgressDialog(activity, 113,
                activity.progressDialog);

        new Thread() {
            @Override
            public void run() {
                final Cursor cursor;
                final File datasdcard;
                final SQLiteDatabase db;
                final String backupDBPath;

                // Only the MEDIA_MOUNTED state goes on to the backup; any other storage state ends
                // the backup before the provider is queried.
                if (!Environment.getExternalStorageState().contentEquals(
                        Environment.MEDIA_MOUNTED)) {

                        // The worker thread posts every toast and dialog change to the activity's
                        // handler so that they run on the UI thread.
                        activity.handler.post(new Runnable() {
                            public void run() {

                                // dismiss if progress dialog exists
                                if (activity.progressDialog != null) {
                                    activity.progressDialog.dismiss();
                                    activity.progressDialog = null;
                                }

                                Toast.makeText(activity, R.string.sdcard_notfound,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                        return;
                }

                // This first query is used only to count rows, and its cursor is closed right
                // away. The rows are read again further down, after the backup table has been
                // rebuilt.
                cursor = activity.getContentResolver().query(
                        DBProvider_Bir.CONTENT_URI, null, null,
                        null, null);

                if (cursor == null) {
                    activity.handler.post(new Runnable() {
                        public void run() {

                            // dismiss if progress dialog exists
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }

                            Toast.makeText(activity, R.string.dbopenerror,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                }

                activity.count = cursor.getCount();
                cursor.close();

                // The empty check comes before the DROP TABLE below, so an empty source returns
                // here and leaves an existing backup file as it was.
                if (activity.count < 1) {
                    activity.handler.post(new Runnable() {
                        public void run() {

                            // dismiss if progress dialog exists
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }

                            Toast.makeText(activity, R.string.nodata,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    return;
                } else {
                    // The maximum equals the row count, and progress later runs from 1 up to that
                    // count. For example, 3 rows give a maximum of 3 and progress values 1, 2, 3.
                    activity.progressDialog.setMax(activity.count);
                }

                // From Android 11 (API 30) the file goes in the app's own external files
                // directory. On older versions it goes in the root of shared external storage,
                // giving for example <root>/birthdaymanager_backup.db.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    datasdcard = activity
                            .getExternalFilesDir(null);
                } else {
                    datasdcard = Environment
                            .getExternalStorageDirectory();
                }

                if (datasdcard != null) {
                    backupDBPath = datasdcard.getAbsolutePath()
                            + "/birthdaymanager_backup.db";
                } else {
                    backupDBPath = null;
                }

                try {
                    // Any exception thrown while opening or creating the file ends the backup, and
                    // its message is shown as a toast. The exception is declared final so the
                    // posted runnable can read it.
                    db = activity.openOrCreateDatabase(backupDBPath, Context.MODE_PRIVATE, null);
                } catch (final Exception e) {
                    activity.handler.post(new Runnable() {
                        public void run() {

                            // dismiss if progress dialog exists
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }

                            Toast.makeText(activity, e.getMessage(),
                                    Toast.LENGTH_SHORT).show();

                        }
                    });
                    return;
                }

                if (db == null) {
                    activity.handler.post(new Runnable() {
                        public void run() {

                            // dismiss if progress dialog exists
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }

                            Toast.makeText(activity, "db is null",
                                    Toast.LENGTH_SHORT).show();

                        }
                    });
                    return;
                }

                // The backup table is dropped and recreated, so each backup replaces the earlier
                // contents and never appends to them. The insert below targets the table birthday,
                // so DB.BIRDB_CREATE has to create a table with that name and those columns.
                db.execSQL("DROP TABLE IF EXISTS birthday");
                db.execSQL(DB.BIRDB_CREATE);

                // The source is queried a second time to get a fresh cursor for the copy. If this
                // query fails, the opened backup database is closed inside the posted runnable.
                final Cursor srcCursor = activity.getContentResolver()
                        .query(DBProvider_Bir.CONTENT_URI, null,
                                null, null, null);

                if (srcCursor == null) {
                    activity.handler.post(new Runnable() {
                        public void run() {

                            // dismiss if progress dialog exists
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }

                            Toast.makeText(activity, R.string.dbopenerror,
                                    Toast.LENGTH_SHORT).show();
                            db.close();
                        }
                    });

                    return;
                }

                // The finally block closes the source cursor even when an insert throws partway
                // through the copy.
                try {
                    if (srcCursor.moveToFirst()) {

                        // count starts at 1, so the progress value after the last row equals the
                        // maximum set earlier.
                        int count = 1;
                        do {
                            activity.progressDialog.setProgress(count);
                            // Column 0 of the source cursor is not copied. Source columns 1 to 20
                            // map in order onto the twenty named columns, so this list must follow
                            // the provider's column order.
                            db.execSQL("insert into birthday (src,srcid,date,month,day,fixdate,lunar,name,favorite,pic,noti,noti1,noti3,noti7,rev1,rev2,rev3,rev4,rev5,rev6) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                    new Object[] {
                                            srcCursor.getInt(1), // src
                                            srcCursor.getLong(2), // srcid
                                            srcCursor.getLong(3), // date
                                            srcCursor.getInt(4), // month
                                            srcCursor.getInt(5), // day
                                            srcCursor.getLong(6), // fixdate
                                            srcCursor.getInt(7), // lunar
                                            srcCursor.getString(8), // name
                                            srcCursor.getInt(9), // favorite
                                            srcCursor.getBlob(10), // picture
                                            srcCursor.getInt(11), // notilevel0
                                            srcCursor.getInt(12), // notilevel1
                                            srcCursor.getInt(13), // notilevel3
                                            srcCursor.getInt(14), // notilevel7
                                            srcCursor.getLong(15), // rev1
                                            srcCursor.getLong(16), // rev2
                                            srcCursor.getLong(17), // rev3
                                            srcCursor.getString(18), // rev4
                                            srcCursor.getString(19), // rev5
                                            srcCursor.getString(20) // rev6
                                    });

                            count++;
                        } while (srcCursor.moveToNext());
                    }

                } finally {
                    srcCursor.close();
                }

                // The media scan runs after every row has been written and before the database is
                // closed.
                Common.startFileMediaScan(activity, backupDBPath);

                db.close();

                activity.handler.post(new Runnable() {
                    public void run() {
                        // dismiss if progress dialog exists
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                            activity.progressDialog = null;
                        }

                        // Sign-in starts only after the progress dialog has been dismissed on the
                        // UI thread.
                        SettingActivity.startGoogleSignIn(activity, 100);
                    }
                });

            } // end of run

        }.start();

        // This runs right after start(), while the backup is still running on the worker thread.
        dialog.dismiss();
    }
}
