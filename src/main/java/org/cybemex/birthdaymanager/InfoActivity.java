/*
 * Builds an info screen from preferences: the version summary, the backup folder path, and taps
 * that open a manual, a homepage, a video channel, a store search, privacy terms or a mail draft.
 * On creation it reads the record whose id arrives in the "latestbirid" extra through the content
 * provider and fills the navigation drawer header with its photo, name and day countdown. Drawer
 * selections start sibling screens, passing the same id on, and finish this one when moving to a
 * different item. Lifecycle callbacks pause, resume and destroy the ad view and keep the shared
 * Common.isActivityRunning flag in step.
 */
package org.cybemex.birthdaymanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.text.SpannableString;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Locale;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.cybemex.birthdaymanager.navigationdrawer.NavigationDrawerFragment;

@SuppressWarnings("deprecation")
public class InfoActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Holds -1 when the extra is absent; that value skips the database lookup and is still
	 * forwarded to the other screens.
	 */
	public int latestBirId;
	public String backupLocationPath;
	public boolean backupLocationAvailable;
	public AdView adView = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Position 4 is the same number onNavigationDrawerItemSelected maps back to InfoActivity.
		NavigationDrawerFragment.setCurrentPosition(4);
		// The preferences must be loaded before the findPreference calls below, or those return
		// null and setting the listeners throws.
		addPreferencesFromResource(R.xml.infopreferences);
        setContentView(R.layout.activity_preference);
        
		Intent intent = getIntent();
        latestBirId = intent.getIntExtra("latestbirid", -1);		

        Preference notice = findPreference("pref_key_manual_item");
        notice.setOnPreferenceClickListener(this);

        Preference versionPref = findPreference("pref_key_version_item");
        String appVersionName = Common.getAppVersionName(getApplicationContext());
        versionPref.setSummary(appVersionName);

        Preference homePref = findPreference("pref_key_homepage_item");
        homePref.setOnPreferenceClickListener(this);
        
        Preference youtubePref = findPreference("pref_key_youtube_item");
        youtubePref.setOnPreferenceClickListener(this);

        Preference blPref = findPreference("pref_key_backuplocation_item");
        blPref.setOnPreferenceClickListener(this);
        
        Preference securityPref = findPreference("pref_key_security_item");
        securityPref.setOnPreferenceClickListener(this);
        
        Preference appPref = findPreference("pref_key_app_item");
        appPref.setOnPreferenceClickListener(this);

        Preference contactsPref = findPreference("pref_key_contacts_item");
        contactsPref.setOnPreferenceClickListener(this);
        
        
        // From API level 30 the app-specific external directory is used, and on older versions the
        // shared storage root; getExternalFilesDir returns null when storage is unavailable, which
        // leaves backupLocationAvailable false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        	File rootDir = getExternalFilesDir(null);
        	if(rootDir != null){
        		backupLocationPath = rootDir.getAbsolutePath();
        		backupLocationAvailable = true;
        	}
        }else{
			File rootDir = Environment.getExternalStorageDirectory();
			if(rootDir != null){
				backupLocationPath = rootDir.getAbsolutePath();
				backupLocationAvailable = true;
			}
        }
        
        if(backupLocationAvailable){
            SpannableString spanString = new SpannableString(backupLocationPath);
            blPref.setSummary(spanString);
        }else{
            SpannableString spanString = new SpannableString(blPref.getSummary());
            blPref.setSummary(spanString);
        }
		
		
	    // Runs before the drawer header is filled below.
	    initNavigator();

	    
        if(latestBirId != -1) {
        	String filter = "_id=?";
        	String[] filterArgs = new String[] {Integer.toString(latestBirId) };
		    // A null projection returns every column, so the positional getters below depend on
		    // the provider's column order.
		    Cursor cs = this.getContentResolver().query(DBProvider_Bir.CONTENT_URI, 
		    		null, filter, filterArgs, null);
		    
		    if(cs!=null && cs.getCount()>0){
		    	cs.moveToFirst();
		    	// column 10: photo
		    	byte[] imgByte = cs.getBlob(10);
		    	// Falls back to the default picture when there is no blob or when decodeByteArray
		    	// cannot decode it and returns null.
		    	if(imgByte != null){
	                Bitmap img = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
	                if(img != null)
	                	mNavigationDrawerFragment.setPicture(Common.getRoundedCornerBitmap(getApplicationContext(), img, 5));
	                else{
	                	mNavigationDrawerFragment.setPicture(R.drawable.ic_contact_picture1);
	                }
		    	}else{
		    		mNavigationDrawerFragment.setPicture(R.drawable.ic_contact_picture1);
	            }
                // Column 8 holds the name, column 3 the date in milliseconds and column 7 the
                // calendar type.
                String name = cs.getString(8);
                mNavigationDrawerFragment.setLabel(name);

	        	long originalDateMsec = cs.getLong(3);
	        	int calType = cs.getInt(7);
	        	
	        	// The countdown is truncated to int; 0 shows "D-day" and, for example, 12 shows
	        	// "D-12".
	        	int ddate = (int)Common.getDday(originalDateMsec, calType, false);
	        	if(ddate == 0){
	        		mNavigationDrawerFragment.setDday("D-day");
	        	}
	        	else{
	        		mNavigationDrawerFragment.setDday("D-" + ddate);	        		
	        	}
	        	// The cursor is closed on both the found and not-found paths.
	        	cs.close();
	        }else {
         		mNavigationDrawerFragment.setLabel("");
         		mNavigationDrawerFragment.setDday("");
         		if(cs != null)
         			cs.close();
         	}
        }else {
     		// Without an id the header keeps its picture but shows an empty label and countdown.
     		mNavigationDrawerFragment.setLabel("");
     		mNavigationDrawerFragment.setDday("");
        }
        
        // Google Ad
        
        adView = (AdView)findViewById(R.id.gadView);
		// The ad view comes from the layout set at the top of onCreate, so setContentView has to
		// run first.
		MobileAds.initialize(this);
		Common.loadAds(InfoActivity.this,adView);
		
	}

    @Override
    public void onNavigationDrawerItemSelected(int prevPos, int newPos) {
        Intent intent = null;
        // Items 1 to 4 open the list, calendar, settings and info screens; the list screen gets no
        // id, and any other position leaves intent null so nothing starts.
        switch(newPos){
    	case 1:
    		intent = new Intent(this, BirthdayListActivity.class);
    		break;
    	case 2:
    		intent = new Intent(this, CalendarActivity.class);
            intent.putExtra("latestbirid", latestBirId);
    		break;
    	case 3:
    		intent = new Intent(this, SettingActivity.class);
            intent.putExtra("latestbirid", latestBirId);
    		break;
    	case 4:
    		intent = new Intent(this, InfoActivity.class);
            intent.putExtra("latestbirid", latestBirId);
    		break;
    	}
        
        if(intent != null){

        	// SINGLE_TOP reuses an instance already on top, and together with NO_ANIMATION and
        	// overridePendingTransition(0, 0) the switch happens without a transition.
        	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(intent);
    		overridePendingTransition(0, 0);
        	// The screen finishes only when moving between two different items: prevPos 4 and
        	// newPos 1 start the list and close this one, while reselecting 4 keeps it.
        	if(prevPos != 0 && prevPos != newPos)
        		finish();
        }
    }
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (adView != null) {
			adView.destroy();
			adView = null;
		}   	
		// The flag is cleared here as well as in onPause.
		Common.isActivityRunning = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// isActivityRunning is true only between onResume and onPause, and it is cleared again on
		// destroy.
		Common.isActivityRunning = true;			
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		Common.isActivityRunning = false;
	}	
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
    	// Returning false tells the framework not to store the new value.
    	return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if(preference.getKey().equals("pref_key_manual_item")){
	        
	        String strUrl = "https://homepage.example/2022/03/blog-post.html";
	        
	        Locale systemLocale = getResources().getConfiguration().locale;
	    	// The country code is upper-cased with Locale.US so casing does not follow the device
	    	// locale; a code containing "KR" keeps the first address, any other uses the second.
	    	String strCountry = systemLocale.getCountry().toUpperCase(Locale.US);
	    	if(!strCountry.contains("KR"))
	        	strUrl = "https://homepage.example/2022/03/birthdaymanager-users-guide.html";

	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse(strUrl));
	        startActivity(i);	
	        
	        return true;
		}else if(preference.getKey().equals("pref_key_backuplocation_item")) {
			// Without a backup path the tap shows nothing but is still reported as handled.
			if(backupLocationAvailable){
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setMessage(R.string.backup_location_help)
	       		.setCancelable(true)
	       		.setPositiveButton(R.string.confirm, new DismissClickListener());
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}
			return true;
		}else if(preference.getKey().equals("pref_key_homepage_item")) {
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("https://homepage.example/"));
	        startActivity(i);	
	        return true;
		}else if(preference.getKey().equals("pref_key_youtube_item")) {
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setData(Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"));
	        startActivity(i);	
	        return true;
		}else if(preference.getKey().equals("pref_key_app_item")) {
			Intent i = new Intent(Intent.ACTION_VIEW,
				      Uri.parse("market://search?q=pub:Example Studio"));
			// NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);			        
			return true;
		}else if(preference.getKey().equals("pref_key_security_item")) {
	        
			Locale systemLocale = getResources().getConfiguration().locale;
	    	String strCountry = systemLocale.getCountry().toUpperCase(Locale.US);
	    	// A "KR" country gets a three-item chooser; every other country goes straight to the
	    	// privacy web page.
	    	if(strCountry.contains("KR")){
				String[] types = new String[3];
				types[0] = getString(R.string.serviceterm);
				types[1] = getString(R.string.privacyterm);
				types[2] = getString(R.string.privacy_weblink);        
		    	AlertDialog.Builder mDlgBuilder;
		        mDlgBuilder = new AlertDialog.Builder(this);
		        mDlgBuilder.setTitle(R.string.security_title);
		        mDlgBuilder.setSingleChoiceItems(types, -1, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	if(whichButton == 0 || whichButton == 1){
		        			Intent i = new Intent(getApplicationContext(), PrivacyDetail.class);
		        			// The mode is the chosen index plus one, so the service terms open
		        			// with 1 and the privacy terms with 2.
		        			i.putExtra("mode", whichButton+1);
		        			startActivity(i);	
		            	}else if (whichButton == 2){
		            		
		        	        Common.startPrivacyWeb(getApplicationContext());
		            	}
		                // The dialog closes after any of the three choices.
		                dialog.dismiss();
		            }
		        });
		        mDlgBuilder.show();

	    	}else{
	    		
	    		Common.startPrivacyWeb(getApplicationContext());
	    	}
	        
	        return true;
		}else if(preference.getKey().equals("pref_key_contacts_item")) {
	        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
	        selectorIntent.setData(Uri.parse("mailto:"));
	        
	        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        // The subject is the application's own label.
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(getApplicationContext().getApplicationInfo().labelRes));
	        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@homepage.example"});
	        // The mailto selector limits the chooser to mail apps while the SEND intent still
	        // carries the subject and recipient.
	        emailIntent.setSelector(selectorIntent);

	        startActivity(emailIntent);	
	        return true;
		}
		// Keys not matched above are reported as not handled.
		return false;
	}	
}
