/*
 * Static helpers for the birthday app. fetchBirthdays reads rows from the DBProvider_Bir content
 * provider into BirthdayItem lists, filters them by a display preference and sorts them by D-day.
 * getDday and getNextBir find the next occurrence of a solar or lunar birthday, converting lunar
 * dates through LunarSolarConverter, and getBirthCount counts the years. getContacts imports
 * birthday events from device contacts into the provider on a background thread. The other methods
 * handle UI and platform chores such as progress and permission dialogs, vibration, ads and
 * intents. The date math pins times of day to 12:12:12, so millisecond gaps divide into whole
 * days.
 */
package org.cybemex.birthdaymanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.StringTokenizer;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;

import unnamed.UpdateSuccessListener;

public class Common {

    /**
     * Process-wide public flag kept on the class; no method in this class reads or writes it.
     */
    public static boolean isActivityRunning = false;

    public static void checkUpdate(Activity activity) {
        // The update-info request is asynchronous, so this returns at once; only a successful
        // result reaches UpdateSuccessListener, and no failure listener is attached.
        AppUpdateManagerFactory.create(activity).getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(activity));
    }

    public static int convertDipsToPixels (Context context, int dips) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values half up, e.g. 10 dips at density
        // 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28 px.
        return (int)(dips * density + 0.5f);
    }

    /**
     * The pref_key_item_display preference picks the rows. Null or any unknown value loads all
     * rows. "Display2" loads solar rows stored for the current month plus lunar rows whose next
     * solar date falls in this month. "Display3" loads favourites. Each row becomes a BirthdayItem
     * whose D-day comes from getDday. An exception stops reading, and the rows gathered so far are
     * still sorted and returned.
     */
    @SuppressLint("Range")
    public static ArrayList<BirthdayItem> fetchBirthdays(Context context, int mode) {

        ArrayList<BirthdayItem> list = new ArrayList<>();

        // This is the same preferences file that showDialogForNotiPermission reads.
        SharedPreferences pref = context.getSharedPreferences("org.cybemex.birthdaymanager_preferences", Activity.MODE_PRIVATE);
        String display = pref.getString("pref_key_item_display", null);

        // One "now" timestamp is taken once and shared by every item built in this call.
        long timeInMillis = Calendar.getInstance().getTimeInMillis();

        Cursor cursor = null;

        try {
            if(display == null) {

                // The projection is null, so columns are read by position and the constructor
                // arguments depend on the provider's column order: index 3 goes to getDday as the
                // birth date and index 7 as the lunar flag.
                cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, null, null, null);

                // The count check comes first because the do-while body runs before moveToNext is
                // tested, so an empty cursor must never enter it.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        long birTimeInMillis = cursor.getLong(3);
                        int lunar = cursor.getInt(7);

                        // Column 10 is never read; null is passed in its place.
                        list.add(new BirthdayItem(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2),
                                timeInMillis, birTimeInMillis,
                                cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), (int) getDday(birTimeInMillis, lunar, false), lunar, cursor.getString(8),
                                cursor.getInt(9), null, cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getLong(15), cursor.getLong(16), cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)
                        ));
                    } while (cursor.moveToNext());
                }
            } else {
                if(display.equals("Display2")) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, so adding 1 matches the stored month column,
                    // which getContacts writes as 1 to 12.
                    int month = cal.get(Calendar.MONTH)+1;
                    // maxday is the length of the current month (e.g. 30 in a 30-day month) and
                    // serves as the D-day cutoff below.
                    int maxday = cal.getActualMaximum(Calendar.DATE);
                    // The preference key is used exactly as spelled; it must match the key the
                    // settings screen writes.
                    boolean pref_displayelapse = pref.getBoolean("pref_key_displayelaspse", false);

                    // Only solar rows can be matched by their stored month, because a solar
                    // birthday keeps the same month every year.
                    cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "month=? and lunar=0", new String[]{ Integer.toString(month) }, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            long birTimeInMillis = cursor.getLong(3);
                            int lunar = cursor.getInt(7);
                            int dday = (int)getDday(birTimeInMillis, lunar, false);
                            // With the elapsed option off, a row is kept only when its next
                            // birthday is fewer than maxday days away. In a 30-day month, a
                            // birthday on day 30 seen on day 1 has dday 29 and is kept. A birthday
                            // already past this month has its next occurrence about a year ahead
                            // and is dropped.
                            if(pref_displayelapse || dday < maxday) {
                                list.add(new BirthdayItem(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2),
                                        timeInMillis, birTimeInMillis,
                                        cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), dday, lunar, cursor.getString(8),
                                        cursor.getInt(9), null, cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getLong(15), cursor.getLong(16), cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)
                                ));
                            }
                        } while (cursor.moveToNext());
                    }

                    // The first cursor must be closed here because the variable is reassigned
                    // next; the finally block only closes whatever cursor is held last.
                    if(cursor != null) {
                        cursor.close(); cursor = null;
                    }

                    // The solar date of a lunar birthday moves from year to year, so its stored
                    // month cannot be filtered in SQL; every lunar row is fetched and tested by
                    // its converted date.
                    cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "lunar=1", null, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            long birTimeInMillis = cursor.getLong(3);
                            int lunar = cursor.getInt(7);
                            // Column 6 is converted to the solar time of the next occurrence,
                            // while the D-day still comes from column 3, as in the other branches.
                            long nextBirTimeInMillis = getNextBir(cursor.getLong(6), lunar, false);
                            int dday = (int)getDday(birTimeInMillis, lunar, false);

                            Calendar nextBirTime = Calendar.getInstance();
                            nextBirTime.setTimeInMillis(nextBirTimeInMillis);
                            int nextBirTimeMonth = nextBirTime.get(Calendar.MONTH)+1;

                            if(nextBirTimeMonth == month) {
                                // A lunar row for this month is kept when elapsed rows are shown,
                                // when its next solar date lies in the current calendar year, or
                                // when it is fewer than maxday days away.
                                if (pref_displayelapse || nextBirTime.get(Calendar.YEAR) == cal.get(Calendar.YEAR) || dday < maxday) {
                                    list.add(new BirthdayItem(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2),
                                            timeInMillis, birTimeInMillis,
                                            cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), dday, lunar, cursor.getString(8),
                                            cursor.getInt(9), null, cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getLong(15), cursor.getLong(16), cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)
                                    ));
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } else if(display.equals("Display3")) {
                    // Only rows whose favorite column equals 1 are loaded.
                    cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "favorite=?", new String[]{ "1" }, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            long birTimeInMillis = cursor.getLong(3);
                            int lunar = cursor.getInt(7);

                            list.add(new BirthdayItem(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2),
                                    timeInMillis, birTimeInMillis,
                                    cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), (int) getDday(birTimeInMillis, lunar, false), lunar, cursor.getString(8),
                                    cursor.getInt(9), null, cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getLong(15), cursor.getLong(16), cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)
                            ));
                        } while (cursor.moveToNext());
                    }
                } else {
                    // Any display value other than Display2 or Display3 loads every row, just like
                    // a missing preference.
                    cursor = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, null, null, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            long birTimeInMillis = cursor.getLong(3);
                            int lunar = cursor.getInt(7);

                            list.add(new BirthdayItem(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2),
                                    timeInMillis, birTimeInMillis,
                                    cursor.getInt(4), cursor.getInt(5), cursor.getLong(6), (int) getDday(birTimeInMillis, lunar, false), lunar, cursor.getString(8),
                                    cursor.getInt(9), null, cursor.getInt(11), cursor.getInt(12), cursor.getInt(13), cursor.getInt(14), cursor.getLong(15), cursor.getLong(16), cursor.getLong(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)
                            ));
                        } while (cursor.moveToNext());
                    }
                }
            }

        }catch (Exception e) {
            // log has an empty body, so the message is discarded and the method goes on to return
            // the partial list.
            log(e.getMessage());
        } finally {
            if(cursor != null) { cursor.close(); cursor = null; }
        }

        // Every display mode ends with the same ordering, given by BirthdayItem.DdayComparator.
        Collections.sort(list, BirthdayItem.DdayComparator);

        return list;
    }

    /**
     * Returns the versionName of this package from PackageManager, or the literal "UnKnown" when
     * the lookup throws NameNotFoundException.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "UnKnown";
    }

    /**
     * Builds a short label for a birthday dday days from now. Values 1 and 2 get fixed strings.
     * Values 3 to 6 name the weekday, with a this-week or next-week prefix. Any other value,
     * including 0 and negatives, returns null, so callers must handle null.
     */
    public static String getBeforeString(Context context, int dday) {
        String description = null;
        Calendar birCal = Calendar.getInstance();
        Calendar todayCal = Calendar.getInstance();

        // birCal is today moved forward by dday days, so its weekday is the birthday's weekday.
        birCal.add(Calendar.DATE, dday);

        int nowweek = todayCal.get(Calendar.DAY_OF_WEEK);
        int birweek = birCal.get(Calendar.DAY_OF_WEEK);

        String weekPrefix = "";

        // A weekday number lower than today's means the date wrapped past Saturday. For example,
        // Friday (6) plus 3 days is Monday (2); 6 > 2, so the label says next week. Monday (2)
        // plus 4 days is Friday (6), which stays this week.
        if(nowweek > birweek) {
            weekPrefix = context.getString(R.string.nextweek) + " ";
        } else {
            weekPrefix = context.getString(R.string.thisweek) + " ";
        }

        // Cases 3 to 5 fall through to case 6, so every D-day from 3 to 6 reaches the weekday
        // switch.
        switch (dday) {
            case 1 :
                description = context.getString(R.string.d1);
                break;
            case 2 :
                description = context.getString(R.string.d2);
                break;
            case 3 :

            case 4 :

            case 5 :

            case 6 :
                switch (birweek) {
                // Sunday is always labelled this week, without weekPrefix.
                case Calendar.SUNDAY :
                    description = context.getString(R.string.thisweek) +  " " + context.getString(R.string.cal_sun2);
                    break;
                case Calendar.MONDAY :
                    description = weekPrefix + context.getString(R.string.cal_mon2);
                    break;
                case Calendar.TUESDAY :
                    description = weekPrefix + context.getString(R.string.cal_tue2);
                    break;
                case Calendar.WEDNESDAY :
                    description = weekPrefix + context.getString(R.string.cal_wed2);
                    break;
                case Calendar.THURSDAY :
                    description = weekPrefix + context.getString(R.string.cal_thu2);
                    break;
                case Calendar.FRIDAY :
                    description = weekPrefix + context.getString(R.string.cal_fri2);
                    break;
                case Calendar.SATURDAY :
                    description = weekPrefix + context.getString(R.string.cal_sat2);
                    break;
                }
                break;
        }

        return description;
    }

    /* 올해 생일이 몇돌인지~*/
    public static int getBirthCount(long birthdate, int lunar, boolean isnoti, long thisDay) {

        // Returns the count of the next birthday to celebrate as of thisDay. Born in year Y and
        // now in year Y+24, it gives 24 before the birthday and 25 once it has passed. isnoti adds
        // one more in both cases. The day decides, not the hour, because times are pinned to
        // 12:12:12.
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(thisDay);
        // Pinning both sides to the same clock time means the comparison at the end depends only
        // on the calendar day.
        cal2.set(Calendar.HOUR_OF_DAY, 12);
        cal2.set(Calendar.MINUTE, 12);
        cal2.set(Calendar.SECOND, 12);
        cal2.set(Calendar.MILLISECOND, 0);
        long thisDayCheck = cal2.getTimeInMillis();

        boolean nextyear = false;

        Calendar birthdatecal = Calendar.getInstance();
        birthdatecal.setTimeInMillis(birthdate);
        int birthyear = birthdatecal.get(Calendar.YEAR);
        // The birth date is moved into thisDay's year. birthyear keeps the real year for the age
        // arithmetic below.
        birthdatecal.set(Calendar.YEAR, cal2.get(Calendar.YEAR));

        LunarSolarConverter check = null;

        // For a lunar birthday, the lunar month and day in this year are converted to a solar
        // date, with checkYunYear supplying that year's leap-month information.
        if(lunar == 1) {
            check = new LunarSolarConverter();
            check.countToDateForSolar(check.countLunarDay(birthdatecal.get(Calendar.YEAR),
                    birthdatecal.get(Calendar.MONTH) + 1,
                    birthdatecal.get(Calendar.DAY_OF_MONTH), check.checkYunYear(birthdatecal.get(Calendar.YEAR))));

            // The converted solar date can spill into the next solar year, for example a late
            // lunar twelfth month. In that case the conversion from the previous lunar year is
            // tried, since its solar date may fall in this year.
            if(check.get(0) > birthdatecal.get(Calendar.YEAR)) {
                check = new LunarSolarConverter();
                check.countToDateForSolar(check.countLunarDay(birthdatecal.get(Calendar.YEAR)-1,
                        birthdatecal.get(Calendar.MONTH) + 1,
                        birthdatecal.get(Calendar.DAY_OF_MONTH), check.checkYunYear(birthdatecal.get(Calendar.YEAR)-1)));

                Calendar prevcal = Calendar.getInstance();
                prevcal.set(Calendar.YEAR, check.get(0));
                prevcal.set(Calendar.MONTH, check.get(1) - 1);
                prevcal.set(Calendar.DAY_OF_MONTH, check.get(2));
                prevcal.set(Calendar.HOUR_OF_DAY, 12);
                prevcal.set(Calendar.MINUTE, 12);
                prevcal.set(Calendar.SECOND, 12);
                prevcal.set(Calendar.MILLISECOND, 0);

                // If the previous lunar year's occurrence is already behind thisDay, the current
                // lunar year's conversion is used again. Otherwise that earlier occurrence is
                // still ahead, and nextyear records that it belongs to the previous lunar year.
                if (prevcal.getTimeInMillis() < thisDayCheck) {
                    check = new LunarSolarConverter();
                    check.countToDateForSolar(check.countLunarDay(birthdatecal.get(Calendar.YEAR),
                            birthdatecal.get(Calendar.MONTH) + 1,
                            birthdatecal.get(Calendar.DAY_OF_MONTH), check.checkYunYear(birthdatecal.get(Calendar.YEAR))));
                } else {
                    nextyear = true;
                }
            }

            birthdatecal.set(Calendar.YEAR, check.get(0));
            birthdatecal.set(Calendar.MONTH, check.get(1)-1);
            birthdatecal.set(Calendar.DAY_OF_MONTH, check.get(2));
            birthdatecal.set(Calendar.HOUR_OF_DAY, 12);
            birthdate = birthdatecal.getTimeInMillis();
        }

        // nextyear adds one to the birth year, which lowers bircount by one. Example: born 2000
        // and now 2024 gives 24, or 23 with nextyear set.
        birthdatecal.set(Calendar.YEAR, birthyear + (nextyear ? 1 : 0));
        int bircount = cal2.get(Calendar.YEAR) - birthdatecal.get(Calendar.YEAR);

        Calendar birthdateThis = Calendar.getInstance();
        birthdateThis.setTimeInMillis(birthdate);
        // The birthday is placed in thisDay's year for the before-or-after test. The test is
        // strict, so on the birthday itself the birthday counts as not yet passed.
        birthdateThis.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
        long birthdateThisCheck = birthdateThis.getTimeInMillis();

        int result = 0;
        if(thisDayCheck > birthdateThisCheck) {
            //생일이 지남
            result = (isnoti ? 2 : 1);
        } else {
            //안지남
            result = (isnoti ? 1 : 0);
        }

        return bircount + result;
    }

    /**
     * The method is static synchronized, so concurrent callers are serialised on the Common class
     * lock. It reads the DATA15 blob of the contact's photo subdirectory and returns null when
     * there is no cursor or no row.
     */
    public synchronized static byte[] getContactPhoto(Context context, long id) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getApplicationContext().getContentResolver().query(photoUri,
                new String[] {ContactsContract.Contacts.Photo.DATA15}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getBlob(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * When activity is non-null, the progress dialog is shown at once on the calling thread, so
     * that call must come from the UI thread. The import runs on a new thread. For each named
     * contact with no provider row of the same name, it reads the first event row of the contact's
     * first raw contact. If that row is a birthday with a parseable date that is not after today,
     * a new row is inserted.
     */
    public static void getContacts(Context context, Activity activity, ProgressDialog progressDialog, int task) {
        if(activity != null) {
            makeProgressDialog(activity, task, progressDialog);
        }

        Thread thread = new Thread() {

            @SuppressLint({ "InlinedApi", "NewApi" })
            @Override
            public final void run() {

                Cursor cursor = null;

                try {
                    // Any exception from the query is swallowed and leaves cursor null, which
                    // sends control to the error path below.
                    cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                } catch (Exception e) {
                }

                // Even on failure, the dialog is dismissed and the listupdate broadcast is still
                // sent, so the list screen refreshes. The early return skips
                // UpdateWorker.startWorker.
                if(cursor == null) {
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Intent intent = new Intent();
                                intent.setAction("org.cybemex.birthdaymanager.listupdate");
                                intent.setPackage("org.cybemex.birthdaymanager");
                                activity.sendBroadcast(intent);

                                Toast.makeText(activity, R.string.contactserror, Toast.LENGTH_SHORT).show();

                            }
                        });
                    }

                    return;
                }

                if(cursor.getCount() == 0) {
                    // The empty-cursor path also returns before UpdateWorker.startWorker; only a
                    // full pass reaches it.
                    cursor.close(); cursor = null;

                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Intent intent = new Intent();
                                intent.setAction("org.cybemex.birthdaymanager.listupdate");
                                intent.setPackage("org.cybemex.birthdaymanager");
                                activity.sendBroadcast(intent);

                                Toast.makeText(activity, "2131558597: contacts db", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }

                    return;
                }

                int addCount = 0;

                // A fresh cursor sits before its first row, so calling moveToNext first still
                // visits every row, the first one included.
                while (cursor.moveToNext()) {

                    long id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if(name == null)  continue;

                    // Duplicates are detected by display name alone. A name already stored skips
                    // the contact, so running the import again adds nothing for names already
                    // present, and two contacts with the same name import only once.
                    Cursor cursor2 = context.getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "name=?", new String[]{ name }, null);
                    if(cursor2 == null) continue;
                    if(cursor2.getCount() > 0) {
                        cursor2.close(); cursor2 = null;
                        continue;
                    } else {
                        cursor2.close(); cursor2 = null;
                    }

                    String mimeType = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
                    // The raw contact id from getRawContactId is joined straight into the
                    // selection; only the MIME type is bound as an argument.
                    String where = ContactsContract.Data.RAW_CONTACT_ID + " = " +
                            getRawContactId(context, id) + " and "
                            + ContactsContract.Data.MIMETYPE + " =? ";
                    cursor2 = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where,
                            new String[]{mimeType}, null);
                    if(cursor2 == null) continue;
                    if(cursor2.getCount() > 0){

                        // Only the first event row is checked. If it is not of birthday type, a
                        // birthday stored in a later event row is not imported.
                        cursor2.moveToFirst();

                        int colNum = cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA1);
                        int dataType = cursor2.getInt(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        if (dataType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                            String sStartDate = cursor2.getString(colNum);

                            // The date is split on hyphens. "1985-03-14" gives 1985, 3 and 14.
                            // StringTokenizer skips empty tokens, so "--03-14" gives yyyy=3, MM=14
                            // and dd=0, and the row is dropped by the zero check below.
                            StringTokenizer st = new StringTokenizer(sStartDate, "-");

                            int yyyy = 0;
                            int MM = 0;
                            int dd = 0;

                            // A token that does not parse throws, which leaves that field and any
                            // later fields at 0, and the zero check then drops the row.
                            try {
                                if (st.hasMoreTokens()) {
                                    yyyy = Integer.valueOf(st.nextToken());
                                }
                                if (st.hasMoreTokens()) {
                                    MM = Integer.valueOf(st.nextToken());
                                }
                                if (st.hasMoreTokens()) {
                                    dd = Integer.valueOf(st.nextToken());
                                }
                            } catch (Exception e) {

                            }

                            if (yyyy == 0 || MM == 0 || dd == 0) {
                                cursor2.close(); cursor2 = null;
                                continue;
                            }

                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, yyyy);
                            cal.set(Calendar.MONTH, MM - 1);
                            cal.set(Calendar.DATE, dd);
                            cal.set(Calendar.HOUR_OF_DAY, 12);
                            cal.set(Calendar.MINUTE, 12);
                            cal.set(Calendar.SECOND, 12);
                            cal.set(Calendar.MILLISECOND, 0);

                            // The time of day is pinned to 12:12:12, the same as in the day
                            // arithmetic in getDday and getNextBir.
                            long date = cal.getTimeInMillis();

                            ContentValues values = new ContentValues();

                            Bitmap defaultImg = null;
                            byte[] defaultImg_b = null;

                            Calendar today = Calendar.getInstance();
                            Calendar fixdate = Calendar.getInstance();

                            Calendar todaycheck = Calendar.getInstance();
                            todaycheck.set(Calendar.HOUR_OF_DAY, 12);
                            todaycheck.set(Calendar.MINUTE, 12);
                            todaycheck.set(Calendar.SECOND, 12);
                            todaycheck.set(Calendar.MILLISECOND, 0);

                            if(date == -1) {
                                date = today.getTimeInMillis();
                            } else if(date > todaycheck.getTimeInMillis()) {
                                //오늘 보다 나중이면 다음부터 등록
                                cursor2.close(); cursor2 = null;
                                continue;
                            }

                            // A photo that fails to decode falls back to picture 1. With no photo,
                            // Math.random() * 3 + 1 lies in [1, 4) and truncates to 1, 2 or 3,
                            // which picks one of the three default pictures.
                            byte pic[] = getContactPhoto(context, id);
                            if (pic != null) {
                                defaultImg = BitmapFactory.decodeByteArray(pic, 0, pic.length);
                                if(defaultImg == null) {
                                    defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture1);
                                }
                            } else {
                                int ran = (int) (Math.random() * 3 + 1);
                                if (ran == 1) {
                                    defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture1);
                                } else if (ran == 2) {
                                    defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture2);
                                } else {
                                    defaultImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture3);
                                }
                            }

                            fixdate.setTimeInMillis(date);
                            // fixdate keeps the month and day in the fixed year 1900. Calendar is
                            // lenient by default and 1900 is not a leap year, so 29 February
                            // becomes 1 March and the row stores month 3, day 1.
                            fixdate.set(Calendar.YEAR, 1900);

                            values.put("name", name);
                            // Every row inserted here gets src 10, and its srcid holds the
                            // contact's _ID.
                            values.put("src", 10);
                            values.put("srcid", id);
                            values.put("date", date);
                            values.put("month", fixdate.get(Calendar.MONTH)+1);
                            values.put("day", fixdate.get(Calendar.DAY_OF_MONTH));
                            values.put("fixdate", fixdate.getTimeInMillis());
                            values.put("lunar", 0);
                            values.put("favorite", 0);
                            values.put("noti", 0);
                            values.put("noti1", 0);
                            values.put("noti3", 0);
                            values.put("noti7", 0);
                            values.put("rev1", 1);
                            values.put("rev2", 1);
                            values.put("rev3", 1);
                            values.put("rev4", "1");
                            values.put("rev5", "1");
                            values.put("rev6", "1");

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // The chosen bitmap is encoded as PNG (the quality argument does not
                            // matter for PNG) and stored in the pic column as a blob.
                            defaultImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                            defaultImg_b = out.toByteArray();
                            values.put("pic", defaultImg_b);

                            context.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, values);

                            addCount++;
                        }
                    }
                    cursor2.close(); cursor2 = null;
                }

                cursor.close();
                cursor = null;

                if(activity != null) {
                    // The Runnable can only capture an effectively final local, so the counter is
                    // copied here.
                    final int addCount2 = addCount;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Intent intent = new Intent();
                            intent.setAction("org.cybemex.birthdaymanager.listupdate");
                            intent.setPackage("org.cybemex.birthdaymanager");
                            activity.sendBroadcast(intent);

                            if (addCount2 > 0) {
                                Toast.makeText(activity, activity.getString(R.string.addTocontacts, addCount2), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.nocontacts2, addCount2), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                // This runs on the worker thread straight after the UI runnable is posted, so it
                // can start before the dialog has been dismissed.
                UpdateWorker.startWorker(context);

            }
        };

        thread.start();
    }

    /**
     * Returns the whole days from today at 12:12:12 to the next occurrence given by getNextBir,
     * truncated by integer division. A birthday exactly five days ahead gives 432,000,000 /
     * 86,400,000 = 5, and a birthday today gives 0.
     */
    public static long getDday(long birthdate, int lunar, boolean isnoti) {
        Calendar todaycal = Calendar.getInstance();
        todaycal.set(Calendar.HOUR_OF_DAY, 12);
        todaycal.set(Calendar.MINUTE, 12);
        todaycal.set(Calendar.SECOND, 12);
        todaycal.set(Calendar.MILLISECOND, 0);
        long todaylong = todaycal.getTimeInMillis();

        //타겟이 오늘보다 이전이면 알림 대상이 아님

        if(isnoti && birthdate < todaylong) return -1;
        // 1000*60*60*24 is 86,400,000, which fits in an int and is widened to long for the
        // division.
        return (getNextBir(birthdate, lunar, isnoti) - todaylong)/(1000*60*60*24);
    }


    /**
     * Returns the solar time of the next birthday in milliseconds. With isnoti true, the stored
     * year is kept and, for a lunar date, only the conversion is done, with no rollover. Otherwise
     * the date is moved to this year, or the next one when it has already passed. Example: a solar
     * birthday on March 10, seen on June 1, gives March 10 of next year. A birthday today, at
     * 12:12:12, is not earlier than today, so today is returned.
     */
    public static long getNextBir(long birthdate, int lunar, boolean isnoti) {

        Calendar todaycal = Calendar.getInstance();
        todaycal.set(Calendar.HOUR_OF_DAY, 12);
        todaycal.set(Calendar.MINUTE, 12);
        todaycal.set(Calendar.SECOND, 12);
        todaycal.set(Calendar.MILLISECOND, 0);

        Calendar targetcal = Calendar.getInstance();
        targetcal.setTimeInMillis(birthdate);

        // Skipping this step under isnoti keeps the birthdate's own year, so the conversion below
        // uses the year the caller passed in.
        if(!isnoti) targetcal.set(Calendar.YEAR, todaycal.get(Calendar.YEAR));

        LunarSolarConverter check = null;

        if(lunar == 1) {
            check = new LunarSolarConverter();
            check.countToDateForSolar(check.countLunarDay(targetcal.get(Calendar.YEAR),
                    targetcal.get(Calendar.MONTH) + 1,
                    targetcal.get(Calendar.DAY_OF_MONTH), check.checkYunYear(targetcal.get(Calendar.YEAR))));

            // The rule matches getBirthCount. When this year's lunar conversion spills into the
            // next solar year, the previous lunar year's occurrence is used while it is still
            // today or later; otherwise the method falls back to this year's conversion.
            if(!isnoti && check.get(0) > targetcal.get(Calendar.YEAR)) {
                check = new LunarSolarConverter();
                check.countToDateForSolar(check.countLunarDay(targetcal.get(Calendar.YEAR)-1,
                        targetcal.get(Calendar.MONTH) + 1,
                        targetcal.get(Calendar.DAY_OF_MONTH), check.checkYunYear(targetcal.get(Calendar.YEAR)-1)));

                Calendar cal2 = Calendar.getInstance();
                cal2.set(Calendar.YEAR, check.get(0));
                cal2.set(Calendar.MONTH, check.get(1) - 1);
                cal2.set(Calendar.DAY_OF_MONTH, check.get(2));
                cal2.set(Calendar.HOUR_OF_DAY, 12);
                cal2.set(Calendar.MINUTE, 12);
                cal2.set(Calendar.SECOND, 12);
                cal2.set(Calendar.MILLISECOND, 0);

                if (cal2.getTimeInMillis() < todaycal.getTimeInMillis()) {
                    check = new LunarSolarConverter();
                    check.countToDateForSolar(check.countLunarDay(targetcal.get(Calendar.YEAR),
                            targetcal.get(Calendar.MONTH) + 1,
                            targetcal.get(Calendar.DAY_OF_MONTH), check.checkYunYear(targetcal.get(Calendar.YEAR))));

                }
            }

            targetcal.set(Calendar.YEAR, check.get(0));
            targetcal.set(Calendar.MONTH, check.get(1)-1);
            targetcal.set(Calendar.DAY_OF_MONTH, check.get(2));
            targetcal.set(Calendar.HOUR_OF_DAY, 12);
        }

        long targetlong = targetcal.getTimeInMillis();
        long todaylong = todaycal.getTimeInMillis();


        if(isnoti) {
            return targetlong;

        } else {

            // When the converted date is already past, the stored month and day are placed in the
            // current year and tested again before the method steps to the next year.
            if(todaylong > targetlong) {
                targetcal.setTimeInMillis(birthdate);
                targetcal.set(Calendar.YEAR, todaycal.get(Calendar.YEAR));
                targetcal.set(Calendar.HOUR_OF_DAY, 12);
                if(todaylong > targetcal.getTimeInMillis()) {

                    // A solar birthday simply moves to next year. A lunar one is converted again
                    // from the next lunar year, because its solar month and day change.
                    if(lunar != 1) {
                        targetcal.set(Calendar.YEAR, todaycal.get(Calendar.YEAR) + 1);
                    } else {
                        check = new LunarSolarConverter();
                        check.countToDateForSolar(check.countLunarDay(targetcal.get(Calendar.YEAR) + 1,
                                targetcal.get(Calendar.MONTH) + 1,
                                targetcal.get(Calendar.DAY_OF_MONTH), check.checkYunYear(targetcal.get(Calendar.YEAR) + 1)));

                        targetcal.set(Calendar.YEAR, check.get(0));
                        targetcal.set(Calendar.MONTH, check.get(1) - 1);
                        targetcal.set(Calendar.DAY_OF_MONTH, check.get(2));
                    }
                }

                targetlong = targetcal.getTimeInMillis();
            }

        }

        return targetlong;
    }


    /**
     * Returns the _ID of the first raw contact linked to contactId, read as an int. It returns -1
     * when the cursor is null or empty.
     */
    @SuppressLint("Range")
    public static int getRawContactId(Context context, long contactId) {
        String[] projection = new String[] { ContactsContract.RawContacts._ID };
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(contactId) };
        int rawContactId = -1;

        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                projection, selection, selectionArgs, null);
        if(c != null && c.getCount() > 0) {
            c.moveToFirst();
            rawContactId = c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID));
        }
        if(c != null) {
            c.close(); c = null;
        }

        return rawContactId;
    }

    /**
     * Recycles the input bitmap, so callers must not draw it afterwards. The rounded shape is
     * drawn first, and SRC_IN then keeps source pixels only where that shape is opaque. dips is
     * in dp. The output is ARGB_4444, which lowers colour depth.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int dips) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = convertDipsToPixels(context, dips);

        paint.setAntiAlias(true);
        // Clearing the canvas to fully transparent means every pixel outside the rounded shape
        // stays transparent after the SRC_IN pass.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // roundPx comes from convertDipsToPixels, e.g. 8 dips at density 2.0 gives a 16 px corner
        // radius.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        bitmap.recycle();
        return output;
    }

    public static void loadAds(Activity activity, AdView adView) {
        // Builds a default AdRequest and starts loading it into the given AdView.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns the first column of the first row and closes the cursor in every non-null case, an
     * empty one included, so the caller must not use the cursor afterwards. A null or empty cursor
     * returns null.
     */
    @SuppressLint("Range")
    public static byte[] loadBlob(Cursor cursor) {
        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getBlob(0);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * The body is empty, so every call to log discards its message.
     */
    public static void log(String msg) {
    }

    /**
     * Task codes 109 to 119 set the message, some set horizontal style, and all make the dialog
     * non-cancelable; any other code shows the dialog without changing its settings. The style is
     * set before show, which ProgressDialog needs for it to take effect.
     */
    public static void makeProgressDialog(Activity activity, int task, ProgressDialog progressDialog) {

        switch (task) {
            case 109:
                //페북 친구 가져오기
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.fetchfacekbookfriends));
                progressDialog.setCancelable(false);
                break;
            case 110:
                //페북 pic 다운로드
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.fetchfacekbookprofilepictures));
                progressDialog.setCancelable(false);
                break;
            case 111:
                //로딩
                progressDialog.setMessage(activity.getString(R.string.nowloading));
                progressDialog.setCancelable(false);
                break;
            case 112:
                //삭제
                progressDialog.setMessage(activity.getString(R.string.nowdeleting));
                progressDialog.setCancelable(false);
                break;
            case 113:
                //백업
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.nowbackup));
                progressDialog.setCancelable(false);
                break;
            case 114:
                //복구
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.nowrestore));
                progressDialog.setCancelable(false);
                break;
            case 115:
                //서버 접근
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(activity.getString(R.string.connecting));
                progressDialog.setCancelable(false);
                break;
            case 116:
                progressDialog.setMessage(activity.getString(R.string.waitconnecting));
                progressDialog.setCancelable(false);
                break;
            case 117:
                //로딩중
                progressDialog.setMessage(activity.getString(R.string.nowloading));
                progressDialog.setCancelable(false);
                break;
            case 118:
                //전화번호부 가져오기
                progressDialog.setMessage(activity.getString(R.string.loadingcontacts));
                progressDialog.setCancelable(false);
                break;
            case 119:
                progressDialog.setMessage(activity.getString(R.string.nowprocessing));
                progressDialog.setCancelable(false);
                break;
        }

        // The dialog is not shown while the activity is finishing, when its window may no longer
        // accept a dialog.
        if(!activity.isFinishing()){
            progressDialog.show();
        }

    }


    public static void playVibrator(Context context) {

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
        // A single 40 ms pulse at the default amplitude, tagged with alarm-usage audio attributes.
        vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes);
    }

    /**
     * A dialog appears only when notifications are disabled for the app and at least one of the
     * four alarm preferences is on; pref_key_alarm_0 defaults to true. The confirm button opens
     * the app's notification settings. AlertDialog.Builder needs a context that can host a window,
     * such as an Activity.
     */
    public static void showDialogForNotiPermission(Context context) {

        // 알림 권한이 없는 경우
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) {

            SharedPreferences pref = context.getSharedPreferences("org.cybemex.birthdaymanager_preferences", Activity.MODE_PRIVATE);

            boolean pref_alarm_0 = pref.getBoolean("pref_key_alarm_0", true);
            boolean pref_alarm_1 = pref.getBoolean("pref_key_alarm_1", false);
            boolean pref_alarm_3 = pref.getBoolean("pref_key_alarm_3", false);
            boolean pref_alarm_7 = pref.getBoolean("pref_key_alarm_7", false);

            if(!pref_alarm_0 && !pref_alarm_1 && !pref_alarm_3 && !pref_alarm_7) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.notiperm_error).setCancelable(false).setPositiveButton(R.string.confirm, new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //Action for "Cancel".
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static void showNotiForReceipt(Context context) {
        SharedPreferences pref = context.getSharedPreferences("BirthdayManager_READABLE", Activity.MODE_PRIVATE);
        // The counter lives in a separate preferences file from the main settings.
        int showReceiptCount = pref.getInt("ReceiptShowCnt", 0);

        // Trace: calls one to three read 0, 1 and 2 and store 3. The fourth call reads 3, shows
        // the notification once and stores 4. Later calls read 4 and do nothing, so the counter
        // stops at 4.
        if(showReceiptCount == 3) {
            UpdateWorker.showOtherAppNoti(context);
        }

        if(showReceiptCount <= 3) {
            showReceiptCount ++;
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("ReceiptShowCnt", showReceiptCount);
            // commit writes synchronously on the calling thread.
            edit.commit();
        }
    }


    public static void startFileMediaScan(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        context.sendBroadcast(intent);
    }

    public static void startPrivacyWeb(Context context) {
        Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
        privacyIntent.setData(Uri.parse("https://policy.example/birthdaymanager-privacy-policy.html"));
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application context.
        privacyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(privacyIntent);
    }

}
