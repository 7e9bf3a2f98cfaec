/*
 * Runs the app's side navigation drawer: a header with a picture, a label and a dday text above a
 * list of menu rows, with each tapped row reported to the hosting activity through
 * NavigationDrawerCallbacks. The activity must implement that interface, which onAttach checks.
 * After its own layout is set, it must call setUp, which wires the DrawerLayout, the action-bar
 * toggle and its listener. The tapped row's position plus the static currentPosition, shared by
 * every instance, are what get reported. userLearned, kept in default shared preferences, makes
 * setUp open the drawer automatically only until the drawer has been opened or closeDrawer has
 * been called once.
 */
package org.cybemex.birthdaymanager.navigationdrawer;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;

import org.cybemex.birthdaymanager.R;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Static, so it outlives any one fragment instance and is shared by all of them; sent as
     * mainMenuPosition on every click and used to check a list row when the view is built.
     */
    public static int currentPosition;
    public NavigationDrawerCallbacks callbacks;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public View rootView;
    public ImageView pictureView;
    public TextView labelView;
    public TextView ddayView;
    public ListView menuListView;
    public View drawerContainer;
    /**
     * Mirrors the navigation_drawer_learned preference; read in onCreate and set to true, in
     * memory and in preferences, by closeDrawer and onDrawerOpened.
     */
    public boolean userLearned;
    public ArrayList<DrawerItem> drawerItems;
    
    /**
     * Implemented by the host activity; mainMenuPosition is currentPosition at click time and
     * itemPosition is the clicked row, where the title-only first row is 0.
     */
    public static interface NavigationDrawerCallbacks {

        public void onNavigationDrawerItemSelected(int mainMenuPosition, int itemPosition);
    }

    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        setHasOptionsMenu(true);
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // An activity that does not implement the interface fails here at attach time rather
            // than at the first click.
            callbacks = (NavigationDrawerCallbacks)activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is only created in setUp, so setUp must have run before a configuration
        // change reaches this.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        userLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        setItemChecked(currentPosition);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, null);
        pictureView = (ImageView)rootView.findViewById(R.id.imgPic);
        labelView = (TextView)rootView.findViewById(R.id.txtLabel);
        ddayView = (TextView)rootView.findViewById(R.id.txtDday);
        menuListView = (ListView)rootView.findViewById(R.id.menulist);
        // Closes the drawer only once setUp has supplied drawerLayout, then reports the click;
        // after onDetach callbacks is null and clicks are dropped.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
{
    if(drawerLayout != null)
        drawerLayout.closeDrawer(drawerContainer);
    if(callbacks != null)
        callbacks.onNavigationDrawerItemSelected(currentPosition, position);
}
        });
        // Row order fixes the itemPosition values sent to callbacks: 0 is the title-only menu
        // entry, then list 1, calendar 2, settings 3 and info 4.
        drawerItems = new ArrayList<DrawerItem>();
        drawerItems.add(new DrawerItem(getString(R.string.menu)));
        drawerItems.add(new DrawerItem(getString(R.string.list), R.drawable.menu_list));
        drawerItems.add(new DrawerItem(getString(R.string.calendar), R.drawable.menu_calendar));
        drawerItems.add(new DrawerItem(getString(R.string.appsetting), R.drawable.menu_setting));
        drawerItems.add(new DrawerItem(getString(R.string.appinfo), R.drawable.menu_info));
        menuListView.setAdapter(new CustomDrawerAdapter(getActivity(), R.layout.custom_drawer_item, drawerItems));
        // After setCurrentPosition(2), for example, a newly built view shows the calendar row as
        // checked.
        menuListView.setItemChecked(currentPosition, true);
        return rootView;
    }

    public void onDetach()
    {
        super.onDetach();
        callbacks = null;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Lets the toggle consume the home/up press that opens or closes the drawer; needs setUp
        // to have created drawerToggle.
        if(drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        } else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("selected_navigation_drawer_position", currentPosition);
    }
    
    public static void setCurrentPosition(int position)
    {
      currentPosition = position;
    }
    
    /**
     * Needs setUp; besides closing, it marks the drawer as learned and persists that once, so
     * later setUp calls stop opening it automatically.
     */
    public void closeDrawer()
    {
        drawerLayout.closeDrawer(drawerContainer);
        if(userLearned)
        {
            return;
        } else
        {
            userLearned = true;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
            return;
        }
    }

    public boolean isDrawerOpen()
    {
        // Returns false instead of failing when setUp has not yet supplied drawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    public void openDrawer()
    {
        // Needs setUp, as drawerLayout and drawerContainer are only assigned there.
        drawerLayout.openDrawer(drawerContainer);
    }

    public void setDday(String s)
    {
        // This and the setLabel and setPicture setters need onCreateView to have assigned their
        // views.
        ddayView.setText(s);
    }

    public void setItemChecked(int position)
    {
        // Before onCreateView has run, menuListView is null and the call is skipped.
        if(menuListView != null)
            menuListView.setItemChecked(position, true);
    }

    public void setLabel(String s)
    {
        labelView.setText(s);
    }

    public void setPicture(int resId)
    {
        pictureView.setImageResource(resId);
    }
    
    public void setPicture(Bitmap bitmap)
    {
        pictureView.setImageBitmap(bitmap);
    }

    /**
     * fragmentId is the id of the drawer container in the activity's layout, so the activity's
     * view must already be set. Requires an action bar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout)
    {
        // Looked up in the activity's view tree, not this fragment's.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        // Both overrides return early when the fragment is no longer added, as there may then be
        // no activity to use.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

        public final void onDrawerClosed(View view)
{
    super.onDrawerClosed(view);
    if(!isAdded())
    {
        return;
    } else
    {
        // Rebuilds the options menu so it can reflect the drawer's new state.
        getActivity().invalidateOptionsMenu();
        return;
    }
}

public final void onDrawerOpened(View view)
{
    super.onDrawerOpened(view);
    if(!isAdded())
        return;
    // Opening the drawer by hand counts as learning it; apply writes the preference
    // asynchronously.
    if(!userLearned)
    {
        userLearned = true;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
    }
    getActivity().invalidateOptionsMenu();
}
        };
        if(!userLearned)
            drawerLayout.openDrawer(drawerContainer);
        // Posted so syncState runs after the current setup pass, once the drawer's open state is
        // settled, keeping the indicator in step with it.
        drawerLayout.post(new Runnable() {

            public final void run()
{
    drawerToggle.syncState();
}
        });
        // Without this the toggle sees no open or close events and its two overrides above never
        // run.
        drawerLayout.setDrawerListener(drawerToggle);
    }
}
