/*
 * Robolectric tests of the Bluetooth transfer on the settings screen. They drive the real dialogs
 * and DeviceListActivity and use shadow sockets to stand in for the peer. Sending is checked by
 * deserializing what the app writes to the socket's output sink. Receiving is checked by feeding
 * serialized BirthdayItem objects into a socket accepted on the app's server socket. An item with
 * id -1 ends the stream, and a lone item with id -3 makes the receiver keep its rows and report a
 * database error. Each test builds its own SettingActivity and destroys it at the end.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings > Bluetooth, send and receive, with Robolectric's adapter, device and socket shadows as
 * the radio. The two shadows below only hand the test the sockets the app opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothTransferTest.RadioAdapter.class, BluetoothTransferTest.RadioDevice.class})
public class BluetoothTransferTest {

    @Implements(BluetoothAdapter.class)
    public static class RadioAdapter extends ShadowBluetoothAdapter {
        /**
         * Volatile because the thread that opens the server socket writes it while the test's
         * polling loop reads it.
         */
        static volatile BluetoothServerSocket serverSocket;

        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            // Delegates to the stock shadow and only records the socket, so receive can later call
            // deviceConnected on it to simulate the peer connecting.
            serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            return serverSocket;
        }
    }

    // The insecure socket is the one shared socket that createRfcommSocketToServiceRecord gives.
    @Implements(BluetoothDevice.class)
    public static class RadioDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Routing through the secure call hands the app the same socket object that the test
            // fetched from the device shadow, whose streams the test reads or closes.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        // Reset because the field is static and would otherwise carry a socket from an earlier
        // test into receive's wait.
        RadioAdapter.serverSocket = null;
        app = RuntimeEnvironment.getApplication();
        // Bluetooth scan and connect are runtime permissions from Android 12, so they are granted
        // up front.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        peer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(peer).setName("Peer");
        // The single bonded device is the one row that chooseDevice expects in the paired list
        // when found is false.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    @Test
    public void sendsEveryRowThenTheEndMarker() throws Exception {
        TestSupport.insertBirthdays("Ann", "Bob", "Cy");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        // Fetched before the app connects; through RadioDevice the app later gets this same
        // socket, so the socket's output sink carries what the app sends.
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        List<BirthdayItem> sent = Collections.synchronizedList(new ArrayList<>());
        // Runs on its own thread because reading from the sink blocks until the app writes. It
        // stops after the item whose id is -1.
        Thread peerReader = new Thread(() -> {
            try {
                ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
                BirthdayItem item;
                do {
                    item = (BirthdayItem) in.readObject();
                    sent.add(item);
                } while (item.getId() != -1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        peerReader.start();

        chooseMode(activity, 0);
        chooseDevice(activity, false);
        // The screen finishing marks the end of the send; the join then waits up to five seconds
        // for the reader to drain the stream.
        TestSupport.idleUntil(activity::isFinishing);
        peerReader.join(5000);

        // Four objects: the three stored rows in insertion order, then the end marker.
        assertEquals(4, sent.size());
        assertEquals("Ann", sent.get(0).getName());
        assertEquals("Bob", sent.get(1).getName());
        assertEquals("Cy", sent.get(2).getName());
        assertEquals(-1, sent.get(3).getId());
        assertEquals(app.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    @Test
    public void receivedItemsReplaceTheTable() throws Exception {
        TestSupport.insertBirthdays("Old");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();

        // Two rows and the end marker. Afterwards the old row must be gone, so received items
        // replace the table rather than merge into it; names are read in _id order.
        receive(activity, item(7, "Dan"), item(8, "Eve"), item(-1, ""));

        assertEquals(List.of("Dan", "Eve"), TestSupport.names("_id"));
        assertEquals(app.getString(R.string.complete), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    @Test
    public void failedSenderLeavesTheRowsHere() throws Exception {
        TestSupport.insertBirthdays("Old");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();

        receive(activity, item(-3, ""));

        assertEquals(List.of("Old"), TestSupport.names("_id"));
        assertEquals(app.getString(R.string.dbopenerror), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    @Test
    public void failedConnectionIsReported() throws Exception {
        TestSupport.insertBirthdays("Ann");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        // A closed socket refuses to connect.
        peer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();

        chooseMode(activity, 0);
        chooseDevice(activity, true);
        // On failure the screen isn't expected to finish, so the wait is for the toast instead.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.connectfail), ShadowToast.getTextOfLatestToast());
        // The failure path must also clear the shared progress dialog field.
        assertNull(activity.progressDialog);
        controller.destroy();
    }

    @Test
    public void emptyTableIsRefusedBeforeTheSearch() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();

        // With an empty table, choosing send stops at the nodata toast, and no device list is
        // started for a result.
        chooseMode(activity, 0);

        assertEquals(app.getString(R.string.nodata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        controller.destroy();
    }

    // Settings > Bluetooth, confirm, then send (0) or receive (1).
    private void chooseMode(SettingActivity activity, int mode) {
        TestSupport.clickPreference(activity, "pref_key_bluetooth");
        // The first dialog asks for confirmation. Its positive button opens the mode list, whose
        // items are then clicked by index.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        TestSupport.idleMain();
    }

    // The device list the app opened, a paired or a found row tapped, and the result handed back.
    private void chooseDevice(SettingActivity activity, boolean found) {
        // The app starts DeviceListActivity for a result. Building that activity from the same
        // intent and feeding its result back reproduces the round trip.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        // Opening the list must start discovery. The ACTION_FOUND broadcast then adds one device
        // to the new-devices list.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice nearby = adapter.getRemoteDevice("00:11:22:DD:EE:FF");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
        TestSupport.idleMain();
        ListView rows = list.findViewById(found ? R.id.new_devices : R.id.paired_devices);
        // Each list must hold exactly one row: the bonded device in one, the discovered device in
        // the other.
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(found ? "00:11:22:DD:EE:FF" : "00:11:22:AA:BB:CC",
                shadowOf(list).getResultIntent().getStringExtra("device_address"));
        // Handing the list's result back makes the app connect to the chosen address.
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    // Receive mode; the peer connects and sends these items, and the screen closes.
    private void receive(SettingActivity activity, BirthdayItem... items) throws Exception {
        chooseMode(activity, 1);
        // The server socket exists only once the app starts listening, so the test polls for it
        // before connecting.
        TestSupport.idleUntil(() -> RadioAdapter.serverSocket != null);
        // deviceConnected makes the pending accept return a socket; its input feeder supplies what
        // the app reads.
        BluetoothSocket socket = shadowOf(RadioAdapter.serverSocket).deviceConnected(peer);
        ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
        for (BirthdayItem item : items)
            out.writeObject(item);
        // Flushed so the app's reader gets every object before the test waits for the screen to
        // finish.
        out.flush();
        TestSupport.idleUntil(activity::isFinishing);
    }

    private static BirthdayItem item(int id, String name) {
        // Only id and name vary. Every other constructor argument is fixed, so the items differ in
        // nothing else.
        return new BirthdayItem(id, 0, 0L, 0L, 480000000000L, 3, 17, 480000000000L, 0, 0, name, 0, null, 0, 0, 0, 0, 0L, 0L, 0L, "", "", "");
    }
}
