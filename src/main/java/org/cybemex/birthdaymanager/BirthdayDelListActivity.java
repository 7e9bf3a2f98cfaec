/*
 * Shows every stored birthday record as a checkable list and deletes the chosen ones. onCreate
 * wires the buttons and the select-all box, reads the "listmode" extra and calls listRefresh.
 * listRefresh queries the provider on a worker thread, adds one header row per month, then sorts
 * on the UI thread and hands the rows, the header count and the shared checkedIds list to
 * BirthdayDelItemAdapter. The confirm dialog's positive button uses DeleteConfirmListener.
 * deleteItem removes either every row or the checked ids, broadcasts a widget update, sets result
 * 102 and finishes. The cursor field is written by the loader thread and read by the select-all
 * handler.
 */
package org.cybemex.birthdaymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;

import unnamed.DeleteConfirmListener;
import unnamed.DismissOnClickListener;

public class BirthdayDelListActivity extends Activity {

	public ArrayList<BirthdayItem> items = null;
	public ProgressDialog progressDialog = null;
	public Cursor cursor = null;
	public ListView listView;
	/**
	 * Number of month header rows built by the last listRefresh.
	 */
	public int headerCount;
	/**
	 * Header rows plus non-favorite records; in favorite mode this becomes the header count given
	 * to the adapter.
	 */
	public int unfavoriteCount;
	public int listMode;

	/**
	 * Record _id values (cursor column 0) marked for deletion; the same list instance is passed to
	 * the adapter and read by deleteItem.
	 */
	public ArrayList checkedIds = new ArrayList();
	public Button confirmButton;
	public Button cancelButton;
	public CheckBox selectAllBox;
	
    public AdView adView = null;
	
    public BirthdayDelItemAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delbirthdaylist);

		listView = (ListView)findViewById(R.id.listBirthday); 
		confirmButton = (Button)findViewById(R.id.btnConfirm);
		cancelButton = (Button)findViewById(R.id.btnCancel);		
		selectAllBox = (CheckBox)findViewById(R.id.chkAll);		

	    items = new ArrayList<BirthdayItem>();

	    confirmButton.setOnClickListener(
	    		new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With nothing checked the button does nothing; no dialog is shown.
						if (checkedIds.size() > 0) {
							String message;
							if (selectAllBox.isChecked())
				    			message = getString(R.string.alldeletewaring);
							else
								message = getString(R.string.seldeletewaring);
			    			
			    			AlertDialog.Builder builder = new AlertDialog.Builder(BirthdayDelListActivity.this);
			    			builder.setMessage(message)
			    			   .setCancelable(false)
			                   .setPositiveButton(R.string.confirm, new DeleteConfirmListener(BirthdayDelListActivity.this))
			                   .setNegativeButton(R.string.cancel, new DismissOnClickListener()); 
				    			AlertDialog alert = builder.create();
				    			alert.show();
						}
					}
	    		});		

	    cancelButton.setOnClickListener(
	    		new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
	    		});		
	    
	    selectAllBox.setOnClickListener(
	    		new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (selectAllBox.isChecked()) {
							// The cursor is still null until the loader thread has run its query,
							// so select-all is ignored before then.
							if (cursor == null)
								return;
							
							if (cursor.getCount() > 0) {
								// Clearing first keeps ids from being added twice when select-all
								// is ticked again.
								checkedIds.clear();
								
								cursor.moveToFirst();
								do {
									// Only real records come from the cursor, so header rows (id
									// -1) never enter checkedIds.
									checkedIds.add(cursor.getInt(0));
								} while (cursor.moveToNext());
							}
						} else {
							checkedIds.clear();
						}
						
						adapter.notifyDataSetChanged();
					}
	    		});		
	    
	    checkedIds.clear();	
	    
		Intent intent = getIntent();
		// 0 sorts by dday, 1 by date, 2 by name, and any other value by favorite.
		listMode = intent.getIntExtra("listmode", 0);
		
	    adView = (AdView)findViewById(R.id.gadView);
		MobileAds.initialize(this);
		Common.loadAds(this, adView);
	    
		listRefresh();		
	}

	public void listRefresh() {
    	progressDialog = new ProgressDialog(this);
    	// The previous query's cursor is closed before a new one replaces it.
    	if (cursor != null)
    		cursor.close();

   		Common.makeProgressDialog(this, 111, progressDialog);

	    new Thread() {
	    	public void run() {
	    		Long birDate, theDate, fixDate;
	    		int month;
	    		// Flags months that already have a header, so a month gets at most one header even
	    		// if its rows are not adjacent.
	    		int[] arMonth = new int[12];
	    		items.clear();
	    		
		    	headerCount = 0;
		    	unfavoriteCount = 0;

	    		try {
			    	cursor = getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, null, null, "fixdate ASC");
			    	
			    	// A null cursor shows an error toast and closes the screen; an empty one shows
			    	// the no-data toast instead.
			    	if (cursor == null) {
			    		runOnUiThread(new Runnable(){
			    			public void run() {
						    	Toast.makeText(
						    			getApplicationContext(),
						    			R.string.error,
						    			Toast.LENGTH_SHORT
						    			).show();
						    	finish();
			    			}
			    		});
			    		
				    	return;
			    	}
			    	
			    	final int cnt = cursor.getCount();
			    	
			    	if (cnt == 0) {
			    		runOnUiThread(new Runnable(){
			    			public void run() {
						    	Toast.makeText(
						    			getApplicationContext(),
						    			R.string.nodata,
						    			Toast.LENGTH_SHORT
						    			).show();
						    	finish();
			    			}
			    		});		    		
				    	return;
			    	}

			    	month = -1;

					cursor.moveToFirst();
					do {
						birDate = cursor.getLong(3);
						fixDate = cursor.getLong(6);
						int lun = cursor.getInt(7);
						int fav = cursor.getInt(9);

						// The month of this value, moved into the current year, decides which
						// header a record falls under.
						theDate = Common.getNextBir(fixDate, lun, false);
						
						Calendar calFixDate = Calendar.getInstance();
						// The current year is read before setTimeInMillis overwrites the calendar,
						// then put back, so calFixDate keeps theDate's month and day in this year.
						int year = calFixDate.get(Calendar.YEAR);
						calFixDate.setTimeInMillis(theDate);
						calFixDate.set(Calendar.YEAR, year);
						
						Calendar currentCal = Calendar.getInstance();
						
						// one header row (id -1) per month, holding the month number as src
						if ((month == -1 || month != calFixDate.get(Calendar.MONTH)) && arMonth[calFixDate.get(Calendar.MONTH)] == 0) {
							headerCount++;
							// Headers count here too, so in favorite mode the adapter's header
							// count covers both headers and non-favorites.
							unfavoriteCount++;
		
		   					Calendar eachDay = Calendar.getInstance();
		   					
		   					eachDay.setTimeInMillis(theDate);
		   					eachDay.set(Calendar.YEAR, year);
		   					
		   					// A header's fixDate is the 1st of its month at 11:00 this year, so
		   					// date order puts it ahead of later days of that month; its dday of
		   					// 999 sends it after records with smaller ddays.
		   					eachDay.set(Calendar.DATE, 1);
		   					eachDay.set(Calendar.HOUR_OF_DAY, 11);

		   					items.add(new BirthdayItem(-1, calFixDate.get(Calendar.MONTH) + 1, (long)-1, currentCal.getTimeInMillis(), birDate, 0, 0, eachDay.getTimeInMillis(), 999, -1, "", 0, null, 0, 0, 0, 0, (long)-1, (long)-1, (long)-1, "0", "0", "0"));
		
		   					month = calFixDate.get(Calendar.MONTH);
		   					arMonth[calFixDate.get(Calendar.MONTH)] = 1;
						}

						if (fav == 0)
							unfavoriteCount++;
						
						// The record's fixDate is the current-year calFixDate, not the stored
						// column 6 value, so date mode orders by month and day only.
						items.add(new BirthdayItem(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), currentCal.getTimeInMillis(), birDate, cursor.getInt(4), cursor.getInt(5), calFixDate.getTimeInMillis(), (int)Common.getDday(birDate, lun, false), lun, cursor.getString(8), fav, null, cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getLong(15), cursor.getLong(16), cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)));
					} while (cursor.moveToNext());
					
					runOnUiThread(new Runnable(){
						public void run() {
							int headerCnt = 0;
							
					        if (listMode == 0) {
						    	Collections.sort(items, BirthdayItem.DdayComparator);
						    	headerCnt = headerCount;
					        } else if (listMode == 1) {
						    	// headerCnt stays 0 in date mode.
						    	Collections.sort(items, BirthdayItem.DateComparator);
					        } else if (listMode == 2) {
						    	Collections.sort(items, BirthdayItem.NameComparator);
						    	headerCnt = headerCount;
					        } else {
						    	Collections.sort(items, BirthdayItem.FavoriteComparator);
					        	headerCnt = unfavoriteCount;

						    	// headerCnt minus headerCount is the number of non-favorites; e.g.
						    	// 3 headers and 5 records, none favorite, give 8 - 3 = 5 = cnt, so
						    	// there are no favorites to show.
						    	if (headerCnt - headerCount == cnt) {
						    		Toast.makeText(
						    				getApplicationContext(),
						    				R.string.nodata,
								    		Toast.LENGTH_SHORT
								    		).show();
						    		
						    		finish();
						    	}
					        }

					    	adapter = new BirthdayDelItemAdapter(BirthdayDelListActivity.this, 
					        		R.layout.list_delbirthday_row, items, listMode, headerCnt, checkedIds, selectAllBox, cnt);
					        listView.setAdapter(adapter);

					        if (listMode == 1) {
			   					Calendar cal2 = Calendar.getInstance();
			
			   					int pos = 0;
					        	for (int i = 0; i < items.size(); i++) {
					        		BirthdayItem item = items.get(i);
					        		
					        		// Finds the header whose src equals the current month (1 to
					        		// 12); pos stays 0 when this month has no header.
					        		if (item.getId() == -1 && item.getSrc() == (cal2.get(Calendar.MONTH) + 1)) {
					        			pos = i;
					        		}
					        	}
					        	
								listView.setSelection(pos);  
					        }

					        if (progressDialog != null)
								progressDialog.dismiss();
						}
					});
	    		} catch (Exception e) {
		    		// Any exception during the query or row building ends in the error toast and
		    		// closes the screen.
		    		runOnUiThread(new Runnable(){
		    			public void run() {
					    	Toast.makeText(
					    			getApplicationContext(),
					    			R.string.error,
					    			Toast.LENGTH_SHORT
					    			).show();
					    	finish();
		    			}
		    		});		    		
	    		}
	    	}
	    }.start();
	}

	public void deleteItem() {
		// Reuses the ProgressDialog created by the last listRefresh.
		Common.makeProgressDialog(this, 112, progressDialog);
					
	    new Thread() {
	    	public void run() {
        		if (selectAllBox.isChecked()) {
        			// With select-all ticked the selection is null, so the provider is asked to
        			// delete every row.
        			getContentResolver().delete(DBProvider_Bir.CONTENT_URI, null, null); 
        		} else {
        	    	String strIds = null;

        	    	// strIds stays null when nothing is checked, which skips the delete below.
        	    	if (checkedIds.size() > 0)
        	    		strIds = "";
        	    	
    	    		for (int i = 0; i < checkedIds.size(); i++ ) {
    	    			// Joins the ids with commas; e.g. [4, 9, 12] gives "4,9,12" and the
    	    			// selection "_id IN (4,9,12)".
    	    			strIds = new StringBuilder(strIds).append(checkedIds.get(i)).toString();

		    			if (i < checkedIds.size() - 1)
		    				strIds = strIds + ",";
    	    		}

    	    		if (strIds != null)
	        	    	getContentResolver().delete(DBProvider_Bir.CONTENT_URI, 
	        	    			"_id IN (" + strIds + ")", null);
        		}
    	    	
	    		runOnUiThread(new Runnable(){
	    			@Override
	    			public void run() {
				        if (progressDialog != null)
							progressDialog.dismiss();
						
						Intent intent = new Intent("org.cybemex.birthdaymanager.allwidgetupdate");
						// Setting the package limits the broadcast to receivers in this app.
						intent.setPackage("org.cybemex.birthdaymanager");	            
						getApplicationContext().sendBroadcast(intent);
						
						Toast.makeText(
		    			getApplicationContext(),
		    			R.string.delete_complete,
		    			Toast.LENGTH_SHORT
		    			).show();
						
						// Result code 102 reaches the activity that started this one for a result.
						setResult(102);
	    				finish();
	    			}
	    		});			
        	}
	    }.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		if (progressDialog != null)
			progressDialog.dismiss();
		
		// Closes the last cursor opened by listRefresh; the select-all handler depends on it only
		// while the screen is alive.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		
		// Common.isActivityRunning is true only between onResume and the next onPause or onDestroy.
		Common.isActivityRunning = false;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    if (adView != null)
	    	adView.resume();
	    
	    Common.isActivityRunning = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (adView != null)
			adView.pause();
		
		Common.isActivityRunning = false;
	}    
}
