/*
 * Shows the saved birthdays as a list with month header rows, lets the user sort, search, open,
 * add and delete entries, and fills the navigation drawer with the nearest entry. listRefresh is
 * the one path that reloads data: a background task reads every provider row into a new list,
 * inserting header rows and counting them, then on the UI thread swaps that list into items,
 * re-sorts it and installs a fresh BirthdayItemAdapter. The search box, sort spinner, activity
 * results, the list-update broadcast and the permission flow all lead back into that same
 * sort-and-adapter rebuild. Search results live in filteredItems, so every handler that maps a
 * list position to an entry checks the search text first.
 */
package org.cybemex.birthdaymanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.cybemex.birthdaymanager.navigationdrawer.NavigationDrawerFragment;


public class BirthdayListActivity extends BaseActivity
{
	/**
	 * Backing list for the adapter when no search is active; it holds real entries plus header
	 * rows whose id is -1, and listRefresh replaces its whole contents.
	 */
	public ArrayList<BirthdayItem> items = null;
	/**
	 * Entries matching the current search text; the adapter shows this list, with header value 0,
	 * while the search box is not blank.
	 */
	public ArrayList<BirthdayItem> filteredItems = null;
	public ProgressDialog progressDialog = null;
	public FloatingActionButton addButton;

	/**
	 * While true, the search TextWatcher returns at once, so code can clear the search box without
	 * the watcher rebuilding the adapter from the current items.
	 */
	public boolean suppressSearch = false;
	
	public ListView birthdayListView;
	
	/**
	 * 0 to 3, matching spinner positions: by D-day, by date, by name, by favorite; saved as
	 * "listmode" in onDestroy and read back in onCreate.
	 */
	public int sortMode;
	
	/**
	 * Written by the background load: monthHeaderCount is the number of header rows,
	 * favoriteOffset is those headers plus every non-favorite entry; one of them is the adapter's
	 * header value in sort modes 0, 2 and 3.
	 */
	public int monthHeaderCount, favoriteOffset;
	
	public Spinner modeSpinner;
	
	public NameEditText searchEdit;
	
	public ArrayAdapter<String> modeAdapter;
	
	public String[] modeNames;
	
	// row to highlight after jumping to the requested item
	public int scrollPosition;
	/**
	 * Id to scroll to and blink after the next load, taken from the "list_itemid" extra; -1 means
	 * none, and it is reset to -1 once used.
	 */
	public int targetId;
	
	/**
	 * Id of the first entry after the D-day sort, or -1 before any load; passed as "latestbirid"
	 * to the calendar, settings and info screens.
	 */
	public int latestBirthdayId;
	/**
	 * Provider row count from the last load, header rows not included; 0 makes the title show the
	 * app name instead of the total.
	 */
	public int totalCount;
	
	public AdView adView = null;
	
	public ListUpdateReceiver listUpdateReceiver = new ListUpdateReceiver();
	
	
	/**
	 * Rebuilds the list when any component broadcasts "org.cybemex.birthdaymanager.listupdate". The
	 * refresh is posted to the UI thread because it opens a dialog and starts an AsyncTask.
	 */
	class ListUpdateReceiver extends BroadcastReceiver
	{
		public ListUpdateReceiver()
		{
		}
		
		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("org.cybemex.birthdaymanager.listupdate"))
			{
				//If we get the intent, run the listRefresh() on the ui
				BirthdayListActivity.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						listRefresh();
					}
				});
			}
		}
	}
	
	/**
	 * Example: first visible position 10 with 5 children spans 10 to 14, so position 12 gives
	 * child 2; a position outside that span gets a new view built by the adapter rather than the
	 * one on screen.
	 */
	public View getViewByPosition(final int pos, final ListView lv)
	{
		final int firstListItemPosition = lv.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;
		
		if (pos < firstListItemPosition || pos > lastListItemPosition)
		{
			return lv.getAdapter().getView(pos, null, lv);
		}
		
		// Otherwise, call getChildAt to return the correct one.
		final int childIndex = pos - firstListItemPosition;
		return lv.getChildAt(childIndex);
	}

	/**
	 * True only when every given permission is granted, and true for an empty array;
	 * checkSelfPermission needs API 23 or later.
	 */
	public boolean hasPermissions(String... permissions)
	{
    	for (String permission : permissions)
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            return false;
    	return true;
	}
	
	/*
	 - Database query and listview refresh
	*/
	public synchronized void listRefresh()
	{
		// The load runs on the task's thread after this method returns, so synchronized only
		// covers creating and starting the task; each call starts its own task and the last
		// onPostExecute to run decides the contents of items.
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
		{
			// The rows load into this list off the UI thread; onPostExecute moves them into items,
			// which backs the adapter on screen.
			ArrayList<BirthdayItem> loaded = new ArrayList<BirthdayItem>();

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog = new ProgressDialog(BirthdayListActivity.this);

				// The dialog is shown before the query starts; onPostExecute dismisses it whether
				// or not the load succeeded.
				Common.makeProgressDialog(BirthdayListActivity.this, 111, progressDialog);
			}
			
			@Override
			protected Boolean doInBackground(Void... voids)
			{
				Boolean bResult = true;
				Cursor c = null;
				// The rows are rebuilt from scratch, and the counters are reset with them, so the
				// header values always describe this load only.
				// One flag per Calendar.MONTH (0-11). It makes sure each month gets at most one
				// header row, even if its entries are not contiguous.
				int[] nFlags = new int[12];
				monthHeaderCount = 0;
				favoriteOffset = 0;
				totalCount = 0;
				
				try
				{
					// Every column of every row, ordered by fixdate ascending; the loop reads
					// columns by index, so the provider's column order must match those indexes.
					c = getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, null, null, "fixdate ASC");
					if (c != null && c.getCount() > 0)
					{
						totalCount = c.getCount();

						c.moveToFirst();

						int nCalendarPrev = -1;

						do
						{
							Long lFixDate = c.getLong(3);
							Long lSrcDate = c.getLong(6);
							int nIsLunar = c.getInt(7);
							int nFavorite = c.getInt(9);
							// Next occurrence of the source date (lunar when nIsLunar is set); its
							// year is then forced to the current year, so an occurrence falling in
							// next year's January is listed under this year's January.
							long lBir = Common.getNextBir(lSrcDate, nIsLunar, false);
							Calendar cDday = Calendar.getInstance();
							int nYear = cDday.get(Calendar.YEAR);
							cDday.setTimeInMillis(lBir);
							
							cDday.set(Calendar.YEAR,  nYear);
							
							long lNow = Calendar.getInstance().getTimeInMillis();
							
							//mode 1 - group by month
							if (nCalendarPrev == -1 || nCalendarPrev != cDday.get(Calendar.MONTH))
							{
								if (nFlags[cDday.get(Calendar.MONTH)] == 0)
								{
									++monthHeaderCount;
									++favoriteOffset;
									
									Calendar cal = Calendar.getInstance();
									cal.setTimeInMillis(lBir);
									cal.set(Calendar.YEAR, nYear);
									cal.set(Calendar.DAY_OF_MONTH, 1);
									// The header date is the 1st of its month at 11:00 in the
									// current year, with D-day 999 and id -1; id -1 marks header
									// rows throughout this class, and src holds the month as 1 to
									// 12.
									cal.set(Calendar.HOUR_OF_DAY, 11);
									
									BirthdayItem headerItem = new BirthdayItem(-1,
																		  cDday.get(Calendar.MONTH) + 1,
																		  -1L,
																		  lNow,
																		  lFixDate,
																		  0,
																		  0,
																		  cal.getTimeInMillis(),
																		  999,
																		  -1,
								                                          "",
																		  0,
								                                          null,
																		  0,
																		  0,
																		  0,
																		  0,
																		  -1L,
																		  -1L,
																		  -1L,
																		  "0",
																		  "0",
																		  "0");
									
									loaded.add(headerItem);
									nCalendarPrev = cDday.get(Calendar.MONTH);
									nFlags[cDday.get(Calendar.MONTH)] = 1;
								}
							}
							
							// favorite offset count
							if (nFavorite == 0)
							{
								++favoriteOffset;
							}
							
							// The D-day here is computed from the fixed date, not from the
							// year-forced date passed beside it.
							BirthdayItem item = new BirthdayItem(c.getInt(0),
									c.getInt(1),
									c.getLong(2),
									lNow,
									lFixDate,
									c.getInt(4),
									c.getInt(5),
									cDday.getTimeInMillis(),
									(int)Common.getDday(lFixDate, nIsLunar, false),
									nIsLunar,
									c.getString(8),
									nFavorite,
									null,
									c.getInt(11),
									c.getInt(12),
									c.getInt(13),
									c.getInt(14),
									c.getLong(15),
									c.getLong(16),
									c.getLong(17),
									c.getString(18),
									c.getString(19),
									c.getString(20)
									);
							
							loaded.add(item);

						} while (c.moveToNext());
					}
				}
				catch (Exception e)
				{
					// A failure marks the load as failed; onPostExecute still swaps in any rows
					// loaded before it, but skips the sort and adapter rebuild and shows an error
					// toast.
					bResult = false;
				}
				finally
				{
					if ( c != null)
					{
						c.close();
						c = null;
					}
				}
				
				return bResult;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				// items is refilled in place rather than reassigned, so an adapter already holding
				// it sees the new rows.
				items.clear();
				items.addAll(loaded);
				
				ActionBar actionBar = getActionBar();
							
				// The title is white HTML text: the total count when there are rows, else the app
				// name.
				if (totalCount > 0)
				{
					String title = new StringBuilder("<font color=\"#ffffff\">").append(getString(R.string.total)).append(" ").append(totalCount).append("</font>").toString();
					actionBar.setTitle(Html.fromHtml(title));	
				}
				else
				{
					String title = new StringBuilder("<font color=\"#ffffff\">").append(getString(R.string.app_name)).append("</font>").toString();
					actionBar.setTitle(Html.fromHtml(title));
				}

				if (result)
				{
					int header = 0;
					
					// Sorted by D-day first so index 0 is the entry shown in the drawer in every
					// sort mode; it is re-sorted by mode below.
					Collections.sort(items, BirthdayItem.DdayComparator);
					
					if (items.size() > 0)
					{
						BirthdayItem item = items.get(0);

						byte[] contactImage = null;
						Cursor cur = null;
						try
						{
							// The list load passes null for each picture, so the first entry's
							// picture is fetched here by id in its own query.
							cur = getContentResolver().query(DBProvider_Bir.CONTENT_URI,
									new String[]{"pic"},
									"_id=?",
									new String[]{Integer.toString(item.getId())}, null);

							if (cur != null && cur.getCount() > 0)
							{
								cur.moveToFirst();
								contactImage = cur.getBlob(0);
							}
						}
						finally
						{
							if (cur != null)
							{
								cur.close();
								cur = null;
							}
						}
						
						latestBirthdayId = item.getId();
						
						// A missing blob and one BitmapFactory cannot decode both fall back to the
						// default contact picture; a decoded one gets rounded corners with radius
						// 5.
						if (contactImage != null)
						{
							Bitmap bt = BitmapFactory.decodeByteArray(contactImage, 0, contactImage.length);
							
							if ( bt != null )
							{
								bt = Common.getRoundedCornerBitmap(getApplicationContext(), bt, 5);
								mNavigationDrawerFragment.setPicture(bt);
							}
							else
							{
								mNavigationDrawerFragment.setPicture(R.drawable.ic_contact_picture1);
							}
						}
						else
						{
							mNavigationDrawerFragment.setPicture(R.drawable.ic_contact_picture1);
						}
						
						mNavigationDrawerFragment.setLabel(item.getName());
						// Example: D-day 0 shows "D-day", D-day 12 shows "D-12".
						if (item.getDday() == 0)
						{
							mNavigationDrawerFragment.setDday("D-day");
						}
						else
						{
							mNavigationDrawerFragment.setDday(new StringBuilder("D-").append(item.getDday()).toString());
						}
					}
					else
					{
						mNavigationDrawerFragment.setLabel("");
						mNavigationDrawerFragment.setDday("");
					}
					
					// With search text present, the new items are filtered by a case-insensitive
					// substring match (both sides upper-cased in Locale.US) and shown with header
					// value 0.
					if (!searchEdit.getText().toString().trim().equals(""))
					{
						filteredItems.clear();
						
						for (BirthdayItem item : items)
						{
							String itemName = item.getName();
							if (itemName.toUpperCase(Locale.US).contains(searchEdit.getText().toString().toUpperCase(Locale.US)))
							{
								filteredItems.add(item);
							}
						}
						
						BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, filteredItems, sortMode, 0);
						birthdayListView.setAdapter(adapter);						
					}
					else
					{
						// Header value per mode: 0 and 2 use monthHeaderCount, 1 uses 0, 3 uses
						// favoriteOffset; the search watcher and the spinner listener repeat this
						// mapping and must stay in step with it.
						if (sortMode == 0)
						{
							Collections.sort(items,  BirthdayItem.DdayComparator);
							header = monthHeaderCount;
						}
						else if (sortMode == 1)
						{
							Collections.sort(items, BirthdayItem.DateComparator);
						}
						else if (sortMode == 2)
						{
							Collections.sort(items, BirthdayItem.NameComparator);
							header = monthHeaderCount;
						}
						else
						{
							Collections.sort(items, BirthdayItem.FavoriteComparator);
							header = favoriteOffset;
						}
						
						BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, items, sortMode, header);
						birthdayListView.setAdapter(adapter);
						
						if (targetId != -1)
						{
							// If targetId is not found, y stays 0 and the top row is selected and
							// blinked.
							int y = 0;

							for (int i = 0; i < items.size(); i++)
							{
								if (items.get(i).getId() == targetId)
								{
									y = i;
									break;
								}
							}
							
							birthdayListView.setSelection(y);
							scrollPosition = y;
							targetId = -1;
							
							// Posted to the list so the blink runs after the new adapter's rows
							// are laid out.
							birthdayListView.post(new RowBlinkTask());		// row blink
						}
						else
						{
							// Date mode with no target scrolls to the header whose src equals the
							// current month (1 to 12), or to the top when none matches.
							if ( sortMode == 1)
							{
								Calendar c = Calendar.getInstance();
								int y = 0;
								
								for (int i = 0; i < items.size(); i++)
								{
									BirthdayItem item = items.get(i);
									if (item.getId() == -1 && item.getSrc() == c.get(Calendar.MONTH) + 1)
									{
										y = i;
										break;
									}
								}
								
								birthdayListView.setSelection(y);
							}
						}
					}
				}
				else
				{
					Toast.makeText(BirthdayListActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		task.execute((Void)null);
	}
	
	
	/**
	 * "firstlaunch" is set to false as soon as the dialog is shown, whatever the answer, so later
	 * starts go straight to listRefresh; confirming hands a new progress dialog to
	 * Common.getContacts, cancelling only dismisses.
	 */
	public void notifyImportContacts()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(R.string.importcontacts_query)
			   .setCancelable(true)
			   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			   {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						progressDialog = new ProgressDialog(BirthdayListActivity.this);
						
						Common.getContacts(getApplicationContext(), BirthdayListActivity.this, progressDialog, 118);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DismissClickListener());
				AlertDialog alert = builder.create();
				alert.show();		
		
		SharedPreferences readable = getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = readable.edit();
		editor.putBoolean("firstlaunch", false);
		editor.commit();		
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);
		
		// 1001 is the edit screen (new or modify) and refreshes on result 101 or 102; 1002 is the
		// delete list and refreshes only on 102. The search box is cleared with the watcher
		// suppressed, so the refresh's onPostExecute finds it blank and builds the unfiltered
		// adapter.
		switch (requestCode)
		{
			case 1001:
				if (resultCode == 101 || resultCode == 102)
				{
					listRefresh();
					suppressSearch = true;
					searchEdit.setText("");
					suppressSearch = false;
				}
				break;
				
			case 1002:
				if (resultCode == 102)
				{
					listRefresh();
					suppressSearch = true;
					searchEdit.setText("");
					suppressSearch = false;
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// if navigationdrawer is opened, ignore
		// else if search edit has string
		//   clear out text
		// else goes to default
		
		if (mNavigationDrawerFragment.isDrawerOpen()
				|| searchEdit.getText().toString().equals(""))
		{
			super.onBackPressed();
		}
		else
		{
			// Clearing the text fires the search watcher, which restores the full list sorted by
			// the current mode.
			searchEdit.setText("");
		}	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);

		switch (item.getItemId())
		{
			case 1000:
				int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				// the list shows the filtered items while a search is active
				BirthdayItem sItem;
				if (!searchEdit.getText().toString().trim().equals(""))
				{
					sItem = filteredItems.get(position);
				}
				else
				{
					sItem = items.get(position);
				}
				// The entry is removed by its id, then the list reloads and a broadcast limited to
				// this package asks the widgets to update.
				getContentResolver().delete(DBProvider_Bir.CONTENT_URI,
											"_id=?",
											new String[]{Integer.toString(sItem.getId())});

				listRefresh();
				
				Intent intent = new Intent("org.cybemex.birthdaymanager.allwidgetupdate");
				intent.setPackage("org.cybemex.birthdaymanager");
				getApplicationContext().sendBroadcast(intent);

				return true;

			default:
				return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Drawer entry 1 is the one onNavigationDrawerItemSelected maps to this activity.
		NavigationDrawerFragment.setCurrentPosition(1);
		
		setContentView(R.layout.activity_birthdaylist);
	
		// ListUpdateReceiver initialize
		IntentFilter listUpdateFilter = new IntentFilter();
		listUpdateFilter.addAction("org.cybemex.birthdaymanager.listupdate");
		
		// Registered on the base context, and unregistered from the same context in onDestroy.
		getBaseContext().registerReceiver(listUpdateReceiver, listUpdateFilter, RECEIVER_EXPORTED);
		
		Intent intent = getIntent();
		targetId = intent.getIntExtra("list_itemid", -1);
		birthdayListView = (ListView)findViewById(R.id.listBirthday);
		items = new ArrayList<BirthdayItem>();
		filteredItems = new ArrayList<BirthdayItem>();
		
		birthdayListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
					final long id)
			{
				int nId = 0;
				
				if (!searchEdit.getText().toString().trim().equals(""))
				{
					BirthdayItem item = filteredItems.get(position);
					nId = item.getId();
				}
				else
				{
					BirthdayItem item = items.get(position);
					nId = item.getId();
				}
				
				// Header rows have id -1, so taps on them open nothing.
				if (nId != -1)
				{
					Intent intent = new Intent(getApplicationContext(), EditBirthdayActivity.class);
					Bundle extras = new Bundle();
					// The edit screen reads "Type" ("Modify" or "New") and, for edits, "Id";
					// request code 1001 brings its result back through onActivityResult.
					extras.putString("Type", "Modify");
					extras.putInt("Id", nId);
					intent.putExtras(extras);
					startActivityForResult(intent, 1001);					
				}
			}
		});		
		
		// setup FloatingActionButton
		addButton = (FloatingActionButton)findViewById(R.id.fab);
		addButton.setImageResource(R.drawable.actionbar_plus);
		addButton.attachToListView(birthdayListView);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(BirthdayListActivity.this, EditBirthdayActivity.class);
				Bundle extras = new Bundle();
				extras.putString("Type", "New");
				intent.putExtras(extras);
				startActivityForResult(intent, 1001);
			}
		});
		addButton.show();

		SharedPreferences readable = getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE);
		
		sortMode = readable.getInt("listmode", 0);
		
		modeNames = new String[4];
		modeNames[0] = getString(R.string.sortdday);
		modeNames[1] = getString(R.string.sortdate);
		modeNames[2] = getString(R.string.sortname);
		modeNames[3] = getString(R.string.favorite);
		modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, modeNames);

		searchEdit = (NameEditText)findViewById(R.id.editSearch);
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if ( suppressSearch )
				{
					return;
				}
				
				// Non-blank text filters items with SoundSearcher.matchString on upper-cased
				// names, skipping entries whose name is blank.
				if (!s.toString().trim().equals(""))
				{
					filteredItems.clear();
					
					for (BirthdayItem item : items)
					{
						if (!item.getName().trim().equals(""))
						{
							String itemName = item.getName();
							if (SoundSearcher.matchString(itemName.toUpperCase(Locale.US), s.toString().toUpperCase(Locale.US)))
							{
								filteredItems.add(item);
							}
						}
					}
					
					BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, filteredItems, sortMode, 0);
					birthdayListView.setAdapter(adapter);
				}
				else
				{
					// Blank text restores items sorted by the current mode, with the same header
					// mapping listRefresh uses.
					if (sortMode == 0)
					{
						Collections.sort(items, BirthdayItem.DdayComparator);
						BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, items, sortMode, monthHeaderCount);
						birthdayListView.setAdapter(adapter);
					}
					else if (sortMode == 1)
					{
						Collections.sort(items, BirthdayItem.DateComparator);
						BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, items, sortMode, 0);
						birthdayListView.setAdapter(adapter);
					}
					else if (sortMode == 2)
					{
						Collections.sort(items, BirthdayItem.NameComparator);
						BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, items, sortMode, monthHeaderCount);
						birthdayListView.setAdapter(adapter);
					}
					else
					{
						Collections.sort(items, BirthdayItem.FavoriteComparator);
						BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, items, sortMode, favoriteOffset);
						birthdayListView.setAdapter(adapter);
					}
					
					if ( sortMode == 1 )
					{
						Calendar c = Calendar.getInstance();
						int y = 0;
						
						for (int i = 0; i < items.size(); i++)
						{
							BirthdayItem item = items.get(i);
							if (item.getId() == -1 && item.getSrc() == c.get(Calendar.MONTH) + 1)
							{
								y = i;
								break;
							}
						}
						
						birthdayListView.setSelection(y);						
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Do Nothing
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Do Nothing
			}
		});
		
		modeSpinner = (Spinner)findViewById(R.id.spnMode);
		modeSpinner.setAdapter(modeAdapter);
		
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The first callback after onCreate, caused by setSelection below, finds the
				// "disable" tag, switches it to "enable" and returns, so start-up neither clears
				// the search nor re-sorts before the first load.
				if ( modeSpinner.getTag().equals("disable") )
				{
					modeSpinner.setTag("enable");
					return;
				}
				
				suppressSearch = true;
				searchEdit.setText("");
				suppressSearch = false;
				
				int header = 0;
				 
				if (position == 0)
				{
					sortMode = 0;
					Collections.sort(items, BirthdayItem.DdayComparator);
					header = monthHeaderCount;
				}
				else if (position == 1)
				{
					sortMode = 1;
					Collections.sort(items, BirthdayItem.DateComparator);
				}
				else if (position == 2)
				{
					sortMode = 2;
					Collections.sort(items, BirthdayItem.NameComparator);
					header = monthHeaderCount;
				}
				else
				{
					sortMode = 3;
					Collections.sort(items, BirthdayItem.FavoriteComparator);
					header = favoriteOffset;
				}
				
				BirthdayItemAdapter adapter = new BirthdayItemAdapter(BirthdayListActivity.this, R.layout.list_birthday_row, items, sortMode, header);
				birthdayListView.setAdapter(adapter);
				
				if ( sortMode == 1 )
				{
					Calendar c = Calendar.getInstance();
					int y = 0;
					
					for (int i = 0; i < items.size(); i++)
					{
						BirthdayItem item = items.get(i);
						if (item.getId() == -1 && item.getSrc() == c.get(Calendar.MONTH) + 1)
						{
							y = i;
							break;
						}
					}
					
					birthdayListView.setSelection(y);						
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		modeSpinner.setSelection(sortMode);
		modeSpinner.setTag("disable");
		
		initNavigator();			 // navigation drawer
		
		registerForContextMenu(birthdayListView);
		
		latestBirthdayId = -1;
		
		suppressSearch = false;
		
		boolean bFirstLaunch = readable.getBoolean("firstlaunch", true);
		
		adView = (AdView)findViewById(R.id.gadView);
		// The ads SDK is initialized before the banner is asked to load.
		MobileAds.initialize(this);
		Common.loadAds(this, adView);
		
		UpdateWorker.startWorker(getApplicationContext());
		
		String[] permissions =
				{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.POST_NOTIFICATIONS,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT
				};
		// Only those this platform version can grant are checked and asked for: storage writes up
		// to API 32, notifications from API 33, Bluetooth scan and connect from API 31.
		ArrayList<String> grantable = new ArrayList<String>();
		for (String permission : permissions)
			if (!(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					&& !(permission.equals(Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
					&& !(permission.startsWith("android.permission.BLUETOOTH_") && Build.VERSION.SDK_INT < Build.VERSION_CODES.S))
				grantable.add(permission);
		permissions = grantable.toArray(new String[0]);

		// When any grantable permission is missing, the request is sent and the first load is left
		// to onRequestPermissionsResult.
		boolean bGotRights = true;
		
		if (!hasPermissions(permissions))
		{
			requestPermissions(permissions, 1005);
			bGotRights = false;
		}
		
		if ( bGotRights )
		{
			if (bFirstLaunch)
			{
			    notifyImportContacts();				    
			}
			else
			{
				listRefresh();
			}
		}
		
		Common.showNotiForReceipt(getApplicationContext());
		
		final Handler handler = new Handler();
		// The update check runs once, 5 seconds after creation, on the thread that created the
		// Handler.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Common.checkUpdate(BirthdayListActivity.this);
			}
		}, 5000);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.select_menu);
		menu.add(Menu.NONE, 1000, Menu.NONE, R.string.delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated and the action bar set up only while the drawer is closed.
		if (!mNavigationDrawerFragment.isDrawerOpen())
		{
			getMenuInflater().inflate(R.menu.global, menu);
			setupActionBar();
			return true;
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (adView != null)
		{
			adView.destroy();
			adView = null;
		}
		
		SharedPreferences readable = getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = readable.edit();
		// Persists the sort mode that onCreate reads back as "listmode".
		editor.putInt("listmode", sortMode);
		editor.commit();			
		getBaseContext().unregisterReceiver(listUpdateReceiver);
		Common.isActivityRunning = false;
	}
	
    @Override
    public void onNavigationDrawerItemSelected(int prevPosition, int position)
    {
    	Intent intent = null;

    	// Positions: 1 this list, 2 calendar, 3 settings, 4 info; any other position starts
    	// nothing.
    	switch (position)
    	{
    		case 1:
    			intent = new Intent(this, BirthdayListActivity.class);
    			break;
    		case 4:
    			intent = new Intent(this, InfoActivity.class);
    			intent.putExtra("latestbirid", latestBirthdayId);
    			break;
    		case 3:
    			intent = new Intent(this, SettingActivity.class);
    			intent.putExtra("latestbirid", latestBirthdayId);
    			break;
    		case 2:
    			intent = new Intent(this, CalendarActivity.class);
    			intent.putExtra("latestbirid", latestBirthdayId);
    			break;
    	}

		if (intent != null)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			
			// This activity finishes only when prevPosition is not 0 and a different entry was
			// picked; picking entry 1 again relaunches it with SINGLE_TOP without finishing.
			if (prevPosition != 0)
			{
				if (prevPosition != position)
				{
					finish();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_add)
		{
			Intent intent = new Intent(BirthdayListActivity.this, EditBirthdayActivity.class);
			Bundle extras = new Bundle();
			extras.putString("Type", "New");
			intent.putExtras(extras);
			startActivityForResult(intent, 1001);
		}
		else if (item.getItemId() == R.id.action_del)
		{
			Intent intent = new Intent(BirthdayListActivity.this, BirthdayDelListActivity.class);
			Bundle extras = new Bundle();
			extras.putInt("listmode", sortMode);
			intent.putExtras(extras);
			startActivityForResult(intent, 1002);
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if ( adView != null )
		{
			adView.pause();
		}
		// Common.isActivityRunning is true from onResume until onPause or onDestroy.
		Common.isActivityRunning = false;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array counts as a refusal; for request 1005 any denied entry does too,
		// and a refusal shows the permission dialog.
		boolean bAllGotRight = grantResults.length != 0;

		if (requestCode == 1005)
		{
			for (int i = 0; i < grantResults.length; i++)
			{
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					bAllGotRight = false;
					break;
				}
			}
		}
		
		if ( !bAllGotRight )
		{
			Common.showDialogForNotiPermission(BirthdayListActivity.this);
		}

		// Whatever the user granted, the first load runs now: the import prompt on first launch,
		// otherwise listRefresh.
		SharedPreferences readable = getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE);
		boolean bFirstLaunch = readable.getBoolean("firstlaunch", true);
		
		if (bFirstLaunch)
		{
		    notifyImportContacts();				    
		}
		else
		{
			listRefresh();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if ( adView != null )
		{
			adView.resume();
		}
		
		if ( mNavigationDrawerFragment.isDrawerOpen() )
		{
			mNavigationDrawerFragment.closeDrawer();
		}
		
		Common.isActivityRunning = true;
	}
	
	/**
	 * Turns the DDIT view of the row at scrollPosition blue, then 500 ms later clears it on the UI
	 * thread and sets scrollPosition to -1; at -1 the task does nothing.
	 */
	class RowBlinkTask implements Runnable
	{
		@Override
		public void run()
		{
			if (scrollPosition > -1)
			{
				View v = getViewByPosition(scrollPosition, birthdayListView);
				
				v.findViewById(R.id.DDIT).setBackground(new ColorDrawable(getResources().getColor(R.color.blue)));
				
				v.invalidate();
				
				// The Timer thread only waits; the view changes go back through runOnUiThread.
				Timer timer = new Timer();
				TimerTask clearHighlightTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// One run only, so the timer's thread ends here.
						timer.cancel();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								View v = getViewByPosition(scrollPosition, birthdayListView);
								
								v.findViewById(R.id.DDIT).setBackground(null);

								v.invalidate();
								
								scrollPosition = -1;
							}
						});
					}
				};
				
				timer.schedule(clearHighlightTask, 500);
			}
		}
	}
	
}
