/*
 * Settings screen for a birthday list, wired to preference listeners for widget refresh, contact
 * import, backup and restore, battery settings, alarm rescheduling and a Bluetooth transfer of all
 * birthday rows. Bluetooth runs in order: enable the adapter, pick a device in DeviceListActivity,
 * connect insecurely with a progress dialog, then let messageHandler drive sending or receiving.
 * The handler reads and writes the public fields cursor, count, status, progress, phase and
 * progressDialog, so they form the transfer state shared by the two classes. onCreate also fills
 * the navigation drawer header from the row named by the "latestbirid" extra and registers a
 * receiver that closes the screen on a list update.
 */
package org.cybemex.birthdaymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Calendar;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.cybemex.birthdaymanager.navigationdrawer.NavigationDrawerFragment;

import unnamed.RestoreConfirmListener;
import unnamed.SignInFailureListener;
import unnamed.SignInSuccessListener;

public class SettingActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    // Task code of the contacts import for Common.getContacts and its progress dialog.
    private static final int TASK_IMPORT_CONTACTS = 118;
    /**
     * Request code for the system Bluetooth-enable prompt; onActivityResult opens the device list
     * when the user agrees.
     */
    static final int REQUEST_ENABLE_BT = 3;
    /**
     * Device-list result codes: the secure one connects directly, the insecure one, which
     * searchBTDevice uses, first creates the progress dialog the transfer updates.
     */
    private final static int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private final static int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    public Handler handler;
    public int latestBirthId;
    /**
     * Number of rows in the cursor being sent, set by the handler and used as the progress dialog
     * maximum.
     */
    public int count = 0;
    public ProgressDialog progressDialog = null;
    /**
     * Cursor over every birthday row during a send; messageHandler opens it, moves it one row per
     * written item and closes it when the transfer ends, and onDestroy closes it if the screen
     * goes first.
     */
    public Cursor cursor = null;
    /**
     * Send state read by the handler after each write: 0 while rows remain, -1 after the end
     * marker, -2 when there were no rows, -3 when the query failed; any negative value makes the
     * next write acknowledgement finish the screen.
     */
    public int status = 0;
    public AdView adView = null;
    public DriveServiceHelper driveHelper;
    // Local Bluetooth adapter
    public BluetoothAdapter bluetoothAdapter = null;
    // Bluetooth connection manager
    public BluetoothManager bluetoothManager = null;
    /**
     * Rows sent so far; writeItem copies it into the progress dialog, so it reads 3 while the
     * third row goes out.
     */
    public int progress;
    /**
     * Compared with 400 by the handler on connect: that value makes this device the sender, any
     * other value makes it the receiver.
     */
    public int phase;
    /**
     * Closes this screen when the app broadcasts a list update, so a stale settings screen does
     * not remain behind.
     */
    public BroadcastReceiver listUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("org.cybemex.birthdaymanager.listupdate")) {
                finish();
            }
        }
    };
    /**
     * Holds this activity and acts on Bluetooth events by changing the transfer fields above; it
     * is created with the activity, so it runs on the main thread's looper.
     */
    public final SettingMessageHandler messageHandler = new SettingMessageHandler(this);

    /**
     * Sends only while the manager reports that it is connected. In any other state the item is
     * dropped without notice. The dialog progress is set before the write.
     */
    public final void writeItem(BirthdayItem item) {
        if (this.bluetoothManager.getState() != BluetoothManager.STATE_CONNECTED) {
            return;
        }
        // progressDialog must already exist here, which the insecure connect path in
        // onActivityResult ensures before connecting.
        this.progressDialog.setProgress(this.progress);
        this.bluetoothManager.writeObject(item);
    }

    /**
     * Looks up the remote device by the "device_address" extra set by DeviceListActivity and asks
     * the manager to connect with the given secure flag.
     */
    public void connectDevice(Intent data, boolean secure) {
        String address = data.getExtras().getString("device_address");
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        this.bluetoothManager.connect(device, secure);
    }

    /**
     * Asks for email and the drive.file scope, then starts the sign-in screen; the result returns
     * to onActivityResult under requestCode, and only codes 100 and 200 are handled there.
     */
    public static void startGoogleSignIn(SettingActivity activity, int requestCode) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
        activity.startActivityForResult(signInClient.getSignInIntent(), requestCode);
    }

    /**
     * Stops at the first permission not granted; with no arguments the loop does not run and the
     * result is true.
     */
    public boolean hasPermissions(@NonNull String... permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes not listed here fall through with no action beyond the superclass call.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    this.connectDevice(data, true);
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // A fresh dialog is made for each transfer so writeItem and the handler have
                    // one to update; a later dismiss sets the field back to null.
                    this.progressDialog = new ProgressDialog(this);
                    Common.makeProgressDialog(this, 115, this.progressDialog);
                    this.connectDevice(data, false);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so look for a device
                    Toast.makeText(this, R.string.bluetoothon, Toast.LENGTH_SHORT).show();
                    this.searchBTDevice();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bluetootnerror, Toast.LENGTH_SHORT).show();
                }
                break;
            case 100:
            case 200:
                // Result of the Google sign-in request
                if (resultCode == RESULT_OK) {
                    if (null != data) {
                        GoogleSignIn
                                .getSignedInAccountFromIntent(data)
                                .addOnSuccessListener(new SignInSuccessListener(this, requestCode))
                                .addOnFailureListener(new SignInFailureListener(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settingpreferences);
        NavigationDrawerFragment.setCurrentPosition(3);
        setContentView(R.layout.activity_preference);
        this.handler = new Handler();
        Intent intent = getIntent();
        // -1 means no row was passed; the drawer header is then left with an empty label and
        // D-day.
        this.latestBirthId = intent.getIntExtra("latestbirid", -1);
        // Display settings react to value changes, while action entries such as import, backup and
        // Bluetooth react to clicks.
        Preference pref = findPreference("pref_key_item_display");
        pref.setOnPreferenceChangeListener(this);
        pref = findPreference("pref_key_import_contacts");
        pref.setOnPreferenceClickListener(this);
        pref=findPreference("pref_key_bluetooth");
        pref.setOnPreferenceClickListener(this);
        pref=findPreference("pref_key_backup");
        pref.setOnPreferenceClickListener(this);
        pref=findPreference("pref_key_restore");
        pref.setOnPreferenceClickListener(this);
        pref=findPreference("pref_key_auto_import_contacts");
        pref.setOnPreferenceChangeListener(this);
        pref=findPreference("pref_key_displayelaspse");
        pref.setOnPreferenceChangeListener(this);
        pref = findPreference("pref_key_battery");
        pref.setOnPreferenceClickListener(this);
        initNavigator();
        if (this.latestBirthId != -1) {
            // Loads only the row with this id to fill the drawer header picture, name and
            // countdown.
            Cursor cursor = getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "_id=?", new String[]{Integer.toString(this.latestBirthId)}, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                // Column 10 holds the picture bytes; a missing blob or one that does not decode
                // falls back to the default contact picture.
                byte[] icon = cursor.getBlob(10);
                if (icon != null) {
                    Bitmap iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                    if (iconBitmap != null) {
                        mNavigationDrawerFragment.setPicture(Common.getRoundedCornerBitmap(getApplicationContext(),iconBitmap,5));
                    } else {
                        mNavigationDrawerFragment.setPicture(R.drawable.ic_contact_picture1);
                    }
                } else {
                    mNavigationDrawerFragment.setPicture(R.drawable.ic_contact_picture1);
                }
                mNavigationDrawerFragment.setLabel(cursor.getString(8));
                // The countdown shows as "D-day" when it is 0, otherwise as "D-" plus the days, so
                // 12 shows "D-12".
                int dday = (int) Common.getDday(cursor.getLong(3), cursor.getInt(7), false);
                if (dday == 0) {
                    mNavigationDrawerFragment.setDday("D-day");
                } else {
                    mNavigationDrawerFragment.setDday("D-" + dday);
                }
                cursor.close();

            } else {
                // An id that matches no row is treated like no id, with an empty label and D-day.
                mNavigationDrawerFragment.setLabel("");
                mNavigationDrawerFragment.setDday("");
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            mNavigationDrawerFragment.setLabel("");
            mNavigationDrawerFragment.setDday("");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.cybemex.birthdaymanager.listupdate");
        // Registered on the base context, so onDestroy must unregister from that same context.
        getBaseContext().registerReceiver(listUpdateReceiver, intentFilter, Context.RECEIVER_EXPORTED);

        this.adView = findViewById(R.id.gadView);

        MobileAds.initialize(this);
        Common.loadAds(this, adView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
        if (this.bluetoothManager != null) {
            // Stopping the manager ends any open Bluetooth link before the handler's activity is
            // gone.
            this.bluetoothManager.stop();
        }
        if (this.cursor != null) {
            this.cursor.close();
        }
        getBaseContext().unregisterReceiver(listUpdateReceiver);
        // isActivityRunning is true only between onResume and onPause or onDestroy.
        Common.isActivityRunning = false;
    }

    @Override
    public void onNavigationDrawerItemSelected(int prevPosition, int position) {
        Intent intent = null;
        switch (position) {
            case 0:
                break;
            case 1:
                intent = new Intent(this, BirthdayListActivity.class);
                break;
            case 2:
                intent = new Intent(this, CalendarActivity.class);
                intent.putExtra("latestbirid", this.latestBirthId);
                break;
            case 3:
                intent = new Intent(this, SettingActivity.class);
                intent.putExtra("latestbirid", this.latestBirthId);
                break;
            case 4:
                intent = new Intent(this, InfoActivity.class);
                intent.putExtra("latestbirid", this.latestBirthId);
                break;
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            // This screen closes only when moving from a real, different position: from 3 to 2 it
            // finishes, and picking 3 again keeps it open while single-top reuses it.
            if ((prevPosition != 0) && (prevPosition != position)) {
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
        // Marks the app as not in the foreground for other code that reads this flag.
        Common.isActivityRunning = false;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref.getKey().equals("pref_key_item_display")) {
            if (newValue != null) {
                Intent intent = new Intent("org.cybemex.birthdaymanager.allwidgetupdate");
                // Limited to this package so only the app's own widget receivers redraw.
                intent.setPackage("org.cybemex.birthdaymanager");
                getApplicationContext().sendBroadcast(intent);
            }
            return true;
        } else if (pref.getKey().equals("pref_key_displayelaspse")) {
            Intent intent = new Intent("org.cybemex.birthdaymanager.allwidgetupdate");
            intent.setPackage("org.cybemex.birthdaymanager");
            getApplicationContext().sendBroadcast(intent);
            return true;
        } else if (pref.getKey().equals("pref_key_auto_import_contacts")) {
            String newval = (String) newValue;
            // Any period other than "Period1" saves the current time as "previousdate", so the new
            // automatic import period counts from now.
            if (!newval.equals("Period1")) {
                SharedPreferences sharedPreferences = getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE); // MODE_PRIVATE
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Calendar nowCal = Calendar.getInstance();
                editor.putLong("previousdate", nowCal.getTimeInMillis());
                // commit writes synchronously, so the date is stored before the method returns.
                editor.commit();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        if (pref.getKey().equals("pref_key_backup")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.backup_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new BackupClickListener(this))
                    .setNegativeButton(R.string.cancel, new DismissClickListener());
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (pref.getKey().equals("pref_key_restore")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.restore_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new RestoreConfirmListener(this))
                    .setNegativeButton(R.string.cancel, new DismissClickListener());
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (pref.getKey().equals("pref_key_import_contacts")) {
            // A new dialog is passed to the import together with its task code, so the import can
            // show and close its progress.
            progressDialog = new ProgressDialog(this);
            Common.getContacts(getApplicationContext(), this, progressDialog, TASK_IMPORT_CONTACTS);
            return true;
        } else if (pref.getKey().equals("pref_key_bluetooth")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.btcomm_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new BluetoothStartListener(this))
                    .setNegativeButton(R.string.cancel, new DismissClickListener());
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (pref.getKey().equals("pref_key_battery")) {
            Intent intent = new Intent();
            try {
                // Opens the system list of apps exempt from battery optimization; on systems
                // without that screen a toast is shown instead.
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.not_support_os, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref) {
        if (pref.getKey().equals("pref_key_alarm_0") || pref.getKey().equals("pref_key_alarm_1") || pref.getKey().equals("pref_key_alarm_3") || pref.getKey().equals("pref_key_alarm_7")) {
            UpdateWorker.startWorker(getApplicationContext());
            return true;
        } else {
            return super.onPreferenceTreeClick(prefScreen, pref);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
        // Set true again here so it holds only while this screen is in the foreground.
        Common.isActivityRunning = true;
    }

    /**
     * The device list result comes back under the insecure code, so a Bluetooth transfer always
     * connects insecurely.
     */
    public void searchBTDevice() {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
    }

}
