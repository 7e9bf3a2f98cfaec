/*
 * PreferenceActivity base with the drawer, exit-confirmation and native-ad setup of the other base
 * activities. A subclass sets a layout with navigation_drawer and drawer_layout and then calls
 * initNavigator. The back and menu keys both go through the drawer fragment that call stores.
 * onCreate inflates back_dialog and asks AdLoader to fill its template. onBackPressed attaches
 * that view to a confirm dialog. The list-navigation callback claims every item, and
 * onOptionsItemSelected claims none.
 */
package org.cybemex.birthdaymanager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import org.cybemex.birthdaymanager.navigationdrawer.NavigationDrawerFragment;

public class BasePreferenceActivity extends PreferenceActivity
    implements ActionBar.OnNavigationListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
  public NavigationDrawerFragment mNavigationDrawerFragment;
  public View backDialogView;

  public void initNavigator() {
    mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
    mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
  }

  @Override
  public void onBackPressed() {
    // With the drawer open, back only closes it.
    if (mNavigationDrawerFragment.isDrawerOpen()) {
      mNavigationDrawerFragment.closeDrawer();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Finish runs on confirm and on cancel, for example the back key; the cancel button uses a
      // NoOpClickListener.
      builder.setMessage(R.string.appexit).setPositiveButton(R.string.confirm, (dialog, which) -> finish())
          .setNegativeButton(R.string.cancel, new NoOpClickListener()).setOnCancelListener(dialog -> finish());
      AlertDialog alert = builder.create();
      if (backDialogView != null) {
        // The same view instance is reused on every back press, so it is removed from any previous
        // dialog first.
        if (backDialogView.getParent() != null) {
          ((ViewGroup) backDialogView.getParent()).removeView(backDialogView);
        }
        alert.setView(backDialogView);
      }
      alert.show();
      Toast.makeText(this, R.string.appexithelp, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs immediately on the calling UI thread, so backDialogView exists once onCreate finishes.
    this.runOnUiThread(() -> {
      LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
      backDialogView = inflater.inflate(R.layout.back_dialog, null);
      AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
      builder.forNativeAd(ad -> {
        // Loaded ads land in the shared view, so any exit dialog shown afterwards includes it.
        TemplateView templateView = backDialogView.findViewById(R.id.my_template);
        templateView.setNativeAd(ad);
      });
      AdLoader adLoader = builder.build();
      adLoader.loadAd(new AdRequest.Builder().build());
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (!mNavigationDrawerFragment.isDrawerOpen()) {
        mNavigationDrawerFragment.openDrawer();
      }
      // The menu key is consumed whether or not the drawer needed opening.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Final, so subclasses cannot replace this dispatch; it only defers to the platform.
    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  public boolean onNavigationItemSelected(int position, long id) {
    return true;
  }

  @Override
  public void onNavigationDrawerItemSelected(int prevPosition, int position) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returning false leaves every options item unhandled here, so normal menu processing
    // continues.
    return false;
  }
}
