/*
 * Edits one birthday record. onCreate reads the "Type", "Id", "Month" and "Day" extras, fills the
 * form from the stored row (for "Modify") or with defaults, and wires the buttons. Contact import,
 * gallery, camera, crop and speech input each start another activity. onActivityResult dispatches
 * on the request code (1009, 1001, 1002, 1003, 1007) and writes the chosen name, date or photo
 * into shared fields such as birthdayMillis and photoBitmap. saveBirthday turns those fields into
 * ContentValues for DBProvider_Bir, inserts or updates, then starts UpdateWorker and finishes with
 * result 101; deleting finishes with 102.
 */
package org.cybemex.birthdaymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;

public class EditBirthdayActivity extends Activity {
	
	/**
	 * Chosen birthday in epoch milliseconds, set at 12:12:12.000 local time wherever a date is
	 * picked or imported here; -1 means no date yet, which saveBirthday replaces with today.
	 */
	public Long birthdayMillis = -1L;
	/**
	 * Fallback month and day from the launching intent, -1 when absent; month is written straight
	 * into Calendar.MONTH, so it is zero-based.
	 */
	public int month, day;
	/**
	 * type is the "Type" extra; only "New" and "Modify" are tested, and any other non-null value
	 * is inserted as a new row on save. contactName is only a staging value for the name field.
	 */
	public String contactName, type;
	public EditText nameInput;
	/**
	 * Bitmap that saveBirthday compresses to PNG for the "pic" column; each photo source replaces
	 * it.
	 */
	public Bitmap photoBitmap;
	/**
	 * Contact id of the imported person, or -1 when the entry is not linked to a contact.
	 */
	public long srcId;
	/**
	 * Stored in the "src" column; new entries and contact imports both set 10.
	 */
	public int src;
	/**
	 * Row _id being edited, -1 when the extra is absent.
	 */
	public int id;
	public ImageView photoView;
	/**
	 * Content URI of the file the camera writes to; it is kept between the capture call and its
	 * 1002 result so the crop step can read it.
	 */
	public Uri photoUri;
	public Button deleteButton, birthdayButton;
	public CheckBox lunarCheckBox, favoriteCheckBox;
	/**
	 * Created anew each time the date button is tapped; the speech result handler calls setDate on
	 * it.
	 */
	public BirthdayDatePicker birthdayPicker;
	
	/**
	 * Lets the date picker ask this activity to start speech input.
	 */
	public static interface VoiceSpeechCallback {
		public void onVoiceSpeechStarted();
	}
	
	/**
	 * Starts the system recognizer with a free-form model in Korean and asks for up to five
	 * candidates; the answer arrives in onActivityResult as request 1007. Any exception, such as
	 * no recognizer being installed, ends in a toast instead.
	 */
	public VoiceSpeechCallback voiceCallback = new VoiceSpeechCallback() {
		public final void onVoiceSpeechStarted() {
			//从语音识别得到日期
						try {
							
							Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		                    ///////////////////////////////////////////调用语音识别接口//////////////////////////////////////////////////////////
		                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toLanguageTag());
		                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_example));
		                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);    //至多显示5个候选结果集
		                    startActivityForResult(intent, 1007); 
		                } catch (Exception e) {
		                    Toast.makeText(getApplicationContext(), "No Speech support", Toast.LENGTH_LONG).show();
		                }
		}
	};

	/**
	 * Asks a gallery picker for an image with a square 1:1 crop of 162 by 162 px returned inline
	 * ("return-data"); the 1001 handler reads the URI if there is one and otherwise the inline
	 * "data" bitmap.
	 */
	public static Intent getPhotoPickIntent() 
	{
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 162);
		intent.putExtra("outputY", 162);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Plain camera intent; doPickPhotoFromCamera adds either the output URI or the return-data
	 * extra.
	 */
	public static Intent getPhotoTakeIntent() 
	{
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}
	
	/**
	 * Construct the save statements and save the data, return to the caller activity
	 */
	public final void saveBirthday() 
	{		
		ContentValues values = new ContentValues();
		
		Calendar calendar = Calendar.getInstance();
		
		// Today at 12:12:12.000, the same time of day given to every picked date, so a birthday of
		// today compares equal and passes while any later day fails.
		Calendar later = Calendar.getInstance();
		later.set(Calendar.HOUR_OF_DAY, 12);
        later.set(Calendar.MINUTE, 12);
        later.set(Calendar.SECOND, 12);
        later.set(Calendar.MILLISECOND, 0);
        
		// -1 means no date was chosen, so today at the same 12:12:12 is saved.
		if (birthdayMillis == -1)
		{
			birthdayMillis = later.getTimeInMillis();
		}
		else if (birthdayMillis > later.getTimeInMillis())
		{
			// A date after today, e.g. tomorrow, shows the error and leaves the screen open
			// without saving.
			Toast.makeText(getBaseContext(), R.string.birerror, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The copy is moved to year 1900 so fixdate holds only month and day within one common
		// year, letting rows sort by calendar date regardless of birth year.
		calendar.setTimeInMillis(birthdayMillis);
        calendar.set(Calendar.YEAR, 1900);
		
		values.put("name", nameInput.getText().toString());
		values.put("src", src);
		values.put("srcid", srcId);
		values.put("date", birthdayMillis);
		// Calendar months start at 0, so a March birthday gives MONTH 2 and stores 3.
		values.put("month", calendar.get(Calendar.MONTH) + 1);
		values.put("day", calendar.get(Calendar.DATE));		
			
		values.put("fixdate", calendar.getTimeInMillis());
		
		if (lunarCheckBox.isChecked())
			values.put("lunar", 1);
		else
			values.put("lunar", 0);
		
		if (favoriteCheckBox.isChecked())
			values.put("favorite", 1);
		else
			values.put("favorite", 0);
		
		// Notification flags are zeroed only for new rows; an update leaves the stored ones as
		// they are.
		if (type.equals("New"))
		{
			values.put("noti", 0);
			values.put("noti1", 0);
			values.put("noti3", 0);
			values.put("noti7", 0);
		}

		// rev1 to rev6 get 1 on every save, the last three as strings.
		values.put("rev1", 1);
		values.put("rev2", 1);
		values.put("rev3", 1);
		values.put("rev4", "1");
		values.put("rev5", "1");
		values.put("rev6", "1");
		
		// The quality argument has no effect for lossless PNG; the whole bitmap goes into "pic" as
		// bytes.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		byte[] photoData = os.toByteArray();
		
		values.put("pic", photoData);
		
		// "Modify" updates the row with this id; every other type inserts a new row.
		if (type.equals("Modify"))
			this.getContentResolver().update(DBProvider_Bir.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
		else
			this.getContentResolver().insert(DBProvider_Bir.CONTENT_URI, values);
		
		UpdateWorker.startWorker(getApplicationContext());
		
		// 101 tells the caller a save happened; delete uses 102.
		setResult(101);
		
		finish();
	}
	
	/**
	 * Points the camera at a fixed file and starts capture with the given request code; the 1002
	 * handler then sends that file to a crop step.
	 */
	public void doPickPhotoFromCamera(int requestCode) 
	{
		try 
		{
			Intent intent = getPhotoTakeIntent();
			photoUri = null;
			String imagePath = null;
			// From Android 10 (Q) the app-specific external directory is used; earlier versions
			// write to the root of shared external storage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				File dir = getExternalFilesDir(null);
				if (dir != null)
					imagePath = dir.getAbsolutePath();
			}
			else
			{
				File externalStorage = Environment.getExternalStorageDirectory();
				if (externalStorage != null)
					imagePath = externalStorage.getAbsolutePath();
			}
			// The file name is fixed, so each capture overwrites the previous one.
			File imageFile = new File(imagePath, "imageFromCamera.jpg");
			try {
				// A failed create is only logged and the flow goes on to build the URI.
				imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
			// The authority must match a FileProvider declared in the manifest, otherwise
			// getUriForFile throws.
			photoUri = FileProvider.getUriForFile(EditBirthdayActivity.this, "org.cybemex.birthdaymanager.provider", imageFile);
			
			if(photoUri!=null)
			{
				// With EXTRA_OUTPUT the camera writes the full image to the file instead of
				// returning an inline bitmap.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(intent, requestCode);
				
			}
			else
			{
				// Without a URI the camera is asked for an inline thumbnail in the "data" extra.
				intent = getPhotoTakeIntent();
				intent.putExtra("return-data", true);
				startActivityForResult(intent, requestCode);
			}
			
		} catch (ActivityNotFoundException e) 
		{
			// Only a missing camera activity is caught here.
			Toast.makeText(this, "there is no photo picker", Toast.LENGTH_LONG).show();
		}
	}
	
	public void doPickPhotoFromGallery(int requestCode) 
	{
		try 
		{			
			Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) 
		{
			Toast.makeText(this,R.string.nophotopicker,Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Maps a phone number to a contact id through PhoneLookup, whose _id column is the contact id;
	 * returns the first match, or -1 when there is none or the query throws. The long id is
	 * narrowed to int.
	 */
	public int getContactId(String phoneNumber) 
	{
		Uri phone_lookup_uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));		
		Cursor c=null;
		
		try {
			c = getContentResolver().query(phone_lookup_uri,
					new String[] { Data._ID }, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					return c.getInt(0);
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
			// Contact import (1009): the picker returns a phone data row, its number is mapped
			// back to a contact id, and that contact's name, birthday event and photo fill the
			// form.
			if (requestCode==1009 )//////////////////////////////////////////获取联系人//////////////////////
			{
			
					// Cleared before the result code is checked, so a cancelled pick leaves srcId
					// at -1.
					srcId = -1;
					if(resultCode==RESULT_OK)
					{
						if(data!=null)
						{
							Uri phoneUri = data.getData();
							Cursor cursor_phone = getContentResolver().query(phoneUri,
			                        new String[]{Phone.NUMBER},
			                        null, null, null);
							
							if(cursor_phone!=null)
							{
								try
								{
									if(cursor_phone.moveToFirst()){
										String num = cursor_phone.getString(0);
										// When two contacts share the number, whichever
										// PhoneLookup lists first is used.
										srcId = getContactId(num);
									}
								}
								finally
								{
									cursor_phone.close();
								}
							}
							
							// -1 means no number was read or no lookup matched; the form keeps its
							// current name and date.
							if (srcId==-1)
							{
								Toast.makeText(EditBirthdayActivity.this,R.string.contactimporterror,Toast.LENGTH_SHORT).show();
							}
							else
							{
								synchronized(this)
				                {
					                //从联系人获取name
					            	Uri uri_n = ContentUris.withAppendedId(Contacts.CONTENT_URI, srcId);
					            
									
					            	// Reads DISPLAY_NAME for the contact; if no row comes back,
					            	// contactName keeps its previous value, and that value is
					            	// written into the name field.
					            	Cursor cursor = getContentResolver().query(uri_n, new String[]{Contacts.DISPLAY_NAME}, null, null, null);
					            	try
					            	{
					            		if(cursor!=null)
					            		{
					            			if(cursor.moveToFirst())
					            			{
					            				contactName = cursor.getString(0);
					            				
					            			}
					            		}
					            	}
					            	finally
					            	{
					            		if(cursor!=null)
					            			cursor.close();
					            	}
									nameInput.setText(contactName);
				                }
								synchronized(this)
				                {
							           String BirthDay="";
							            
							            // Birthday events are stored per raw contact, so the
							            // contact id is first turned into a raw contact id by
							            // Common.getRawContactId and combined with the
							            // contact_event MIME type.
							            String bornWhere = "raw_contact_id" + " = " + Common.getRawContactId(getApplicationContext(), srcId) + " and " + ContactsContract.Data.MIMETYPE +   " =? ";
							            String[] bornWhereParams = new String[]{"vnd.android.cursor.item/contact_event"};
							            
										Cursor bornCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,bornWhere, bornWhereParams, null);
										if (bornCur!=null)
										if (bornCur.getCount() > 0)
										{
											// Only the first event row is read, and it is used
											// only if its data2 type is TYPE_BIRTHDAY; if an
											// anniversary comes first, a later birthday row is not
											// looked at.
											bornCur.moveToFirst();
											int columnIndex = bornCur.getColumnIndex("data1");
											if (bornCur.getInt(bornCur.getColumnIndex("data2"))==CommonDataKinds.Event.TYPE_BIRTHDAY)
											{
											
											BirthDay = bornCur.getString(columnIndex);
											// Expects "YYYY-MM-DD", e.g. "1985-03-07" gives
											// Y=1985, M=3, D=7. StringTokenizer skips empty
											// tokens, so a yearless "--03-07" gives Y=3, M=7, and
											// D stays 0.
											StringTokenizer token= new StringTokenizer(BirthDay, "-");
											int Y = 0, M = 0, D = 0;
											try
											{
												if (token.hasMoreTokens()) 
												{
													Y = Integer.parseInt(token.nextToken());    
												}
												
												if (token.hasMoreTokens()) 
												{
													M = Integer.parseInt(token.nextToken());    
												}
												
												if (token.hasMoreTokens()) 
												{
													D = Integer.parseInt(token.nextToken());    
												}
											}
											catch(Exception e)
											{}
											
											// A part left at 0, whether missing or unparseable,
											// keeps the current date unchanged.
											if (Y == 0 || M == 0 || D == 0)
											{
												
												//现在没有生日
											}
											else
											{
												// Stored at 12:12:12.000 like dates picked by hand,
												// so saveBirthday's comparison with today works the
												// same way.
												Calendar cal = Calendar.getInstance();
												cal.set(Calendar.YEAR, Y);
												cal.set(Calendar.MONTH, M - 1);
												cal.set(Calendar.DATE, D);
												cal.set(Calendar.HOUR_OF_DAY, 12);
								                cal.set(Calendar.MINUTE, 12);
								                cal.set(Calendar.SECOND, 12);
								                cal.set(Calendar.MILLISECOND, 0);
								                
								                birthdayMillis = cal.getTimeInMillis();
												
												// Zero-pads month and day so the button reads e.g.
												// "1985-03-07".
												String mstr= "";
												if (M<10)
													mstr = "0" + M;
												else
													mstr = M + "";
												String dstr= "";
												if (D<10)
													dstr = "0" + D;
												else
													dstr = D + "";
												birthdayButton.setText(Y+"-"+mstr+"-"+dstr);
												
												
											}
											}
										}
										if (bornCur!=null)
											bornCur.close();
				                }
								src = 10;
								
								// Common.getContactPhoto supplies raw photo bytes or null; bytes
								// that do not decode fall back to the first default picture.
								byte[] photoData = Common.getContactPhoto(getApplicationContext(), srcId);
								if (photoData!=null)
								{
									photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
									if (photoBitmap != null)
										photoView.setImageBitmap(photoBitmap);
									else
									{
										photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture1);
										photoView.setImageResource(R.drawable.ic_contact_picture_large);
									}
								}
								else
								{
									// Math.random()*3+1 lies in [1, 4), so the cast picks 1, 2 or
									// 3 with equal chance. The view shows the large generic
									// picture while the saved bitmap is the chosen one.
									int whichimg = (int)(Math.random() * 3 + 1);
									
				            		if (whichimg == 1)
				                		photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture1);
				            		else if (whichimg == 2)
				            			photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture2);
				            		else
				            			photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture3);
				            		photoView.setImageResource(R.drawable.ic_contact_picture_large);
								}
							}
						}
					}
				
			}
			else if (requestCode == 1001)//////////////////////////////////////////从gallery获取图片//////////////////////
	        {                
	        	// Gallery (1001): unlike the other branches this one ignores resultCode and acts
	        	// only on returned data.
	        	if (data != null)
	        	{
		            Uri selectedImage = data.getData();
		            if (selectedImage != null)
		            {
			            // The MediaStore DATA column gives a file path, so the image can be
			            // decoded with sampling instead of at full size.
			            String[] filePathColumn = { MediaStore.Images.Media.DATA };
			
			            Cursor cursor = null;
			            // Any failure, including a null cursor or a missing path, is swallowed and
			            // the current photo stays.
			            try {
			                cursor = getContentResolver().query(selectedImage, 
			                                 filePathColumn, null, null, null);
			                cursor.moveToFirst();
			                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			                String picturePath = cursor.getString(columnIndex);
			                
			                Options options = new Options();
	    					// The first pass reads only the dimensions without allocating pixels.
	    					options.inJustDecodeBounds = true;
	    					BitmapFactory.decodeFile(picturePath, options);
	    					int width = options.outWidth;
	    					int height = options.outHeight;
	    					// Example: a 1000 x 800 image halves to 500 x 400 (sample 2) and then
	    					// 250 x 200 (sample 4); the next halving would give 125 < 162, so it
	    					// decodes at about 250 x 200.
	    					int sampleSize = 1;
	    					// halve the sample size while both sides stay at least 162 px
	    					while (width/2>=162 && height/2>=162)
	    					{
	    						width/=2;
	    						height/=2;
	    						sampleSize*=2;
	    					}
	    					// A fresh Options clears inJustDecodeBounds so the second pass returns
	    					// pixels.
	    					options = new Options();
	    					options.inSampleSize = sampleSize;

	    					photoBitmap = BitmapFactory.decodeFile(picturePath, options);
			                if (photoBitmap != null)
			                	photoView.setImageBitmap(photoBitmap);
			                else {
			                	photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture1);
			                	photoView.setImageResource(R.drawable.ic_contact_picture_large);
			                }
			            } catch (Exception e) {
			                
			            }
			            finally
			            {
			            	if (cursor != null)
			            		cursor.close();
			            }
		            }
		            else
		            {
		            	// With no URI, a picker that honoured "return-data" hands the cropped
		            	// bitmap back inline.
		            	photoBitmap = data.getParcelableExtra("data");
		            	if (photoBitmap != null)
		            		photoView.setImageBitmap(photoBitmap);
		            	else
		            	{
		            		photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture1);
		            		photoView.setImageResource(R.drawable.ic_contact_picture_large);
		            	}
		            }
	        	}
	        }
			else if(requestCode == 1003)//////////////////////////////////////////调用crop支持的activity返回//////////////////////
			{
				//crop回到的intent带着图片数据
				if(data!=null && data.getParcelableExtra("data") != null)
				{
					// The crop returns the bitmap inline because "return-data" was requested.
					// Without one, as when it is cancelled, the current photo stays.
					photoBitmap = data.getParcelableExtra("data");
					photoView.setImageBitmap(photoBitmap);
				}
			}
			else if (requestCode == 1002)//////////////////////////////////////////调用相机//////////////////////
	        {
				
				// Camera (1002): when photoUri was set the full image is in that file and goes to
				// a crop activity whose 162 x 162 result comes back as 1003.
				if (resultCode == RESULT_OK)
				{
				if (photoUri != null)
				{ 
		            try
		            {
		                // If no activity handles this crop action, the exception is caught and the
		                // photo stays unchanged.
		                Intent intent = new Intent("com.android.camera.action.CROP");
		                intent.setDataAndType(photoUri, "image/*");
		                intent.putExtra("crop", "true");
		                intent.putExtra("aspectX",1);
		                intent.putExtra("aspectY",1);
		                intent.putExtra("outputX", 162);
		                intent.putExtra("outputY", 162);
		                intent.putExtra("return-data", true);
		                // Grants the crop activity read access to the FileProvider URI, which it
		                // could not open otherwise.
		                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            startActivityForResult(intent, 1003);
		        } catch (ActivityNotFoundException e)
		        {
		        }
				}
				else if (data != null && data.getParcelableExtra("data") != null)
				{
					
					Bitmap photoBmp = data.getParcelableExtra("data");
					// Inline thumbnails are scaled to the same 162 x 162 square the crop produces.
					photoBitmap = Bitmap.createScaledBitmap(photoBmp, 162, 162, true);
					photoView.setImageBitmap(photoBitmap);
				}
				}
	        }
			else if(requestCode == 1007)//////////////////////////////////////////语音显示//////////////////////////////////////////////////////////
	        {
		//从语音识别得到日期
				if (resultCode==RESULT_OK)
				{	
					  
					// Speech (1007): candidates are tried from last to first and the first that
					// parses wins, so a lower-ranked candidate beats a higher one when both parse.
					ArrayList<String> array = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					
					boolean err = true;
					
					for (int i=array.size()-1;i>=0;i--)
					{
						try
						{
							// Spaces are removed and the text is split at the year, month and day
							// markers in turn; e.g. "1985년 3월 7일" gives Y=1985, M=3, D=7. A
							// candidate missing any part throws, and the loop moves on.
							String[] split = array.get(i).replaceAll(" ", "").split("년");
							int Y = Integer.valueOf(split[0]);
							String[] split2 = split[1].split("월");
							int M = Integer.valueOf(split2[0]);
							String[] split3 = split2[1].split("일");
							int D = Integer.valueOf(split3[0]);
							
							// Month is passed 1-based, matching how the date button builds the
							// picker with month+1.
							birthdayPicker.setDate(Y, M, D);
							err = false;
							break;
						}
						catch (Exception e)
						{
							
						}
					}
					
					// Shown only when no candidate parsed.
					if (err)
					{
						Toast.makeText(EditBirthdayActivity.this, R.string.speech_error, Toast.LENGTH_SHORT).show();
					}
				}
	        }
	        
			super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.activity_editbirthday);
		
		Button addContactsButton = (Button)findViewById(R.id.btnContacts);
		addContactsButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(View v) {
				try {
					nameInput.clearFocus();
					Intent intent=new Intent(Intent.ACTION_PICK);
					// Picks from phone data rows rather than contacts, so the 1009 handler can
					// query the result URI for Phone.NUMBER.
					intent.setData(Uri.parse("content://com.android.contacts/data/phones"));					
					startActivityForResult(intent, 1009);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button save = (Button)findViewById(R.id.btnConfirm);
		save.setOnClickListener(new OnClickListener() {
			
			public final void onClick(View v) {
				// An empty name is refused; a name of only spaces passes.
				if (nameInput.getText().toString().equals(""))
				{
					Toast.makeText(getBaseContext(), R.string.entername, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// For new entries, a name already in the table asks for confirmation before a
				// second row is saved; edits save directly.
				if (type.equals("New"))
				{
					Cursor cursor = getContentResolver().query(DBProvider_Bir.CONTENT_URI, null, "name=?", 
		                      new String[]{nameInput.getText().toString()}, "fixdate ASC");
					
					if (cursor!=null)
					{
						int count = cursor.getCount();
						// Only the count is needed, so the cursor is closed at once; a null cursor
						// skips the check and saves.
						cursor.close();
						if (count>0)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(EditBirthdayActivity.this);
							builder.setMessage(R.string.duplicate_name)
									.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										
										public final void onClick(DialogInterface dialog, int id) {
											saveBirthday();
											dialog.dismiss();
										}
									}).setNegativeButton(R.string.cancel, new DismissClickListener());
							builder.create().show();
						}
						else
						{
							saveBirthday();
						}
					}
					else
					{
						saveBirthday();
					}
				}
				else
				{
					saveBirthday();
				} 
			}
		});
		
		deleteButton = (Button)findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(View v) {
				// For an edit this button deletes after confirmation; for a new entry it works as
				// Cancel and closes the screen.
				if (type.equals("Modify"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(EditBirthdayActivity.this);
					// Not cancelable, so only the two buttons close the dialog, and both also
					// close the activity.
					builder.setMessage(R.string.deletedialog)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								
								public final void onClick(DialogInterface dialog, int which) 
								{
									// Deletes by _id, then starts UpdateWorker the same way saving
									// does.
									getContentResolver().delete(DBProvider_Bir.CONTENT_URI, "_id=?", 
					                   new String[]{Integer.toString(id)});
									
									UpdateWorker.startWorker(getApplicationContext());
									
									dialog.dismiss();
									
									setResult(102);
									
									finish();
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								public final void onClick(DialogInterface dialog, int which) {
									
									dialog.dismiss();
									finish();
								}
								
							});
					builder.create().show();
				}
				else
				{
					finish();
				}
			}
		});
		
		OnDateSetListener dateListener = new OnDateSetListener() {
			
			// monthOfYear is zero-based; e.g. (1990, 0, 5) stores 1990-01-05 at 12:12:12 and shows
			// "1990-01-05".
			public final void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DATE, dayOfMonth);
				cal.set(Calendar.HOUR_OF_DAY, 12);
                cal.set(Calendar.MINUTE, 12);
                cal.set(Calendar.SECOND, 12);
                cal.set(Calendar.MILLISECOND, 0);
                
                birthdayMillis = cal.getTimeInMillis();
				
				String mstr= "";
				if (monthOfYear+1<10)
					mstr = "0" + (monthOfYear+1);
				else
					mstr = (monthOfYear+1) + "";
				String dstr= "";
				if (dayOfMonth<10)
					dstr = "0" + dayOfMonth;
				else
					dstr = dayOfMonth + "";
				birthdayButton.setText(year+"-"+mstr+"-"+dstr);
			}
		};
		
		birthdayButton = (Button)findViewById(R.id.btnBirthday);
		birthdayButton.setOnClickListener(new OnClickListener() {
			
			public final void onClick(View v) {
				nameInput.clearFocus();
				
				// Initial picker date: year 1980 with the intent's month and day if given, all
				// replaced by birthdayMillis once a date is known. E.g. no date, Month 4 and Day 9
				// give 1980-05-09, and the picker gets (1980, 5, 9).
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, 1980);				
				
				if (month!=-1)
				{
					cal.set(Calendar.MONTH, month);
				}
				if (day!=-1)
				{
					cal.set(Calendar.DATE, day);
				}
				if (birthdayMillis!=-1)
				{
					cal.setTimeInMillis(birthdayMillis);
				}
				
				// These locals shadow the month and day fields.
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DATE);
				
				// A new picker is made per tap, with the listener and voice callback installed
				// before show; birthdayPicker stays set so the 1007 result can update it.
				birthdayPicker = new BirthdayDatePicker(EditBirthdayActivity.this, year, month+1, day);
				birthdayPicker.setDateListener(dateListener);
				birthdayPicker.setVoiceSpeechCallback(voiceCallback);
				birthdayPicker.show();
			}
		});
		
		lunarCheckBox = (CheckBox)findViewById(R.id.chkChinese);
		favoriteCheckBox = (CheckBox)findViewById(R.id.chkFavorite);
	
		photoView = (ImageView)this.findViewById(R.id.imgPic);
		photoView.setOnClickListener(new OnClickListener() {
			
			public final void onClick(View v) {
				String[] item = { getApplicationContext().getString(R.string.item_camera),
	                	getApplicationContext().getString(R.string.item_gallery) };
	          
				AlertDialog.Builder builder = new AlertDialog.Builder(EditBirthdayActivity.this);
	
				builder.setSingleChoiceItems(item, -1, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) 
					{
						// Index 0 is the camera; any other choice opens the gallery.
						switch (which) 
						{
							case 0:
								doPickPhotoFromCamera(1002);
								dialog.dismiss();
								break;
							
							default:
								doPickPhotoFromGallery(1001);
								dialog.dismiss();
								break;
						}
					}
				}).setNegativeButton(getApplicationContext().getString(R.string.cancel), new NoOpClickListener());
				builder.show();
			}
		});
		
		nameInput = (EditText)this.findViewById(R.id.editName);
		
		Intent intent = this.getIntent();
		// A missing "Type", or "Modify" without "Id", ends the activity before any data is loaded.
		type = intent.getStringExtra("Type");
		id = intent.getIntExtra("Id", -1);
		month = intent.getIntExtra("Month", -1);
		day = intent.getIntExtra("Day", -1);
		
		if (type == null)
		{
			finish();
			return;
		}
		
		if (type.equals("Modify"))
		{
			if (id == -1)
			{
				finish();
				return;
			}
		}		
		
		// Edits label the button Delete; new entries label it Cancel.
		if (type.equals("Modify"))
		{
			deleteButton.setText(R.string.delete);
		}
		else
		{
			deleteButton.setText(R.string.cancel);
		}
		
		if (type.equals("Modify"))
		{
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(DBProvider_Bir.CONTENT_URI, null, "_id=?", 
	                       new String[]{Integer.toString(id)}, null);
			try
			{
				// Columns are read by position: 1 src, 2 srcid, 3 date, 7 lunar, 8 name, 9
				// favorite, so the provider's column order must stay as it is.
				if (cursor!=null && cursor.moveToFirst())
				{
					contactName = cursor.getString(8);		
		            nameInput.setText(contactName);
		                        
		            srcId = cursor.getLong(2);
		            src = cursor.getInt(1);
					
		            if (cursor.getInt(7) == 1)
		            	lunarCheckBox.setChecked(true);
		            else
		            	lunarCheckBox.setChecked(false);
		            
		            if (cursor.getInt(9) == 1)
		            	favoriteCheckBox.setChecked(true);
		            else
		            	favoriteCheckBox.setChecked(false);
		            
		            Calendar calendar = Calendar.getInstance();
		            birthdayMillis = cursor.getLong(3);
		            calendar.setTimeInMillis(birthdayMillis);
		            
		            String mstr= "";
					if (calendar.get(Calendar.MONTH)+1<10)
						mstr = "0" + (calendar.get(Calendar.MONTH)+1);
					else
						mstr = (calendar.get(Calendar.MONTH)+1) + "";
					String dstr= "";
					if (calendar.get(Calendar.DATE)<10)
						dstr = "0" + calendar.get(Calendar.DATE);
					else
						dstr = calendar.get(Calendar.DATE) + "";
					birthdayButton.setText(calendar.get(Calendar.YEAR)+"-"+mstr+"-"+dstr);
		            
					Cursor res = null;
					byte[] blob = null;
					try
					{
			            // The photo is fetched by a second query that projects only "pic" for the
			            // same _id.
			            res = resolver.query(DBProvider_Bir.CONTENT_URI, new String[] {"pic"}, "_id=?", 
			                    new String[]{Integer.toString(cursor.getInt(0))}, null);
			            
			            if (res!=null)
			            {
			            	if (cursor.getCount() > 0)
			            	{
			            		res.moveToFirst();
			                    blob = res.getBlob(0);
			            	}
			            }
					}
					finally
					{
						if (res!=null)
							res.close();
					}
		            // A row without a picture gets the first default bitmap and the generic large
		            // image.
		            if (blob!=null)
		            {
		            	photoBitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		                photoView.setImageBitmap(photoBitmap);
		            }            
		            else
		            {
		            	photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture1);
		            	photoView.setImageResource(R.drawable.ic_contact_picture_large);
		            }
		        }
				else
				{
					// When no row matches the id, the form gets the same defaults as a new entry,
					// with the unknown-contact name filled in.
					contactName = getString(R.string.unknowncontact);
					lunarCheckBox.setChecked(false);
					favoriteCheckBox.setChecked(false);
					nameInput.setText(contactName);
					
					srcId = -1;
					src = 10;
					
					birthdayMillis = -1L;
					birthdayButton.setText(R.string.inputbirthday);
					
					photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture1);
					photoView.setImageResource(R.drawable.ic_contact_picture_large);
				}
			}
			finally
			{
				if (cursor!=null)
					cursor.close();
			}
		}
		else
		{
			// New entry: the name field stays empty, so the save check asks for a name;
			// contactName only holds the unknown-contact text.
			contactName = getString(R.string.unknowncontact);
			lunarCheckBox.setChecked(false);
			favoriteCheckBox.setChecked(false);
			
			srcId = -1;
			src = 10;
			
			birthdayMillis = -1L;
			birthdayButton.setText(R.string.inputbirthday);
			
			// Same 1-to-3 pick as in contact import.
			int whichimg = (int)(Math.random() * 3 + 1);
			
    		if (whichimg == 1)
        		photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture1);
    		else if (whichimg == 2)
    			photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture2);
    		else
    			photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture3);
    		photoView.setImageResource(R.drawable.ic_contact_picture_large);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Common.isActivityRunning is true only while this screen is resumed; pause and destroy
		// both clear it.
		Common.isActivityRunning = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Common.isActivityRunning = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Common.isActivityRunning = true;
	}
}
