/*
 * Returns the Bluetooth address of the device the user picks. onCreate sets a cancelled result,
 * fills the paired list, registers the receiver and starts a scan. The receiver fills the second
 * list as devices turn up. A click stops the scan and finishes with the chosen address. onDestroy
 * stops any scan and unregisters the receiver, so each registration is paired with one unregister.
 */
package org.cybemex.birthdaymanager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and those a discovery scan finds. Choosing one returns RESULT_OK with
 * its address in the "device_address" extra; backing out returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds only unpaired devices found by the scan; the receiver adds to it.
     */
    private ArrayAdapter<String> newDevicesAdapter;

    /**
     * Each row reads "name\naddress", and the address is its last 17 characters.
     */
    private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            bluetoothAdapter.cancelDiscovery();

            String info = ((TextView) view).getText().toString();
            // An address is six two-digit hex pairs with colons, 17 characters, so
            // "Phone\n00:11:22:33:44:55" gives 00:11:22:33:44:55.
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra("device_address", address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Adds each found device that is not paired already, and ends the scanning title.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because the paired list already shows them.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The scan is over, so the scanning title is replaced.
                setTitle(R.string.select_device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // Stays the result unless a click replaces it, so backing out returns no address.
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        this.newDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setEmptyView(findViewById(R.id.none_paired));
        pairedListView.setOnItemClickListener(this.deviceClickListener);

        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(this.newDevicesAdapter);
        newDevicesListView.setEmptyView(findViewById(R.id.none_found));
        newDevicesListView.setOnItemClickListener(this.deviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the scan starts, so no found broadcast is missed.
        registerReceiver(this.receiver, filter);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = this.bluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }

        // Scan for the devices nearby.
        setTitle(R.string.scanning);
        // A scan already running is cancelled so a fresh one starts.
        if (this.bluetoothAdapter.isDiscovering()) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        this.bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stops the scan when the screen closes without a choice.
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(this.receiver);
    }
}
