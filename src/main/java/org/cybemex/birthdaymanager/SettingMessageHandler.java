/*
 * Runs the Bluetooth transfer of birthday rows between two devices, in both roles, by reacting to
 * messages whose what code is a state change, a received item, a write acknowledgement or a
 * failure. On connect, phase 400 makes this side the sender: it queries all rows and writes the
 * first, then each acknowledgement (what 3) writes the next until the cursor ends and an end
 * marker with id -1 is written. The other side inserts each received item as a new row and
 * remembers the first new id; only the -1 marker deletes every older row, so a full transfer
 * replaces the local list. Items with id -2 or -3 report an empty or unreadable sender database
 * and close the screen without changes.
 */
package org.cybemex.birthdaymanager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Calendar;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;

public final class SettingMessageHandler extends Handler {
    /**
     * The activity whose public fields cursor, count, status, progress and progressDialog hold the
     * transfer state this handler changes.
     */
    public final SettingActivity activity;
    // Row id of the first item received in this transfer; -1 until one arrives.
    public long firstReceivedId = -1;

    public SettingMessageHandler(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // what 1 is a state change in arg1, 2 a received item in obj, 3 a finished write; 5, 6 and
        // 7 end a failed connection.
        switch (msg.what) {
            case 1:
                switch (msg.arg1) {
                    case BluetoothManager.STATE_CONNECTED:
                        // Only the sender opens the database cursor; the receiver just updates the
                        // dialog text and waits for items.
                        if (this.activity.phase == 400) {
                            if (this.activity.progressDialog != null) {
                                this.activity.progressDialog.setMessage(this.activity.getString(R.string.nowdatasend));
                            }

                            try {
                                // pause for some time for new activity to appear
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Calendar nowCal = Calendar.getInstance();

                            if (this.activity.cursor != null) {
                                this.activity.cursor.close();
                            }

                            // Reset before the query so a status left from an earlier transfer
                            // does not stop this one at its first acknowledgement.
                            this.activity.status = 0;

                            this.activity.cursor = this.activity.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, null, null, null);

                            if (this.activity.cursor == null) {
                                this.activity.status = -3;
                                // A query that returns no cursor sends an item built with -3 as
                                // its first argument, the value case 2 tests with getId on the
                                // other device, and the status -3 makes the next acknowledgement
                                // here close the screen.
                                BirthdayItem errorItem = new BirthdayItem(-3, -1, (long) -1, (long) -1, (long) -1, -1, -1, (long) -1, 0, -1, "", -1, null, -1, -1, -1, -1, (long) -1, (long) -1, (long) -1, "", "", "");
                                this.activity.progress = 0;
                                activity.writeItem(errorItem);
                                break;
                            } else if ((this.activity.count = this.activity.cursor.getCount()) < 1) {
                                if (this.activity.cursor != null) {
                                    this.activity.cursor.close();
                                }
                                this.activity.status = -2;
                                BirthdayItem errorItem = new BirthdayItem(-2, -1, (long) -1, (long) -1, (long) -1, -1, -1, (long) -1, 0, -1, "", -1, null, -1, -1, -1, -1, (long) -1, (long) -1, (long) -1, "", "", "");
                                this.activity.progress = 0;
                                activity.writeItem(errorItem);
                                break;
                            } else {
                                this.activity.progressDialog.setMax(this.activity.count);
                                this.activity.cursor.moveToFirst();
                                // The fourth argument is the send time, not a stored column, and
                                // the ninth is fixed at 0, so those two values are not copied from
                                // the row.
                                BirthdayItem outItem = new BirthdayItem(this.activity.cursor.getInt(0), this.activity.cursor.getInt(1), this.activity.cursor.getLong(2), nowCal.getTimeInMillis(), this.activity.cursor.getLong(3), this.activity.cursor.getInt(4), this.activity.cursor.getInt(5), this.activity.cursor.getLong(6),
                                        0, this.activity.cursor.getInt(7), this.activity.cursor.getString(8), this.activity.cursor.getInt(9), this.activity.cursor.getBlob(10), this.activity.cursor.getInt(11), this.activity.cursor.getInt(12), this.activity.cursor.getInt(13), this.activity.cursor.getInt(14),
                                        this.activity.cursor.getLong(15), this.activity.cursor.getLong(16), this.activity.cursor.getLong(17), this.activity.cursor.getString(18), this.activity.cursor.getString(19), this.activity.cursor.getString(20));
                                // The first row counts as 1 of count, and case 3 adds one for
                                // every further row.
                                this.activity.progress = 1;

                                this.activity.writeItem(outItem);
                            }

                        } else {
                            if (this.activity.progressDialog != null) {
                                this.activity.progressDialog.setMessage(this.activity.getString(R.string.nowdatareceive));
                            }
                            // The receiving side keeps its rows until the complete marker -1 has
                            // arrived, so a lost link or a failed sender leaves them in place.
                            this.firstReceivedId = -1;
                        }
                        break;
                    case BluetoothManager.STATE_CONNECTING:
                        Common.log(this.activity.getString(R.string.connecting));
                        break;
                }
                break;
            case 2:
                BirthdayItem item = (BirthdayItem) msg.obj;
                // Only a complete transfer, marker -1, replaces the rows that were here before
                // the first received one and restarts the worker.
                if (item.getId() == -1) {
                    // Keeps only the rows inserted in this transfer: with a first new id of 57
                    // every row below 57 is deleted; if no item was received the value -1 matches
                    // only ids below -1.
                    this.activity.getContentResolver().delete(DBProvider_Bir.CONTENT_URI, "_id<?", new String[]{String.valueOf(this.firstReceivedId)});
                    Toast.makeText(this.activity, R.string.complete, Toast.LENGTH_SHORT).show();
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.dismiss();
                        this.activity.progressDialog = null;
                    }
                    this.activity.finish();
                    // The worker is restarted because the replaced rows need new alarm scheduling.
                    UpdateWorker.startWorker(this.activity.getApplicationContext());
                } else if (item.getId() == -2) {
                    Toast.makeText(this.activity, R.string.nodata, Toast.LENGTH_SHORT).show();
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.dismiss();
                        this.activity.progressDialog = null;
                    }
                    this.activity.finish();
                } else if (item.getId() == -3) {
                    Toast.makeText(this.activity, R.string.dbopenerror, Toast.LENGTH_SHORT).show();
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.dismiss();
                        this.activity.progressDialog = null;
                    }
                    this.activity.finish();
                } else {
                    // The sender's row id is not copied, so the provider gives each received row a
                    // new id above the existing ones, which the marker's delete relies on.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("src", item.getSrc());
                    contentValues.put("srcid", item.getSrcId());
                    contentValues.put("date", item.getDate());
                    contentValues.put("month", item.getMonth());
                    contentValues.put("day", item.getDay());
                    contentValues.put("fixdate", item.getFixDate());
                    contentValues.put("lunar", item.getLunar());
                    contentValues.put("name", item.getName());
                    contentValues.put("favorite", item.getFavorite());
                    contentValues.put("pic", item.getPic());
                    contentValues.put("noti", item.getNoti());
                    contentValues.put("noti1", item.getNoti1());
                    contentValues.put("noti3", item.getNoti3());
                    contentValues.put("noti7", item.getNoti7());
                    contentValues.put("rev1", item.getRev1());
                    contentValues.put("rev2", item.getRev2());
                    contentValues.put("rev3", item.getRev3());
                    contentValues.put("rev4", item.getRev4());
                    contentValues.put("rev5", item.getRev5());
                    contentValues.put("rev6", item.getRev6());
                    long rowId = ContentUris.parseId(this.activity.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, contentValues));
                    // Only the first insert of the transfer sets this, marking where the new rows
                    // begin.
                    if (this.firstReceivedId == -1) {
                        this.firstReceivedId = rowId;
                    }
                }
                break;
            case 3:
                // An item was written; send the next one or finish the transfer
                if (this.activity.status != -1 && this.activity.status != -2 && this.activity.status != -3) {
                    try {
                        // Pauses the handler's thread briefly between items before reading the
                        // next row.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Calendar nowCal = Calendar.getInstance();

                    if (this.activity.cursor != null) {
                        // With 3 rows: acknowledgements 1 and 2 send rows 2 and 3, the third finds
                        // no row and sends the -1 marker, and the fourth sees status -1 and
                        // closes.
                        if (!this.activity.cursor.moveToNext()) {
                            this.activity.status = -1;
                            this.activity.writeItem(new BirthdayItem(-1, -1, (long) -1, (long) -1, (long) -1, -1, -1, (long) -1, 0, -1, "", -1, null, -1, -1, -1, -1, (long) -1, (long) -1, (long) -1, "", "", ""));
                            break;
                        }
                        BirthdayItem outItem = new BirthdayItem(this.activity.cursor.getInt(0), this.activity.cursor.getInt(1), this.activity.cursor.getLong(2), nowCal.getTimeInMillis(), this.activity.cursor.getLong(3), this.activity.cursor.getInt(4), this.activity.cursor.getInt(5), this.activity.cursor.getLong(6),
                                0, this.activity.cursor.getInt(7), this.activity.cursor.getString(8), this.activity.cursor.getInt(9), this.activity.cursor.getBlob(10), this.activity.cursor.getInt(11), this.activity.cursor.getInt(12), this.activity.cursor.getInt(13), this.activity.cursor.getInt(14),
                                this.activity.cursor.getLong(15), this.activity.cursor.getLong(16), this.activity.cursor.getLong(17), this.activity.cursor.getString(18), this.activity.cursor.getString(19), this.activity.cursor.getString(20));
                        this.activity.progress++;
                        this.activity.writeItem(outItem);
                    }
                } else {
                    if (this.activity.cursor != null) {
                        this.activity.cursor.close();
                    }
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.dismiss();
                        this.activity.progressDialog = null;
                    }
                    Toast toast;
                    // The status picks the toast; -3 falls to the final branch and shows the
                    // database error.
                    if (this.activity.status == -1) {
                        toast = Toast.makeText(this.activity, R.string.complete, Toast.LENGTH_SHORT);
                    } else if (this.activity.status == -2) {
                        toast = Toast.makeText(this.activity, R.string.nodata, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(this.activity, R.string.dbopenerror, Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.show();
                    }
                    this.activity.finish();
                }
                break;
            case 4:
                break;
            case 5:
                // A failed connection only closes the dialog and reports it; the screen stays open
                // for another try.
                if (this.activity.progressDialog != null) {
                    this.activity.progressDialog.dismiss();
                    this.activity.progressDialog = null;
                }
                Toast.makeText(this.activity.getApplicationContext(), R.string.connectfail, Toast.LENGTH_SHORT).show();
                break;
            case 6:
                if (this.activity.progressDialog != null) {
                    this.activity.progressDialog.dismiss();
                    this.activity.progressDialog = null;
                }
                Toast.makeText(this.activity.getApplicationContext(), R.string.connectlost, Toast.LENGTH_SHORT).show();
                break;
            case 7:
                // Connection timeout
                if (this.activity.bluetoothManager.getState() != BluetoothManager.STATE_CONNECTED) {
                    this.activity.bluetoothManager.stop();
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.dismiss();
                        this.activity.progressDialog = null;
                    }
                    Toast.makeText(this.activity.getApplicationContext(), R.string.connecttimeout, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
