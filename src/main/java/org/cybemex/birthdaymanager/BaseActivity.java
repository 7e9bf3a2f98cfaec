/*
 * Base activity that ties a navigation drawer to the back and menu keys and asks before closing.
 * Subclasses set a layout holding the navigation_drawer fragment and drawer_layout, then call
 * initNavigator, which onBackPressed and onKeyDown rely on. onCreate inflates the back_dialog view
 * and loads a native ad into it, and the exit dialog then shows that view.
 */
package org.cybemex.birthdaymanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import org.cybemex.birthdaymanager.navigationdrawer.NavigationDrawerFragment;

public class BaseActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
  public NavigationDrawerFragment mNavigationDrawerFragment;
  public View backDialogView;

  public void initNavigator() {
    mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
    mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
  }

  @Override
  public void onBackPressed() {
    // Back closes an open drawer first, and only offers to exit once the drawer is closed.
    if (mNavigationDrawerFragment.isDrawerOpen()) {
      mNavigationDrawerFragment.closeDrawer();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Confirming finishes the activity, and so does cancelling the dialog, for example with the
      // back key; the cancel button gets a NoOpClickListener instead.
      builder.setMessage(R.string.appexit).setPositiveButton(R.string.confirm, (dialog, which) -> finish())
          .setNegativeButton(R.string.cancel, new NoOpClickListener()).setOnCancelListener(dialog -> finish());
      AlertDialog alert = builder.create();
      if (backDialogView != null) {
        // A view can have only one parent, so it is detached from the dialog of an earlier back
        // press before being reused.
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
    // Called on the UI thread, runOnUiThread runs the action at once, so backDialogView is set
    // before onCreate returns.
    this.runOnUiThread(() -> {
      LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
      backDialogView = inflater.inflate(R.layout.back_dialog, null);
      AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
      builder.forNativeAd(ad -> {
        TemplateView templateView = backDialogView.findViewById(R.id.my_template);
        templateView.setNativeAd(ad);
      });
      AdLoader adLoader = builder.build();
      adLoader.loadAd(new AdRequest.Builder().build());
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The menu key is always consumed: it opens the drawer, or does nothing if the drawer is
    // already open.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (!mNavigationDrawerFragment.isDrawerOpen()) {
        mNavigationDrawerFragment.openDrawer();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onMenuItemSelected(int featureId, MenuItem item) {
    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  public void onNavigationDrawerItemSelected(int prevPosition, int position) {
  }

  public void setupActionBar() {
    ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setDisplayShowTitleEnabled(true);
  }
}
