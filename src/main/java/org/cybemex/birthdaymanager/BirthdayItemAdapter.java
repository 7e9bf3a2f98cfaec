/*
 * Renders birthday rows for a list view, reading each row's photo blob from DBProvider_Bir by the
 * item's id. Items with id -1 are separator rows. In modes 0, 2 and 3 a separator shows nothing.
 * In other modes it shows a month heading chosen from src. Regular rows show the stored date, the
 * next birthday from Common.getNextBir with its weekday, a D-day countdown and an age line from
 * Common.getBirthCount. Because rows are recycled, getView sets each view's visibility on every
 * call.
 */
package org.cybemex.birthdaymanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;


public class BirthdayItemAdapter extends ArrayAdapter<BirthdayItem> {
    public Context context; 
    public int layoutResource;
    /**
     * Modes 0, 2 and 3 collapse separators and drop excludedCount items from getCount. Any other
     * value shows month separators and counts every item.
     */
    public int mode = 0;
    public int excludedCount = 0;

    public BirthdayItemAdapter(Context context, int layoutResource, List<BirthdayItem> objects, int mode, int excludedCount) {
        super(context, layoutResource, objects);
        this.layoutResource = layoutResource;
        this.context = context;
        this.excludedCount = excludedCount;
        this.mode = mode;
    }
    
    /**
     * With 10 items and excludedCount 3 in mode 0 this returns 7, so only positions 0 to 6 are
     * requested and the last three items are never drawn. In mode 1 all 10 are counted.
     */
    @Override
    public int getCount() {
    	// modes 0, 2 and 3 do not count the excluded items
    	return (mode == 0 || mode == 2 || mode == 3) ? super.getCount() - excludedCount : super.getCount(); 
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    
    BirthdayItem item = getItem(position);
    int id = item.getId();
    Long date = item.getDate();
    String name = item.getName();
    int src = item.getSrc();
    int lunar = item.getLunar();
    byte[] pic = null;
    
    Cursor cursor = null;
    
    // The photo is queried again on every call. pic stays null when no row matches the id, and the
    // finally block closes the cursor even if reading it throws.
    try {
	    cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[]{"pic"}, "_id=?", new String[]{Integer.toString(id)},null);
	    if ( cursor != null && cursor.getCount() > 0) {
	    	cursor.moveToFirst();
	    	pic = cursor.getBlob(0);
	    }
    } finally {
    	if ( cursor != null ) {
    		cursor.close();
    	}
    }
    
    RelativeLayout row;
    // New rows wrap the inflated layout in a RelativeLayout, which is why a recycled convertView
    // can be cast back to RelativeLayout.
    if(convertView == null)
    {
    	row = new RelativeLayout(getContext());
        LayoutInflater inflater =  (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(layoutResource, row, true);
    } else {
    	row = (RelativeLayout) convertView;
    }
    
    ImageView imgPic = (ImageView)row.findViewById(R.id.imgPic);
    TextView txtName = (TextView)row.findViewById(R.id.txtName);
    TextView txtAge = (TextView)row.findViewById(R.id.txtAge);
    TextView txtBir = (TextView)row.findViewById(R.id.txtBir);
    TextView txtNextBir = (TextView)row.findViewById(R.id.txtNextBir);
    TextView txtDday = (TextView)row.findViewById(R.id.txtDday);
    TextView txtBefore = (TextView)row.findViewById(R.id.txtBefore);
    
    // A recycled row may still show an earlier item's before-text, so it is hidden first and shown
    // again only when Common.getBeforeString returns text.
    txtBefore.setVisibility(View.GONE);
    
	//구분자 생성
	if ( id == -1 ) {
		imgPic.setVisibility(View.GONE);
		txtName.setVisibility(View.GONE);
		txtAge.setVisibility(View.GONE);

		txtDday.setVisibility(View.GONE);

		if ( mode == 0 || mode == 2 || mode == 3 ) {
			txtBir.setVisibility(View.GONE);
			txtNextBir.setVisibility(View.GONE);
		} else {
			txtBir.setTextColor(getContext().getResources().getColor(R.color.appTextColor1));
			txtBir.setVisibility(View.VISIBLE);
			txtNextBir.setVisibility(View.GONE);
			
			// src 1 to 12 picks a month name. Any other value keeps the generic birthday string.
			int monStrId = R.string.birthday;
			switch ( src ) {
			case 1: monStrId = R.string.january; break;
			case 2: monStrId = R.string.february; break;
			case 3: monStrId = R.string.march; break;
			case 4: monStrId = R.string.april; break;
			case 5: monStrId = R.string.may; break;
			case 6: monStrId = R.string.june; break;
			case 7: monStrId = R.string.july; break;
			case 8: monStrId = R.string.august; break;
			case 9: monStrId = R.string.september; break;
			case 10: monStrId = R.string.october; break;
			case 11: monStrId = R.string.november; break;
			case 12: monStrId = R.string.december; break;
			}
			
			txtBir.setText(monStrId);
		}
    
		return row;
	}

	// Everything is made visible again and the date colour is reset, because a recycled row may
	// have been a separator with these views hidden.
	imgPic.setVisibility(View.VISIBLE);
	txtName.setVisibility(View.VISIBLE);
	txtAge.setVisibility(View.VISIBLE);
	txtBir.setVisibility(View.VISIBLE);
	txtBir.setTextColor(Color.parseColor("#379392"));
	txtNextBir.setVisibility(View.VISIBLE);
	txtDday.setVisibility(View.VISIBLE);
	
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(date);
	String month = "";
	// Calendar.MONTH is zero-based, hence the +1. Both parts are zero-padded, so month index 2 and
	// day 5 become "03" and "05".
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
	
	
	txtBir.setText( 
		new StringBuilder()
			.append(cal.get(Calendar.YEAR))
			.append("-")
			.append(month)
			.append("-")
			.append(day)
			.append( (lunar == 1) ? "(" + context.getString(R.string.lunar) + ")" : "" )
			.toString()
	);
	
	
	cal = Calendar.getInstance();
	// The next birthday is computed by Common.getNextBir from the stored date and lunar flag. It
	// is formatted like the stored date, followed by its weekday name.
	cal.setTimeInMillis(Common.getNextBir(date, lunar, false));

	
	month = "";
	if ( (cal.get(Calendar.MONTH) + 1) < 10 ) {
		month = new StringBuilder("0").append(cal.get(Calendar.MONTH) + 1).toString();
	} else {
		month = new StringBuilder("").append(cal.get(Calendar.MONTH) + 1).toString();
	}
	
	day = "";
	if ( cal.get(Calendar.DAY_OF_MONTH) < 10 ) {
		day = new StringBuilder("0").append(cal.get(Calendar.DAY_OF_MONTH)).toString();
	} else {
		day = new StringBuilder("").append(cal.get(Calendar.DAY_OF_MONTH)).toString();
	}
	
	StringBuilder sb = new StringBuilder();
	sb.append(context.getString(R.string.thisbir)).append(":").append(cal.get(Calendar.YEAR)).append("-").append(month).append("-").append(day);
	
	sb.append(" ");
	
	String weekday = "";
	
	switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY : weekday = context.getString(R.string.cal_sun); break;
		case Calendar.MONDAY : weekday = context.getString(R.string.cal_mon); break;
		case Calendar.TUESDAY : weekday = context.getString(R.string.cal_tue); break;
		case Calendar.WEDNESDAY : weekday = context.getString(R.string.cal_wed); break;
		case Calendar.THURSDAY : weekday = context.getString(R.string.cal_thr); break;
		case Calendar.FRIDAY : weekday = context.getString(R.string.cal_fri); break;
		case Calendar.SATURDAY : weekday = context.getString(R.string.cal_sat); break;
	}
	sb.append(weekday);
	txtNextBir.setText(sb.toString());
           
	// A countdown of 0 shows "D-day" and wraps name and age in the day-of strings. Otherwise, for
	// example, 12 shows "D-12" with the plain name and an optional before-text.
	if ( item.getDday() == 0 ) {
		txtDday.setText("D-day");
		txtName.setText(context.getString(R.string.notiddayalarm_title, name));
		txtAge.setText(context.getString(R.string.birthday3, Common.getBirthCount(date, lunar, false, item.getTheDate()) ));
	} else {
		txtDday.setText(new StringBuilder("D-").append(item.getDday()).toString());
		txtName.setText(name);
		txtAge.setText(context.getString(R.string.birthday2, Common.getBirthCount(date, lunar, false, item.getTheDate()) ));
		String befDays = Common.getBeforeString(context, item.getDday() );
		if ( befDays != null ) {
			txtBefore.setVisibility(View.VISIBLE);
			txtBefore.setText(befDays);
		}
	}
	
    // A missing or empty blob falls back to the default contact picture. So do bytes that
    // BitmapFactory cannot decode, since it returns null for them. Decoded photos get rounded
    // corners with radius argument 5.
    if (pic != null && pic.length > 0) {
    	Bitmap photoBitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length); 
    	if (photoBitmap != null) {
	    	photoBitmap = Common.getRoundedCornerBitmap(context, photoBitmap, 5);
	        imgPic.setImageBitmap(photoBitmap);
    	} else {
    		imgPic.setImageResource(R.drawable.ic_contact_picture1);
        }
    } else {
		imgPic.setImageResource(R.drawable.ic_contact_picture1); 
    }
    
    return row;
    }
}
