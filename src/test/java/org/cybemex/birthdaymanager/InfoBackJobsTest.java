/*
 * Checks InfoActivity's preference items and the Back key on the list, Info and calendar screens.
 * setUp grants the list's permissions, skips the first-launch prompt and stores one birthday.
 * openList can then wait until the list has loaded a latest birthday. openInfo reaches Info the
 * way a user does, through the list's drawer item at position 4, and builds it from the intent the
 * list started. Link items are read back as the intents their clicks started. Back goes through
 * the window's pre-IME and normal dispatch, so a view that takes it early gets its turn before the
 * activity.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.ads.nativetemplates.TemplateView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Info's items (opened from the list's drawer) and the Back key on drawer screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoBackJobsTest {
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantListPermissions(app);
        TestSupport.skipFirstLaunchPrompt();
        // One stored name gives the drawer label something to show.
        TestSupport.insertBirthdays("Alice");
    }

    @Test
    public void infoShowsVersionAndStartsEachLink() throws Exception {
        InfoActivity info = openInfo();
        // The drawer label shows the stored birthday's name.
        assertEquals("Alice", info.mNavigationDrawerFragment.labelView.getText().toString());
        assertEquals("1.0", info.findPreference("pref_key_version_item").getSummary());   // the manifest's versionName

        // clickView fails unless the item started an ACTION_VIEW intent, and returns its data
        // string.
        assertEquals("https://homepage.example/2022/03/birthdaymanager-users-guide.html", clickView(info, "pref_key_manual_item"));
        assertEquals("https://homepage.example/", clickView(info, "pref_key_homepage_item"));
        assertEquals("https://www.youtube.com/channel/YOUR_CHANNEL_ID", clickView(info, "pref_key_youtube_item"));
        TestSupport.clickPreference(info, "pref_key_app_item");
        Intent store = shadowOf(info).getNextStartedActivity();
        assertEquals("market://search?q=pub:Example Studio", store.getDataString());
        // The flags must equal NO_HISTORY exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, store.getFlags());

        TestSupport.clickPreference(info, "pref_key_contacts_item");
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The send intent is resolved through a mailto selector and carries the address and the
        // app name as subject.
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertArrayEquals(new String[]{"contact@homepage.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(info.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Outside Korea the terms item opens the privacy web page at once.
        TestSupport.clickPreference(info, "pref_key_security_item");
        assertNull(ShadowDialog.getLatestDialog());
        // This intent is checked on the application's shadow, not on info's.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("birthdaymanager-privacy-policy.html"));

        String dir = info.getExternalFilesDir(null).getAbsolutePath();
        // The summary shows the absolute path of the external files dir where backups go.
        assertEquals(dir, info.findPreference("pref_key_backuplocation_item").getSummary().toString());
        TestSupport.clickPreference(info, "pref_key_backuplocation_item");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(info.getString(R.string.backup_location_help), shadowOf(help).getMessage().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        // The help dialog's positive button only closes it.
        assertFalse(help.isShowing());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanTermsOfferServiceAndPrivacyModes() throws Exception {
        InfoActivity info = openInfo();
        // The Korean locale gives the manual item a different page.
        assertEquals("https://homepage.example/2022/03/blog-post.html", clickView(info, "pref_key_manual_item"));

        String[] titles = {info.getString(R.string.serviceterm), info.getString(R.string.privacyterm)};
        // Items 0 and 1 open PrivacyDetail in mode which + 1, that is 1 and 2; item 2 opens the
        // web page as outside Korea.
        for (int which = 0; which < 2; which++) {
            TestSupport.clickPreference(info, "pref_key_security_item");
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            // Clicking a list row runs the dialog's item handler, which also dismisses the dialog.
            choice.getListView().performItemClick(null, which, which);
            assertFalse(choice.isShowing());
            Intent terms = shadowOf(info).getNextStartedActivity();
            assertEquals(which + 1, terms.getIntExtra("mode", -1));
            PrivacyDetail detail = Robolectric.buildActivity(PrivacyDetail.class, terms).setup().get();
            assertEquals(titles[which], detail.titleView.getText().toString());
            assertTrue(detail.agreeBox.isChecked());
            // The terms screen is view-only: the box is already checked, cannot be changed, and
            // the screen stays open.
            assertFalse(detail.agreeBox.isEnabled());
            assertFalse(detail.isFinishing());
        }
        TestSupport.clickPreference(info, "pref_key_security_item");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("birthdaymanager-privacy-policy.html"));
    }

    @Test
    public void backClearsSearchFirstThenAsksBeforeExit() throws Exception {
        BirthdayListActivity list = openList();
        // Focus gives the search field the Back events that pressBack dispatches.
        list.searchEdit.requestFocus();
        list.searchEdit.setText("Zz");
        // "Zz" matches no stored name, so the filtered list is empty.
        assertEquals(0, list.birthdayListView.getAdapter().getCount());
        // The first Back only clears the filter: no dialog and no finishing.
        pressBack(list);
        assertEquals("", list.searchEdit.getText().toString());
        assertTrue(list.birthdayListView.getAdapter().getCount() > 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(list.isFinishing());

        exitDialogCancelThenConfirm(list);
        exitDialogCancelThenConfirm(openInfo());
        // The calendar screen is built directly rather than through the drawer.
        exitDialogCancelThenConfirm(Robolectric.buildActivity(CalendarActivity.class).setup().get());
    }

    private void exitDialogCancelThenConfirm(Activity screen) throws Exception {
        pressBack(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.appexit), shadowOf(dialog).getMessage().toString());
        // The exit dialog's view hosts the ad template under my_template.
        assertTrue(shadowOf(dialog).getView().findViewById(R.id.my_template) instanceof TemplateView);
        // Negative closes the dialog and keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleMain();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());

        pressBack(screen);   // the same ad view goes into the second dialog
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Each Back builds a new dialog rather than showing the old one again.
        assertTrue(again != dialog && again.isShowing());
        // Positive closes the screen.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        assertTrue(screen.isFinishing());
    }

    private BirthdayListActivity openList() throws Exception {
        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class).setup().get();
        // latestBirthdayId leaves -1 once the list has loaded its rows.
        TestSupport.idleUntil(() -> list.latestBirthdayId != -1);
        ShadowDialog.reset();   // the list's loading dialog
        return list;
    }

    private InfoActivity openInfo() throws Exception {
        BirthdayListActivity list = openList();
        // Drawer position 4 is the item that opens Info.
        list.mNavigationDrawerFragment.menuListView.performItemClick(null, 4, 4);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(InfoActivity.class, open).setup().get();
    }

    /** Back as the window passes it on with no keyboard shown: pre-IME stage (NameEditText), then the views and the activity. */
    private static void pressBack(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        // Down then up, as one real key press sends them.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            // Normal dispatch happens only when no view consumed the key at the pre-IME stage.
            if (!decor.dispatchKeyEventPreIme(key))
                decor.dispatchKeyEvent(key);
        }
    }

    private static String clickView(InfoActivity info, String key) {
        TestSupport.clickPreference(info, key);
        // The item's click must start exactly one activity, which is read from info's shadow.
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
