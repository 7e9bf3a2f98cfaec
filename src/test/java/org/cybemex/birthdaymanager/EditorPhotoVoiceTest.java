/*
 * Exercises EditBirthdayActivity's photo and spoken-date paths by answering, in the test, the
 * screens the editor launches. A provider registered under the "media" authority answers the
 * gallery Uri with a file path. The camera picture is written through the FileProvider Uri the
 * editor passed. The crop returns a "data" bitmap, and the recognizer replies with an
 * EXTRA_RESULTS list. Each test builds an editor with the extras the list would send, starts a
 * flow with a click, takes the started intent from the shadow and feeds back a result. Saves are
 * checked through result code 101 and the photo read back from the birthday provider. Native
 * graphics mode makes decoding and pixel reads real, so sizes and colours can be asserted.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.cybemex.birthdaymanager.db.DBProvider_Bir;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor's photo (gallery; camera then crop) and Korean voice date, with the host apps answering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPhotoVoiceTest {
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The media store as the gallery's Uri reaches it: the _data column names the picture file. */
    public static class MediaProvider extends TestSupport.QueryOnlyProvider {
        /**
         * Static, so the test can set it before Robolectric creates the provider, and query reads
         * it on each call.
         */
        static String path;
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(Uri uri) { return "image/png"; }
    }

    @Test
    public void galleryPhotoIsShownAndSaved() throws Exception {
        // A stored "Mina" makes the second save below hit the duplicate-name prompt.
        save(editor("New", -1), "Mina");
        File png = new File(app.getCacheDir(), "gallery.png");
        try (OutputStream out = new FileOutputStream(png)) {
            square(400, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaProvider.path = png.getAbsolutePath();
        // Registered under authority "media", which is the authority of the Uri returned as the
        // gallery's pick.
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        EditBirthdayActivity editor = editor("New", -1);
        Intent pick = choosePhoto(editor, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Bitmap shown = ((BitmapDrawable) editor.photoView.getDrawable()).getBitmap();
        // Worked numbers: 400 halved once is 200, and halving again gives 100, which is below 162,
        // so sampling stops at 200.
        assertEquals(200, shown.getWidth()); // sampled down while both sides stay >= 162
        assertEquals(Color.RED, shown.getPixel(100, 100));

        // empty name refused; a name already stored asks first
        clickSave(editor);
        assertEquals(app.getString(R.string.entername), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        editor.nameInput.setText("Mina");
        clickSave(editor);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.duplicate_name), shadowOf(ask).getMessage().toString());
        assertFalse(editor.isFinishing());
        // Confirming the duplicate prompt goes on with the save.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleMain();
        // 101 is the result code the editor sets after a successful save.
        assertEquals(101, shadowOf(editor).getResultCode());
        assertEquals(Color.RED, TestSupport.storedPhoto("_id=?", "" + lastId()).getPixel(100, 100));
    }

    @Test
    public void cameraThenCropEndsWithThePicture() throws Exception {
        save(editor("New", -1), "Jun");
        // no date picked: today at 12:12:12, so saving it again today is no future date
        Calendar today = Calendar.getInstance();
        // The table holds only the row just saved, so the first row is Jun's.
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[]{"date"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(TestSupport.dateMillis(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE)), c.getLong(0));
        }
        // Modify with the newest _id reopens the row just saved.
        EditBirthdayActivity editor = editor("Modify", lastId());
        Intent capture = choosePhoto(editor, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri belongs to the app's FileProvider authority rather than to a plain file
        // path.
        assertEquals("org.cybemex.birthdaymanager.provider", out.getAuthority());
        // the camera writes through the FileProvider Uri
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            square(640, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // file_paths.xml maps the Uri to the file the editor made in its external files dir
        assertTrue(new File(app.getExternalFilesDir(null), "imageFromCamera.jpg").length() > 0);
        // The camera returns no intent; the editor goes on from the output file it set up itself.
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);

        // After the camera, the editor starts a crop screen on the same Uri.
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(out, crop.getData());
        Bitmap full;
        // Decoding through the crop's Uri shows that the full 640-pixel picture is what the crop
        // receives.
        try (InputStream in = app.getContentResolver().openInputStream(crop.getData())) {
            full = BitmapFactory.decodeStream(in);
        }
        assertEquals(640, full.getWidth());
        // A 162 by 162 bitmap is returned as the crop's "data" extra, and the editor must show
        // that bitmap.
        Bitmap cropped = Bitmap.createScaledBitmap(full, 162, 162, true);
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertEquals(cropped, ((BitmapDrawable) editor.photoView.getDrawable()).getBitmap());

        clickSave(editor);
        assertEquals(101, shadowOf(editor).getResultCode());
        Bitmap pic = TestSupport.storedPhoto("_id=?", "" + lastId());
        assertEquals(162, pic.getWidth());
        // JPEG compression shifts the colour slightly, so the centre pixel (81, 81 of 162) is
        // checked with a margin: blue above 240 and red below 15.
        assertTrue(Color.blue(pic.getPixel(81, 81)) > 240 && Color.red(pic.getPixel(81, 81)) < 15);
    }

    @Test
    public void cancelledCropKeepsThePhotoAndSaves() {
        EditBirthdayActivity editor = editor("New", -1);
        editor.nameInput.setText("Kai");
        // the crop screen (1003) answers cancelled, with an intent but no picture
        editor.onActivityResult(1003, Activity.RESULT_CANCELED, new Intent());
        clickSave(editor);
        // With no new photo from the crop, the save still goes through and returns 101.
        assertEquals(101, shadowOf(editor).getResultCode());
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanVoiceDateSetsThePicker() {
        EditBirthdayActivity editor = editor("New", -1);
        editor.nameInput.setText("Hana");
        // An utterance with no date in it makes the editor show speech_error.
        BirthdayDatePicker picker = speak(editor, "모르겠어요");
        assertEquals(app.getString(R.string.speech_error), ShadowToast.getTextOfLatestToast());

        // A second try on the same picker, started from its speech button.
        picker.findViewById(R.id.btnSpeech).performClick();
        hear(editor, "1985년 3월 7일");
        // The month comes out as 3 for March, so the picker holds 1-based months, unlike
        // Calendar.MONTH.
        assertEquals(Arrays.asList(1985, 3, 7), Arrays.asList(picker.yearPicker.getValue(), picker.monthPicker.getValue(), picker.dayPicker.getValue()));
        picker.findViewById(R.id.btnConfirm).performClick();
        // The button shows the chosen date as year-month-day with two-digit month and day.
        assertEquals("1985-03-07", editor.birthdayButton.getText().toString());

        // a future date is refused
        picker = speak(editor, "2049년 1월 1일");
        // The picker accepts the future date; it is refused only when saving.
        picker.findViewById(R.id.btnConfirm).performClick();
        clickSave(editor);
        assertEquals(app.getString(R.string.birerror), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    // Opens the date picker, taps its speech button and answers as the recognizer.
    private BirthdayDatePicker speak(EditBirthdayActivity editor, String heard) {
        editor.birthdayButton.performClick();
        BirthdayDatePicker picker = (BirthdayDatePicker) ShadowDialog.getLatestDialog();
        View speech = picker.findViewById(R.id.btnSpeech);
        assertTrue(speech.isShown());
        speech.performClick();
        hear(editor, heard);
        return picker;
    }

    private static void hear(EditBirthdayActivity editor, String heard) {
        // The next activity started for a result must be the recognizer request made by the speech
        // button.
        Intent ask = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        // The reply carries one candidate, the heard text.
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(editor).receiveResult(ask, Activity.RESULT_OK, answer);
    }

    // The editor as the list opens it ("New", or "Modify" with the row's Id).
    private static EditBirthdayActivity editor(String type, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBirthdayActivity.class).putExtra("Type", type);
        // For "New" the Id extra is left out, so the editor gets no row to load.
        if (id != -1)
            intent.putExtra("Id", id);
        return Robolectric.buildActivity(EditBirthdayActivity.class, intent).setup().get();
    }

    private static void save(EditBirthdayActivity editor, String name) {
        editor.nameInput.setText(name);
        clickSave(editor);
        // Finishing right after the click is what shows the save was accepted.
        assertTrue(editor.isFinishing());
    }

    private static void clickSave(EditBirthdayActivity editor) {
        ((Button) editor.findViewById(R.id.btnConfirm)).performClick();
    }

    // Taps the photo and picks the dialog's item (0 camera, 1 gallery); returns the intent started.
    private static Intent choosePhoto(EditBirthdayActivity editor, int item) {
        editor.photoView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    private static Bitmap square(int size, int color) {
        // Every pixel is the one colour, so a pixel read anywhere can be checked against it.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private int lastId() {
        // Ordering by _id descending puts the newest row first.
        try (Cursor c = app.getContentResolver().query(DBProvider_Bir.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC")) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
