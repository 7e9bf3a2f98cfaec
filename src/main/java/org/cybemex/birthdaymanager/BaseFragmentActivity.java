/*
 * FragmentActivity base with the same drawer and exit wiring as BaseActivity. initNavigator finds
 * the drawer fragment through the platform fragment manager, not the support one. It must be
 * called after a layout with navigation_drawer and drawer_layout is set, since onBackPressed and
 * onKeyDown use that fragment. onCreate prepares the exit dialog's content view and requests a
 * native ad into it. The ActionBar list-navigation callback reports every selection as handled
 * without acting on it.
 */
package org.cybemex.birthdaymanager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import org.cybemex.birthdaymanager.navigationdrawer.NavigationDrawerFragment;

public class BaseFragmentActivity extends FragmentActivity
    implements ActionBar.OnNavigationListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
  public NavigationDrawerFragment mNavigationDrawerFragment;
  public View backDialogView;

  public void initNavigator() {
    mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
    mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
  }

  @Override
  public void onBackPressed() {
    // An open drawer absorbs the back press; the exit prompt appears only when it is closed.
    if (mNavigationDrawerFragment.isDrawerOpen()) {
      mNavigationDrawerFragment.closeDrawer();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Cancelling the dialog also finishes the activity, so only the cancel button leaves the
      // user in the app.
      builder.setMessage(R.string.appexit).setPositiveButton(R.string.confirm, (dialog, which) -> finish())
          .setNegativeButton(R.string.cancel, new NoOpClickListener()).setOnCancelListener(dialog -> finish());
      AlertDialog alert = builder.create();
      if (backDialogView != null) {
        // Reattaching a view that still belongs to an earlier dialog's tree would fail, so it is
        // removed from its old parent first.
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
    // This runs synchronously because onCreate is already on the UI thread.
    this.runOnUiThread(() -> {
      LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
      backDialogView = inflater.inflate(R.layout.back_dialog, null);
      AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
      builder.forNativeAd(ad -> {
        // The ad arrives later, so it fills the template in the view that later dialogs will show.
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
      // Returns true even when the drawer was already open, so the menu key never reaches the
      // default handling.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onMenuItemSelected(int featureId, MenuItem item) {
    return super.onMenuItemSelected(featureId, item);
  }

  @Override
  public boolean onNavigationItemSelected(int position, long id) {
    return true;
  }

  @Override
  public void onNavigationDrawerItemSelected(int prevPosition, int position) {
  }
}
