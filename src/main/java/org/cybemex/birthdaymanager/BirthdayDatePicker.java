/*
 * Custom date dialog built from three NumberPickers for year, month and day, with confirm, cancel
 * and a speech button. The constructor runs setup, which inflates the layout, sets picker ranges
 * and initial values, and wires the buttons. Callers must set a date listener before confirm is
 * pressed and a voice callback before the speech button is used. Months are 1-based in the pickers
 * and in setDate, but 0-based when reported.
 */
package org.cybemex.birthdaymanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import java.util.Locale;

public class BirthdayDatePicker extends AlertDialog {
  public Context context;
  public DatePickerDialog.OnDateSetListener dateListener;
  public NumberPicker yearPicker;
  public NumberPicker monthPicker;
  public NumberPicker dayPicker;
  public EditBirthdayActivity.VoiceSpeechCallback voiceSpeechCallback;

  public BirthdayDatePicker(Context context, int year, int month, int day) {
    super(context);
    this.context = context;
    setup(year, month, day);
  }

  public void setDate(int year, int month, int day) {
    yearPicker.setValue(year);
    monthPicker.setValue(month);
    dayPicker.setValue(day);
  }

  public void setDateListener(DatePickerDialog.OnDateSetListener listener) {
    this.dateListener = listener;
  }

  public void setVoiceSpeechCallback(EditBirthdayActivity.VoiceSpeechCallback voiceSpeechCallback) {
    this.voiceSpeechCallback = voiceSpeechCallback;
  }

  public void setup(int year, int month, int day) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View layout = inflater.inflate(R.layout.birthday_date_picker, null);

    Button btnSpeech = (Button) layout.findViewById(R.id.btnSpeech);
    Button btnConfirm = (Button) layout.findViewById(R.id.btnConfirm);
    Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);

    yearPicker = (NumberPicker) layout.findViewById(R.id.picker_year);
    monthPicker = (NumberPicker) layout.findViewById(R.id.picker_month);
    dayPicker = (NumberPicker) layout.findViewById(R.id.picker_day);

    // The year runs from 1930 to 2050 and the day from 1 to 31, whatever month is selected.
    yearPicker.setMinValue(1930);
    yearPicker.setMaxValue(2050);
    yearPicker.setValue(year);

    monthPicker.setMinValue(1);
    monthPicker.setMaxValue(12);
    monthPicker.setValue(month);

    dayPicker.setMinValue(1);
    dayPicker.setMaxValue(31);
    dayPicker.setValue(day);

    String language = Locale.getDefault().getLanguage();
    // The speech button stays visible only when the default locale's language is "ko".
    if (!language.equals("ko")) {
      btnSpeech.setVisibility(View.GONE);
    }

    btnSpeech.setOnClickListener(v -> {
      voiceSpeechCallback.onVoiceSpeechStarted();
    });

    btnConfirm.setOnClickListener(v -> {
      // The listener receives a 0-based month, as Calendar expects, and a null DatePicker: picker
      // month 3 (March) is reported as 2.
      dateListener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
      // Closes with cancel rather than dismiss, so any OnCancelListener also fires after a
      // confirmed date.
      cancel();
    });

    btnCancel.setOnClickListener(v -> cancel());

    setView(layout);
  }
}
