/*
 * Shows the service terms and then the privacy terms, each with an agree checkbox. Once agreement
 * is given or isn't required, it broadcasts a widget update, brings BirthdayListActivity to the
 * front and closes. The "mode" extra picks the behaviour: 0 runs the two-step agreement, 1 shows
 * the service terms, and any other value shows the privacy terms. Modes other than 0 are
 * read-only, with the box checked and disabled. In mode 0, onResume skips the screen when the
 * locale's country isn't KR or the stored pref_privacy_check flag is already true.
 */
package org.cybemex.birthdaymanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class PrivacyDetail extends Activity {

	public TextView titleView;
	public EditText detailView;
	public CheckBox agreeBox;
	/**
	 * step is 0 while the service terms are shown and 1 once they are accepted and the privacy
	 * terms are up; only mode 0 changes it.
	 */
	public int step;
	public int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.privacy_detail);

		titleView = (TextView) findViewById(R.id.txtTitle);
		detailView = (EditText) findViewById(R.id.editDetail);
		agreeBox = (CheckBox) findViewById(R.id.chkAgree);

		step = 0;
		mode = getIntent().getIntExtra("mode", 0);
		if (mode == 0) {
			titleView.setText(R.string.serviceterm);
			detailView.setText(R.string.servicedescription);
			agreeBox.setText(R.string.serviceagree);
		} else if (mode == 1){
			titleView.setText(R.string.serviceterm);
			detailView.setText(R.string.servicedescription);
			agreeBox.setText(R.string.serviceagree);
			// The box is checked before the listener is attached, so the read-only modes never run
			// it.
			agreeBox.setChecked(true);
			agreeBox.setEnabled(false);
		} else {
			titleView.setText(R.string.privacyterm);
			detailView.setText(R.string.privacydescription);
			agreeBox.setText(R.string.privacyagree);
			agreeBox.setChecked(true);
			agreeBox.setEnabled(false);
		}
		agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// At step 1 the box was cleared, so the next change is the user checking the
				// privacy box, and that completes agreement.
				if (mode == 0 && step == 1) {
					Intent sendIntent = new Intent("org.cybemex.birthdaymanager.allwidgetupdate");  
					sendIntent.setPackage("org.cybemex.birthdaymanager");
                    getApplicationContext().sendBroadcast(sendIntent);
					Intent startIntent = new Intent(getApplicationContext(),
							BirthdayListActivity.class);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(startIntent);
					SharedPreferences sharedPref = PrivacyDetail.this.getSharedPreferences(
			                "org.cybemex.birthdaymanager_preferences", MODE_PRIVATE);
			        SharedPreferences.Editor editor = sharedPref.edit();
			        // Only this branch writes the flag, which onResume reads to skip the screen
			        // later; commit writes it synchronously before finish.
			        editor.putBoolean("pref_privacy_check", true);
			        editor.commit();
					finish();
				} else {
					if (mode == 0 && step == 0) {
						titleView.setText(R.string.privacyterm);
						detailView.setText(R.string.privacydescription);
						agreeBox.setText(R.string.privacyagree);
						// setChecked(false) calls this listener again while step is still 0, and
						// that nested call only repeats the text setup. Setting step to 1
						// afterwards keeps it from completing agreement.
						agreeBox.setChecked(false);
						step = 1;
					}
				}
			}
		});
	}

	/**
	 * onPause, onStart and onStop add nothing beyond the superclass calls.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// onResume runs after onCreate and on every return to this screen, so users who need no
		// agreement never see it.
		if (mode == 0) {
			SharedPreferences sharedPref = PrivacyDetail.this.getSharedPreferences(
	                "org.cybemex.birthdaymanager_preferences", MODE_PRIVATE);
	        String country = getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US);
	        boolean checkuse;
	        // The country is upper-cased with a fixed locale before the "KR" test; every other
	        // country passes without agreement.
	        if (!country.contains("KR")) {
	        	checkuse = true;
	        } else {
	        	checkuse = sharedPref.getBoolean("pref_privacy_check", false);
	        }
			if (checkuse) {
				Intent sendIntent = new Intent("org.cybemex.birthdaymanager.allwidgetupdate");  
				sendIntent.setPackage("org.cybemex.birthdaymanager");
                getApplicationContext().sendBroadcast(sendIntent);
				Intent startIntent = new Intent(getApplicationContext(),
						BirthdayListActivity.class);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(startIntent);
				finish();
			}
		}
	}

	@Override
	public void onStart() {
		
		super.onStart();
	}

	@Override
	public void onStop() {
		
		super.onStop();
	}
	
}
