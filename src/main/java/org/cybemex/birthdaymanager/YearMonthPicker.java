/*
 * A dialog fragment that lets the user pick a month and a year. It inflates a layout with two
 * NumberPickers and custom confirm and cancel buttons, and starts the pickers at the values given
 * to the constructor. Confirm passes the chosen year and month to the listener set through
 * setListener, then closes the dialog; cancel only closes it. setListener must be called before
 * the user can press confirm, because the confirm handler calls the listener directly.
 */
package org.cybemex.birthdaymanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

public class YearMonthPicker extends DialogFragment {
    public int year, month;
    public DatePickerDialog.OnDateSetListener listener;

    public Button confirmButton, cancelButton;

    public YearMonthPicker(int year, int month) {
        super();

        this.year = year;
        this.month = month;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.yearmonth_picker, null);

        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        final NumberPicker monthPicker = (NumberPicker) view.findViewById(R.id.picker_month);
        final NumberPicker yearPicker = (NumberPicker) view.findViewById(R.id.picker_year);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives a null view, a month from 1 to 12 and a day of 0, so
                // receivers should use only the year and month arguments.
                listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
                getDialog().cancel();
            }
        });

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // month is expected on the same 1-to-12 scale as the picker's range.
        monthPicker.setValue(month);

        // The year range is fixed at 1999 to 2099, so the starting year should fall inside it.
        yearPicker.setMinValue(1999);
        yearPicker.setMaxValue(2099);
        yearPicker.setValue(year);

        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }
}
