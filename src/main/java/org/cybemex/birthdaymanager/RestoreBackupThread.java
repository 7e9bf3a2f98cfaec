/*
 * Restores birthday records from a backup SQLite file on external storage into the app's content
 * provider, working on a background thread. run() checks the storage state, finds
 * birthdaymanager_backup.db and opens it. It then reads every row of the birthday table, deletes
 * all current provider rows and inserts each backup row in turn. All UI work is posted through
 * activity.handler, and every early exit posts a runnable that dismisses activity.progressDialog,
 * sets it to null and shows a toast. The activity must have shown its progress dialog before
 * start(), because the import loop updates it directly.
 */
package org.cybemex.birthdaymanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.cybemex.birthdaymanager.db.DB;

public final class RestoreBackupThread extends Thread {
    /**
     * The activity supplies the handler, the progress dialog and the count field that this thread
     * reads and writes, and it is finished after a successful restore.
     */
    public final SettingActivity activity;

    public RestoreBackupThread(SettingActivity settingActivity) {
        activity = settingActivity;
    }

    @Override
    public final void run() {
        // The backup lookup goes ahead only when external storage reports MEDIA_MOUNTED; any other
        // state, including read-only, ends with the sdcard_notfound toast.
        if (!Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)) {
            activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                        activity.progressDialog = null;
                    }
                    Toast.makeText(activity, R.string.sdcard_notfound, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            final String dbfile;
            File path;
            // From API 30 the file is looked for in the app-specific external directory, and below
            // that at the root of shared external storage; the file name is the same in both
            // cases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = activity.getExternalFilesDir(null);
            } else {
                path = Environment.getExternalStorageDirectory();
            }
            // getExternalFilesDir can return null when storage is unavailable, so a null path is
            // handled separately from the existence check.
            if (path != null) {
                File bkfile = new File(path.getAbsolutePath() + "/birthdaymanager_backup.db");
                dbfile = path.getAbsolutePath() + "/birthdaymanager_backup.db";
                // A missing backup file stops the thread here with the nobackupfile2 toast, before
                // anything is opened or deleted.
                if (!bkfile.exists()) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }
                            Toast.makeText(activity, R.string.nobackupfile2, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
            } else {
                dbfile = null;
            }

            SQLiteDatabase database;
            try {
                // The absolute path is passed as the database name, so the backup file is opened
                // where it lies; if this throws, the exception's own message is shown.
                database = activity.openOrCreateDatabase(dbfile, Context.MODE_PRIVATE, null);
            } catch (final Exception e) {
                activity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                            activity.progressDialog = null;
                        }
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            if (database == null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (activity.progressDialog != null) {
                            activity.progressDialog.dismiss();
                            activity.progressDialog = null;
                        }
                        Toast.makeText(activity, "db is null", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Cursor cursor;
                try {
                    // Every column of the birthday table is read in table order; a backup without
                    // that table makes query throw, which shows the error toast.
                    cursor = database.query(DBProvider_Bir.DB_TABLE, null, null, null, null, null, null);
                } catch (Exception e) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }
                            // The backup database is closed on the handler's thread, inside the
                            // posted runnable.
                            database.close();
                            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                if (cursor == null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (activity.progressDialog != null) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }
                            database.close();
                            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    //delete
                    // All current rows are removed before the backup's row count is checked, so a
                    // backup with no rows still leaves the table empty.
                    activity.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, null, null);

                    // The row count is stored on the activity and becomes the progress maximum
                    // below.
                    activity.count = cursor.getCount();
                    if (activity.count < 1) {
                        activity.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (activity.progressDialog != null) {
                                    activity.progressDialog.dismiss();
                                    activity.progressDialog = null;
                                }
                                Toast.makeText(activity, R.string.nodata, Toast.LENGTH_SHORT).show();
                            }
                        });
                        database.close();
                        cursor.close();
                    } else {
                        // Progress runs from 1 to count: with 3 rows, setProgress receives 1, 2
                        // and 3, so the bar is full when the last row is inserted.
                        activity.progressDialog.setMax(activity.count);
                        int i = 1;
                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    // Column 0 is not copied, so each restored row gets a new _id
                                    // from the provider's autoincrement key.
                                    ContentValues values = new ContentValues();
                                    activity.progressDialog.setProgress(i);
                                    // backup columns are read by position, column 0 is _id
                                    values.put(DB.SRC, cursor.getInt(1));
                                    values.put(DB.SRCID, cursor.getLong(2));
                                    values.put(DB.DATE, cursor.getLong(3));
                                    values.put(DB.MONTH, cursor.getInt(4));
                                    values.put(DB.DAY, cursor.getInt(5));
                                    values.put(DB.FIXDATE, cursor.getLong(6));
                                    values.put(DB.LUNAR, cursor.getInt(7));
                                    values.put(DB.NAME, cursor.getString(8));
                                    values.put(DB.FAVORITE, cursor.getInt(9));
                                    values.put(DB.PIC, cursor.getBlob(10));
                                    values.put(DB.NOTI, cursor.getInt(11));
                                    values.put(DB.NOTI1, cursor.getInt(12));
                                    values.put(DB.NOTI3, cursor.getInt(13));
                                    values.put(DB.NOTI7, cursor.getInt(14));
                                    values.put(DB.REV1, cursor.getLong(15));
                                    values.put(DB.REV2, cursor.getLong(16));
                                    values.put(DB.REV3, cursor.getLong(17));
                                    values.put(DB.REV4, cursor.getString(18));
                                    values.put(DB.REV5, cursor.getString(19));
                                    values.put(DB.REV6, cursor.getString(20));

                                    // Each row goes through the content resolver, so the provider
                                    // sends one change notification per row; a failed insert
                                    // throws SQLException, and the finally block still closes the
                                    // cursor.
                                    activity.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, values);
                                    ++i;
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            cursor.close();
                        }

                        // This is posted to the same handler before the finishing runnable, so the
                        // success toast is queued ahead of the dialog dismissal and finish().
                        activity.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(activity, R.string.restore_success, Toast.LENGTH_SHORT).show();
                            }
                        });
                        database.close();
                        activity.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (activity.progressDialog != null) {
                                    activity.progressDialog.dismiss();
                                    activity.progressDialog = null;
                                }
                                activity.finish();
                            }
                        });
                        // UpdateWorker.startWorker receives the application context rather than
                        // the activity, which is being finished.
                        UpdateWorker.startWorker(activity.getApplicationContext());
                    }
                }
            }
        }
    }
}
