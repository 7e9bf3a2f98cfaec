/*
 * Background job that WorkManager runs about once an hour to post birthday reminders, possibly
 * re-import contacts, and send the allwidgetupdate broadcast. startWorker replaces any tagged
 * schedule with a new periodic request. Each run enters doWork, which reads the reminder
 * preferences and calls notifyBirthdays once for each enabled offset (same day, or 1, 3 or 7 days
 * ahead). notifyBirthdays scans DBProvider_Bir rows, posts each due reminder through
 * showNotificationBirthday and records the current year on the row. updateContacts then runs
 * Common.getContacts when the chosen interval has elapsed.
 */
package org.cybemex.birthdaymanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;

public class UpdateWorker extends Worker 
{
	/**
	 * Shared by cancelAllWorkByTag and addTag, so calling startWorker again replaces the earlier
	 * schedule instead of adding a second one.
	 */
	public static String TAG = "UpdateWorker";

	/**
	 * Posts a notification that opens a Play Store listing page; nothing in this class calls it.
	 * The fixed id 9999 means a second post replaces the first instead of stacking.
	 */
	public static void showOtherAppNoti(Context context)
	{
		String title=context.getString(R.string.receipt_app_name);
		String msg = context.getString(R.string.receipt_app_summary);
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.cybemex.receiptmanager"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		Notification n;

		NotificationManager mNMcompat = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        {
            // Runs on every post; Android keeps the importance, light and vibration settings of a
            // channel that already exists, so changing them here does not alter an installed
            // channel.
            NotificationChannel channel = new NotificationChannel("CH_OTHERRAPP", "BIRTHDAY_CHANNEL",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.app_name));

            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mNMcompat.createNotificationChannel(channel);
        }
		{
            n = new Notification.Builder(context, "CH_OTHERRAPP")
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.receipt_icon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build();
        }
		mNM.notify(9999, n);
	}
	/**
	 * Cancels all work tagged TAG, then enqueues a fresh one-hour periodic request, so each call
	 * restarts the schedule from now.
	 */
	public static void startWorker(Context context)
	{
		WorkManager wm = WorkManager.getInstance(context);
		wm.cancelAllWorkByTag(TAG);



		// Built but not applied; the request below runs without constraints.
		new Constraints.Builder()
				.setRequiresBatteryNotLow(true)
				.build();

		// One hour is above WorkManager's 15-minute minimum period; the system may still delay
		// runs, so reminders are not tied to an exact clock time.
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UpdateWorker.class, 1, TimeUnit.HOURS)
				.addTag(TAG)
				.setConstraints(Constraints.NONE)
				.build();

		wm.enqueue(request);

	}

	/**
	 * WorkManager creates workers through this two-argument constructor, so its signature must
	 * stay as is.
	 */
	public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	
	/**
	 * Called by WorkManager on a background thread. Reminder checks run before the contacts import
	 * and the broadcast, and the run reports success however many reminders were posted.
	 */
	@Override
	@NonNull
	public Result doWork() 
	{

		Common.log("doWork");
		SharedPreferences settings = getApplicationContext().getSharedPreferences("org.cybemex.birthdaymanager_preferences", Context.MODE_PRIVATE);

		Common.log("update notification!!");
		// Only the same-day reminder defaults to on; the 1, 3 and 7-day ones stay off until
		// enabled in preferences.
		boolean isNotificationDday = settings.getBoolean("pref_key_alarm_0",true);
		boolean isNotification1Days = settings.getBoolean("pref_key_alarm_1", false);
		boolean isNotification3Days = settings.getBoolean("pref_key_alarm_3", false);
		boolean isNotification7Days = settings.getBoolean("pref_key_alarm_7", false);
		if(isNotificationDday)
			notifyBirthdays(70);
		if(isNotification1Days)
			notifyBirthdays(71);
		if(isNotification3Days)
			notifyBirthdays(72);
		if(isNotification7Days)
			notifyBirthdays(73);
		// Import is skipped while Common.isActivityRunning is true and is tried again on a later
		// run.
		if(!Common.isActivityRunning)
			updateContacts();
			
		// setPackage limits delivery to this app; Android 8 and later deliver a custom broadcast
		// to manifest-declared receivers only when it names a package or component.
		Intent intent = new Intent("org.cybemex.birthdaymanager.allwidgetupdate");
		intent.setPackage("org.cybemex.birthdaymanager");
		getApplicationContext().sendBroadcast(intent);
		return Result.success();
	}
	

  /**
   * id serves as both the PendingIntent request code and the notification id, so each reminder
   * keeps its own tap action, and posting the same id again replaces the earlier one.
   */
  public void showNotificationBirthday(int id, String title, String msg, Intent intent)
  {

    Context mContext = getApplicationContext();
    NotificationManager mNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    // FLAG_UPDATE_CURRENT swaps in the new intent's extras, such as a different list_itemid, when
    // a PendingIntent with this request code already exists.
    PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);

    Notification n;

    NotificationManager mNMcompat = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    {
      NotificationChannel channel = new NotificationChannel("CH_BIRTHDAY", "BIRTHDAY_CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);
      String description = getApplicationContext().getString(R.string.app_name);
      channel.setDescription(description);

      channel.enableLights(true);
      channel.setLightColor(Color.GREEN);
      channel.enableVibration(true);
      channel.setVibrationPattern(new long[]{100, 200, 100, 200});
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

      mNMcompat.createNotificationChannel(channel);
    }
    {
      n = new Notification.Builder(mContext, "CH_BIRTHDAY")
          .setContentTitle(title)
          .setContentText(msg)
          .setSmallIcon(R.drawable.birthdayicon)
          .setWhen(System.currentTimeMillis())
          .setAutoCancel(true)
          .setContentIntent(contentIntent)
          .build();
    }
    mNM.notify(id, n);

  }

  /**
   * Auto-import is off when the preference is unset or "Period1". "Period2" waits 7 days and
   * "Period3" waits 30. Any other value leaves the period at 0, so nDiff >= 0 is met whenever
   * previousdate falls in this year.
   */
  public void updateContacts()
  {
    Context context = getApplicationContext();
    SharedPreferences settings = getApplicationContext().getSharedPreferences("BirthdayManager_READABLE", Context.MODE_PRIVATE);
    SharedPreferences settingsauto = getApplicationContext().getSharedPreferences("org.cybemex.birthdaymanager_preferences", Context.MODE_PRIVATE);
    String mAutoimportString = settingsauto.getString("pref_key_auto_import_contacts", null);
    if(mAutoimportString != null && !mAutoimportString.equals("Period1"))
    {
      long previousdate = settings.getLong("previousdate", 0);
      int nPeriod = 0;
      if(mAutoimportString.equals("Period2"))
      {
        nPeriod = 7;
      }
      else if(mAutoimportString.equals("Period3"))
      {
        nPeriod = 30;
      }

      boolean bAutoImport = false;
      Calendar sDateWeek = Calendar.getInstance();
      Calendar sToday = Calendar.getInstance();
      // With no stored previousdate nothing is imported here, because the flag is set only inside
      // this block.
      if(previousdate != 0)
      {
        sDateWeek.setTimeInMillis(previousdate);
        // A date from an earlier year always triggers an import, since DAY_OF_YEAR differences are
        // compared only within one year.
        if(sDateWeek.get(Calendar.YEAR) < sToday.get(Calendar.YEAR))
        {
          bAutoImport = true;
        }
        else
        {
          // Example: previous day 100 and today 107 under Period2 give nDiff 7, which meets
          // nPeriod 7 and imports.
          int nDiff = sToday.get(Calendar.DAY_OF_YEAR) - sDateWeek.get(Calendar.DAY_OF_YEAR);
          if(nDiff >= nPeriod)
          {
            bAutoImport = true;
          }
        }

      }
      if(bAutoImport)
      {
        Common.getContacts(context, null, null, 118);
        SharedPreferences.Editor editor = settings.edit();
        // Storing today's time restarts the interval from this import; commit writes synchronously
        // before the worker continues.
        editor.putLong("previousdate", sToday.getTimeInMillis());
        editor.commit();
      }
    }
  }

	// nType: 70 = on the day, 71 = one day before, 72 = three days before, 73 = seven days before
	public final synchronized void notifyBirthdays(int nType)
	{
		// synchronized serialises calls on one worker instance. For the 1, 3 and 7-day types
		// sDateNow is moved forward while nNowYear and nReadYear keep today's year. For example,
		// on Dec 30 with type 73 the solar query targets month 1, day 6, but years are still
		// compared against the current year.
		Calendar sDateNow = Calendar.getInstance();
		int nNowYear = sDateNow.get(Calendar.YEAR);
		int nNowMonth = sDateNow.get(Calendar.MONTH)+1;
		int nNowDay = sDateNow.get(Calendar.DAY_OF_MONTH);
		int nReadYear = sDateNow.get(Calendar.YEAR);
		long nTimeNow = Calendar.getInstance().getTimeInMillis();

		// Base notification id for each type (200, 400, 600 or 800), incremented per row; it stays
		// -1 only for an unknown nType, which then posts nothing.
		int iBid = -1;
		// Cursor column index read as the year compared against nNowYear: 11 for the same day, and
		// 12, 13 and 14 for 1, 3 and 7 days ahead.
		int iBirthyearindex = 11;
		if(nType == 70)
		{
			iBid = 200;
			iBirthyearindex = 11;
		}
		else if(nType == 71)
		{
			iBid = 400;
			sDateNow.add(Calendar.DAY_OF_MONTH, 1);
			nNowMonth = sDateNow.get(Calendar.MONTH)+1;
			nNowDay = sDateNow.get(Calendar.DAY_OF_MONTH);
			iBirthyearindex = 12;
		}
		else if(nType == 72)
		{
			iBid = 600;
			sDateNow.add(Calendar.DAY_OF_MONTH, 3);
			nNowMonth = sDateNow.get(Calendar.MONTH)+1;
			nNowDay = sDateNow.get(Calendar.DAY_OF_MONTH);
			iBirthyearindex = 13;
		}
		else if(nType == 73)
		{
			iBid = 800;
			sDateNow.add(Calendar.DAY_OF_MONTH, 7);
			nNowMonth = sDateNow.get(Calendar.MONTH)+1;
			nNowDay = sDateNow.get(Calendar.DAY_OF_MONTH);
			iBirthyearindex = 14;
		}

		// Solar entries are matched in SQL by target month and day; lunar entries are fetched
		// separately below.
		String where_solar = "month=? and day=? and lunar=0";
		String[] args_solar = {Long.toString(nNowMonth), Long.toString(nNowDay)};
		Cursor birthsSolar = getApplicationContext().getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, where_solar, args_solar, "date ASC");
		// A null or empty cursor skips the loop; the close after it handles any non-null cursor.
		if(birthsSolar == null || birthsSolar.getCount() == 0)
		{
		}
		else
		{
			birthsSolar.moveToFirst();
			do
			{
				// Positional indices follow the provider's column order because the projection is
				// null: 0 is the id, 2 the contact id, 3 the birthday value, 7 the lunar flag and
				// 8 the name.
				int nId = birthsSolar.getInt(0);
				int nBirthRead = nReadYear;
				if(nType == 70)
				{
					// A null or non-numeric stored year makes parseInt throw, which ends the run
					// with an exception.
					nBirthRead = Integer.parseInt(birthsSolar.getString(iBirthyearindex));
				}
				else if(nType == 71)
				{
					nBirthRead = Integer.parseInt(birthsSolar.getString(iBirthyearindex));
				}
				else if(nType == 72)
				{
					nBirthRead = Integer.parseInt(birthsSolar.getString(iBirthyearindex));
				}
				else if(nType == 73)
				{
					nBirthRead = Integer.parseInt(birthsSolar.getString(iBirthyearindex));
				}

				Long nBirthday = birthsSolar.getLong(3);
				int nLunar = birthsSolar.getInt(7);
				int nBirthCount = 0;
				String sName = birthsSolar.getString(8);						

				// Only rows whose stored year is earlier than the current year are notified.
				if(nNowYear > nBirthRead )
				{
					String title = "";
					String msg = "";						

					// Passes false as the third argument; the lunar loop passes true on KR devices
					// instead.
					nBirthCount = Common.getBirthCount(nBirthday, nLunar, false, nTimeNow);
					String column = null;

					if(nType == 70)
					{
						title = getApplicationContext().getString(R.string.notiddayalarm_title, sName);
						msg = getApplicationContext().getString(R.string.notiddayalarm_summary, sName, nBirthCount);
						column = "noti";
					}
					else if(nType == 71)
					{
						title = getApplicationContext().getString(R.string.noti1dayalarm_title, sName);
						msg = getApplicationContext().getString(R.string.noti1dayalarm_summary, sName);
						column = "noti1";
					}
					else if(nType == 72)
					{
						title = getApplicationContext().getString(R.string.noti3dayalarm_title, sName);
						msg = getApplicationContext().getString(R.string.noti3dayalarm_summary, sName);
						column = "noti3";
					}
					else if(nType == 73)
					{
						title = getApplicationContext().getString(R.string.noti7dayalarm_title, sName);
						msg = getApplicationContext().getString(R.string.noti7dayalarm_summary, sName);
						column = "noti7";
					}
					if(column != null)
					{
						ContentValues cv = new ContentValues();
						cv.put(column, ""+nReadYear);
						// Asks the provider to store the current year in this type's noti column,
						// passing the row's _id as the selection argument.
						getApplicationContext().getContentResolver().update(DBProvider_Bir.CONTENT_URI, cv, "_id", new String[]{String.valueOf(nId)});
					}
					if(iBid != -1)
					{
						Intent intent = new Intent(getApplicationContext(), BirthdayListActivity.class);
						intent.putExtra("list_itemid", nId);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
						String phoneNumber = null; // the number of person.
						Cursor phones = null;
						try{

							// Looks up the first phone number of the linked contact; any exception
							// is swallowed and phoneNumber stays null.
							phones = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ? ", new String[]{Long.toString(birthsSolar.getLong(2))}, null);
							if(phones != null && phones.moveToFirst())
								phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						}catch (Exception e) {
						}finally{
							if(phones != null)
								phones.close();
						}
						// On the day itself, a known number turns the tap action into an SMS draft
						// with a greeting. Without a number, the tap opens the list and the
						// summary2 text is used.
						if(nType == 70)
						{
							if(phoneNumber != null)
							{
								intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNumber));
								intent.putExtra("sms_body", getApplicationContext().getString(R.string.birthday_alarm_sms, sName, nBirthCount));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							else
							{
								title = getApplicationContext().getString(R.string.notiddayalarm_title, sName);
								msg = getApplicationContext().getString(R.string.notiddayalarm_summary2, sName, nBirthCount);
							}

						}
						showNotificationBirthday(iBid, title, msg, intent);
					}

				}
				// Increments for every solar row, notified or not, so ids within a type stay
				// distinct: two solar rows under type 71 use 400 and 401, and lunar rows continue
				// from 402.
				iBid++;

			} while (birthsSolar.moveToNext());
		}
		if(birthsSolar != null)
			birthsSolar.close();
		{
			// All lunar rows are fetched and then filtered in code by the value from
			// Common.getDday.
			String where_lunar = "lunar=1";
			String[] args_lunar = null;
			Cursor birthsLunar = getApplicationContext().getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, where_lunar, args_lunar, "date ASC");
			if(birthsLunar == null || birthsLunar.getCount() == 0)
			{  
			}
			else
			{
				birthsLunar.moveToFirst();
				do
				{
					int nId = birthsLunar.getInt(0);
					int nBirthRead = nReadYear; 
					if(nType == 70)
					{
						nBirthRead = Integer.parseInt(birthsLunar.getString(11));
					}
					else if(nType == 71)
					{
						nBirthRead = Integer.parseInt(birthsLunar.getString(12));
					}
					else if(nType == 72)
					{
						nBirthRead = Integer.parseInt(birthsLunar.getString(13));
					}
					else if(nType == 73)
					{
						nBirthRead = Integer.parseInt(birthsLunar.getString(14));
					}
					Long nBirthday = birthsLunar.getLong(3);
					int nLunar = birthsLunar.getInt(7);
					int nBirthCount = 0;
					String sName = birthsLunar.getString(8);
					int Dday = (int) Common.getDday(nBirthday, nLunar, false);
					// KR devices pass true to getBirthCount here, while the solar loop always
					// passes false.
					boolean checkSolarCalc = getApplicationContext().getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.US).contains("KR");
					nBirthCount = Common.getBirthCount(nBirthday, nLunar, checkSolarCalc, nTimeNow);
					// skip entries whose remaining days do not match this notification type
					if(nType == 70)
					{
						// In a do-while, continue jumps to moveToNext and skips the iBid++ below,
						// so only rows matching the offset take an id.
						if(Dday != 0)
							continue;
					}
					else if(nType == 71)
					{
						if(Dday != 1)
							continue;
					}
					else if(nType == 72)
					{
						if(Dday != 3)
							continue;
					}
					else if(nType == 73)
					{
						if(Dday != 7)
							continue;
					}
					// Lunar rows reaching this point already match the offset, so only the year
					// check remains.
					if(nNowYear > nBirthRead )
					{
						String title = "";
						String msg = "";						
						String column = null;

						if(nType == 70)
						{
							title = getApplicationContext().getString(R.string.notiddayalarm_title, sName);
							msg = getApplicationContext().getString(R.string.notiddayalarm_summary, sName, nBirthCount);
							column = "noti";
						}
						else if(nType == 71)
						{
							title = getApplicationContext().getString(R.string.noti1dayalarm_title, sName);
							msg = getApplicationContext().getString(R.string.noti1dayalarm_summary, sName);
							column = "noti1";
						}
						else if(nType == 72)
						{
							title = getApplicationContext().getString(R.string.noti3dayalarm_title, sName);
							msg = getApplicationContext().getString(R.string.noti3dayalarm_summary, sName);
							column = "noti3";
						}
						else if(nType == 73)
						{
							title = getApplicationContext().getString(R.string.noti7dayalarm_title, sName);
							msg = getApplicationContext().getString(R.string.noti7dayalarm_summary, sName);
							column = "noti7";
						}
						if(column != null)
						{
							ContentValues cv = new ContentValues();
							cv.put(column, ""+nReadYear);
							getApplicationContext().getContentResolver().update(DBProvider_Bir.CONTENT_URI, cv, "_id", new String[]{String.valueOf(nId)});
						}
						if(iBid != -1)
						{
							Intent intent = new Intent(getApplicationContext(), BirthdayListActivity.class);
							intent.putExtra("list_itemid", nId);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
							String phoneNumber = null; // the number of person.
							Cursor phones = null;
							try{
								phones = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ? ", new String[]{Long.toString(birthsLunar.getLong(2))}, null);
								if(phones != null && phones.moveToFirst())
									phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							}catch (Exception e) {
							}finally{
								if(phones != null)
									phones.close();
							}
							if(nType == 70)
							{
								if(phoneNumber != null)
								{
									intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNumber));
									intent.putExtra("sms_body", getApplicationContext().getString(R.string.birthday_alarm_sms, sName, nBirthCount));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								else
								{
									title = getApplicationContext().getString(R.string.notiddayalarm_title, sName);
									msg = getApplicationContext().getString(R.string.notiddayalarm_summary2, sName, nBirthCount);
								}

							}
							showNotificationBirthday(iBid, title, msg, intent);
						}

					}
					iBid++;

				} while (birthsLunar.moveToNext());
			}
			// Closes only when the query returned a cursor.
			if(birthsLunar != null)
				birthsLunar.close();
		}
	}
}
