/*
 * Supplies the rows of a home-screen widget's list as RemoteViews. onDataSetChanged reloads items
 * for this widget's id through Common.fetchBirthdays. getViewAt then builds one widget_list_4_2
 * row per item, showing the photo from DBProvider_Bir, the stored date, a D-day countdown and an
 * age line. Both the reload and the photo lookup run on a new thread that the caller joins at
 * once, so each method finishes its work before returning.
 */
package org.cybemex.birthdaymanager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;


public class BirthdayProvider_4_2 implements RemoteViewsService.RemoteViewsFactory{

	public ArrayList<BirthdayItem> items = new ArrayList<>();
	public Context context = null;
	/**
	 * Read from the creating intent's EXTRA_APPWIDGET_ID, defaulting to INVALID_APPWIDGET_ID, and
	 * passed to Common.fetchBirthdays to select this widget's items.
	 */
	public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	
	public BirthdayProvider_4_2(Context context, Intent intent) {
		this.context = context;
		widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(context.getPackageName(), R.layout.list_loading_layout);
	}

	@Override
	public RemoteViews getViewAt(int position) {
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_4_2);

		// Positions past the end of items yield a blank row with every field hidden instead of
		// throwing.
		if ( items.size() <= position ) {
		    rv.setViewVisibility(R.id.imgPic, View.GONE);
		    rv.setViewVisibility(R.id.txtName, View.GONE);
		    rv.setViewVisibility(R.id.txtBir, View.GONE);
		    rv.setViewVisibility(R.id.txtAge, View.GONE);
		    rv.setViewVisibility(R.id.txtDday, View.GONE);
		    rv.setViewVisibility(R.id.txtBefore, View.GONE);
			return rv;
		}
		
		final BirthdayItem item = items.get(position);
		final int id = item.getId();
		final Long date = item.getDate();
	    final String name = item.getName();
		final int lunar = item.getLunar();


		// load the picture on a worker thread and wait for it
	    Thread thread = new Thread() {
			public void run() {
				byte[] pic = null;
			    
				Cursor cursor = null;
				try {
				    cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[]{"pic"}, "_id=?", new String[]{Integer.toString(id)},null);
				    if ( cursor != null && cursor.getCount() > 0) {
				    	cursor.moveToFirst();
				    	pic = cursor.getBlob(0);
				    }
				    
				    // A missing blob or undecodable bytes fall back to the default contact
				    // picture. Decoded photos get rounded corners.
				    if (pic != null) {
				    	Bitmap photoBitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length);
				    	if (photoBitmap != null) {
				    	    rv.setImageViewBitmap(R.id.imgPic, Common.getRoundedCornerBitmap(context, photoBitmap, 5) );
				    	} else {
				    		rv.setImageViewResource(R.id.imgPic, R.drawable.ic_contact_picture1);
					    }
				    } else 
						rv.setImageViewResource(R.id.imgPic, R.drawable.ic_contact_picture1);
				} catch (Exception e) {
					// Any failure in the query or decode is only logged, leaving the image as the
					// layout defines it.
					Common.log( e.getMessage() );
				} finally {
				    if ( cursor != null ) {
				    	cursor.close();
				    }
				}
			}
		};

		thread.start();
		
		try {
			thread.join();
		} catch (InterruptedException e) {

		}
		
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(date);
	    String month = "";
	    // Uses the same zero-padded format as the in-app list: month index 2 and day 5 give "03"
	    // and "05", plus a lunar marker when lunar is 1.
	    if ( (cal.get(Calendar.MONTH) + 1) < 10 ) {
	    	month = new StringBuilder("0").append(cal.get(Calendar.MONTH) + 1).toString();
	    } else {
	    	month = new StringBuilder("").append(cal.get(Calendar.MONTH) + 1).toString();
	    }
	    
	    String day = "";
	    if ( cal.get(Calendar.DAY_OF_MONTH) < 10 ) {
	    	day = new StringBuilder("0").append(cal.get(Calendar.DAY_OF_MONTH)).toString();
	    } else {
	    	day = new StringBuilder("").append(cal.get(Calendar.DAY_OF_MONTH)).toString();
	    }
	    
	    
	    rv.setTextViewText( R.id.txtBir,  
	    	new StringBuilder()
	    		.append(cal.get(Calendar.YEAR))
	    		.append("-")
	    		.append(month)
	    		.append("-")
	    		.append(day)
	    		.append((lunar == 1) ? "(" + context.getString(R.string.lunar) + ")" : "").toString()
	    );

	    
	    // Hidden unless Common.getBeforeString returns text for a non-zero countdown.
	    rv.setViewVisibility(R.id.txtBefore, View.GONE);
	    
		if ( item.getDday() == 0 ) {
			rv.setTextViewText(R.id.txtDday, "D-day");
			rv.setTextViewText(R.id.txtName, context.getString(R.string.notiddayalarm_title, name));
			rv.setTextViewText(R.id.txtAge, context.getString(R.string.birthday3, Common.getBirthCount(date, lunar, false, item.getTheDate()) ));
		} else {
			rv.setTextViewText(R.id.txtDday, new StringBuilder("D-").append(item.getDday()).toString());
			rv.setTextViewText(R.id.txtName, name);
		    rv.setTextViewText(R.id.txtAge, context.getString(R.string.birthday2, Common.getBirthCount(date, lunar, false, item.getTheDate()) ));
			String befDays = Common.getBeforeString(context, item.getDday() );
			if ( befDays != null ) {
				rv.setViewVisibility(R.id.txtBefore, View.VISIBLE);
				rv.setTextViewText(R.id.txtBefore, befDays);
			}
		}

	    // Carries the item's id under "list_itemid", to be merged into the list's click template
	    // when widgetlistitem is tapped.
	    Intent intent = new Intent();
	    intent.putExtra("list_itemid", id);
	    rv.setOnClickFillInIntent(R.id.widgetlistitem, intent);
		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDataSetChanged() {
		Common.log("onDataSetChanged");
	    Thread thread = new Thread() {
			public void run() {
			    ArrayList<BirthdayItem> registeredBirthdayItems = Common.fetchBirthdays(context, widgetId);
				if(registeredBirthdayItems != null) {
					// items is replaced by a shallow clone and the fetched list is cleared. A null
					// result keeps the previous items.
					items = (ArrayList<BirthdayItem>) registeredBirthdayItems.clone();
				    registeredBirthdayItems.clear();
				}
			}
		};

		thread.start();
		
		try {
			// Waiting keeps onDataSetChanged from returning before items is replaced.
			thread.join();
		} catch (InterruptedException e) {

		}
	}

	@Override
	public void onDestroy() {
		if ( items != null ) {
			items.clear();
		}
	}
}
