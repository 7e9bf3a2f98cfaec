package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest and the structural resources, read the way Android reads them. */
@RunWith(RobolectricTestRunner.class)
public class ManifestResourcesTest {
    private static final String PKG = "org.cybemex.birthdaymanager";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A fresh WorkManager per test; the screens start UpdateWorker.
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    @Test
    public void launcherIsStartActivity() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        assertEquals(StartActivity.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void listScreenHasActionBarSpinnerSearchAddAndAd() {
        BirthdayListActivity activity = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        assertTrue(activity.getActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.spnMode) instanceof Spinner);
        assertTrue(activity.findViewById(R.id.editSearch) instanceof NameEditText);
        assertTrue(activity.findViewById(R.id.listBirthday) instanceof ListView);
        assertTrue(activity.findViewById(R.id.fab) instanceof FloatingActionButton);
        assertTrue(activity.findViewById(R.id.gadView) instanceof AdView);
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(activity.mNavigationDrawerFragment.menuListView.getAdapter());
    }

    @Test
    public void settingsListValuesAreTheOnesTheCodeCompares() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListPreference display = (ListPreference) activity.findPreference("pref_key_item_display");
        assertArrayEquals(new CharSequence[] {"Display1", "Display2", "Display3"}, display.getEntryValues());
        ListPreference period = (ListPreference) activity.findPreference("pref_key_auto_import_contacts");
        assertArrayEquals(new CharSequence[] {"Period1", "Period2", "Period3"}, period.getEntryValues());
        for (String key : new String[] {"pref_key_alarm_0", "pref_key_alarm_1", "pref_key_alarm_3",
                "pref_key_alarm_7", "pref_key_displayelaspse", "pref_key_vibrator"}) {
            assertNotNull(key, activity.findPreference(key));
        }
        // InfoActivity dereferences each of its keys in onCreate.
        Robolectric.buildActivity(InfoActivity.class).setup();
    }

    @Test
    public void widgetReceiverTakesUpdateAndTheAppsOwnActions() {
        PackageManager pm = context.getPackageManager();
        for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                PKG + ".allwidgetupdate", PKG + ".widgetrefresh42", PKG + ".widgetrefreshbtn", PKG + ".goapp42"}) {
            List<ResolveInfo> found = pm.queryBroadcastReceivers(new Intent(action).setPackage(PKG), 0);
            assertEquals(action, 1, found.size());
            assertEquals(WidgetAggregatorProvider_4_2.class.getName(), found.get(0).activityInfo.name);
        }
    }

    @Test
    public void widgetLayoutsInflateAsRemoteViews() {
        FrameLayout parent = new FrameLayout(context);
        for (int layout : new int[] {R.layout.widget_4_2, R.layout.widget_list_4_2, R.layout.list_loading_layout}) {
            assertNotNull(new RemoteViews(PKG, layout).apply(context, parent));
        }
    }

    @Test
    public void cameraFileGetsProviderUriAndWorkManagerHasItsStartupEntry() {
        File image = new File(context.getExternalFilesDir(null), "imageFromCamera.jpg");
        Uri uri = FileProvider.getUriForFile(context, PKG + ".provider", image);
        assertEquals("content", uri.getScheme());
        assertEquals(PKG + ".provider", uri.getAuthority());

        ProviderInfo startup = context.getPackageManager()
                .resolveContentProvider(PKG + ".androidx-startup", PackageManager.GET_META_DATA);
        assertEquals("androidx.startup", startup.metaData.getString("androidx.work.WorkManagerInitializer"));
    }
}
