/*
 * Starts a Bluetooth transfer session when the user confirms the dialog. It stores a new
 * BluetoothManager and the default adapter on the activity, then stops with a toast if the Android
 * 12 permissions are missing or Bluetooth is off. Otherwise it shows a send/receive choice. Send
 * checks that the provider has at least one row, sets the activity's phase to 400 and calls
 * searchBTDevice. Receive asks for discoverability when needed, schedules message 7 on the
 * activity's handler after 30 seconds, shows a progress dialog, sets phase 401 and starts
 * listening. The phase values and the handler are state on the activity that other code reads.
 */
package org.cybemex.birthdaymanager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Message;
import android.widget.Toast;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;

public final class BluetoothStartListener implements DialogInterface.OnClickListener {
    public final SettingActivity activity;

    public BluetoothStartListener(SettingActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // The manager reports through the activity's messageHandler, the same handler that later
        // receives the delayed message 7 in receive mode.
        activity.bluetoothManager = new BluetoothManager(activity,
                activity.messageHandler);

        activity.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check bluetooth permission
        boolean hasBtPermission = true;

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31. Below
        // that the check is skipped and hasBtPermission stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12.0
            String[] permissions = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };

            if (!activity.hasPermissions(permissions)) {
                hasBtPermission = false;
            }
        }

        if (!hasBtPermission) {
            Toast.makeText(
                    activity.getApplicationContext(),
                    R.string.nobluetoothpermission,
                    Toast.LENGTH_SHORT).show();
        }
        // if bluetooth disabled
        else if (!activity.bluetoothAdapter.isEnabled()) {
            Toast.makeText(activity.getApplicationContext(),
                    R.string.nobluetooth, Toast.LENGTH_SHORT)
                    .show();
        } else {

            final String[] items = new String[2];

            items[0] = activity.getApplicationContext().getString(R.string.sendmode);
            items[1] = activity.getApplicationContext().getString(R.string.receivemode);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Passing -1 leaves no item preselected. Tapping an item acts at once, because the
            // dialog has no confirm button, only Cancel.
            builder.setSingleChoiceItems(
                    items,
                    -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int index) {
                            // act as transfer
                            if (index == 0) {

                                // The query only checks that there is something to send. Its
                                // cursor is closed on every path before the device search starts.
                                Cursor cursor = activity.getContentResolver().query(
                                        DBProvider_Bir.CONTENT_URI, null,
                                        null, null, null);

                                if (cursor == null) {
                                    dialog.dismiss();
                                    Toast.makeText(
                                            activity.getApplicationContext(),
                                            R.string.dbopenerror,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (cursor.getCount() < 1) {
                                    cursor.close();
                                    dialog.dismiss();
                                    Toast.makeText(
                                            activity.getApplicationContext(),
                                            R.string.nodata,
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                cursor.close();
                                // The phase is set before the search starts, so code that reacts
                                // to the search sees 400.
                                activity.phase = 400;

                                activity.searchBTDevice();

                                // act as receiver
                            } else if (index == 1) {
                                // Discoverability is requested only when the adapter is not
                                // already connectable and discoverable. The 30-second duration
                                // matches the 30000 ms delay of message 7 below.
                                if (activity.bluetoothAdapter
                                        .getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                    Intent discoverableIntent = new Intent(
                                            BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                    discoverableIntent
                                            .putExtra(
                                                    BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                                                    30);
                                    activity.startActivity(discoverableIntent);
                                }

                                activity.progressDialog = new ProgressDialog(activity);
                                Message msg = activity.messageHandler.obtainMessage(7);
                                // The message is queued before listening starts, so it fires 30
                                // seconds later whatever happens to the connection in the
                                // meantime.
                                activity.messageHandler.sendMessageDelayed(msg, 30000);

                                Common.makeProgressDialog(activity, 116,
                                        activity.progressDialog);

                                activity.phase = 401;
                                activity.bluetoothManager.listenStart();
                            }
                            // Both branches end up here. The error paths of the send branch have
                            // already dismissed the dialog and returned.
                            dialog.dismiss();
                        }
                    }).setNegativeButton("Cancel",
                    new NoOpClickListener());

            builder.show();
        }
        // The outer dialog is dismissed on every path, including the missing-permission and
        // Bluetooth-off toasts.
        dialogInterface.dismiss();
    }
}
