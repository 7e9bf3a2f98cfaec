/*
 * Routing screen that, each time it resumes, opens PrivacyDetail in mode 0 when the device country
 * code contains "KR" and pref_privacy_check is still false; otherwise it brings
 * BirthdayListActivity to the front. It then finishes itself.
 */
package org.cybemex.birthdaymanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import java.util.Locale;

public class StartActivity extends Activity {

	public void startMain() {
		synchronized (this)
		{
			SharedPreferences settings = getSharedPreferences("org.cybemex.birthdaymanager_preferences", Context.MODE_PRIVATE);
			boolean privacyCheck = settings.getBoolean("pref_privacy_check", false);
			// pref_privacy_check defaults to false, so a KR device with no stored value goes to
			// the privacy screen.
			if(getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US).contains("KR") && !privacyCheck)
			{
				Intent intent = null;
				if(getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US).contains("KR"))
				{
					intent = new Intent(getApplicationContext(), PrivacyDetail.class);
					intent.putExtra("mode", 0);
				}
				else
				{
					intent = new Intent(getApplicationContext(), BirthdayListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getApplicationContext(), BirthdayListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
			// Finishing here keeps this routing screen out of the back stack.
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onResume()  
	{
		super.onResume();
		startMain();
	}
}
