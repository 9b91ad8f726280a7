package com.iflytek.home.app.widget;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker opened on the arguments "year", "month" (0-based) and "day", or on today when
 * they are missing; the chosen date goes to the listener set with setOnDateSet.
 */
public class DatePickerDialog extends DialogFragment {

    private android.app.DatePickerDialog.OnDateSetListener onDateSetListener;

    public void setOnDateSet(android.app.DatePickerDialog.OnDateSetListener listener) {
        onDateSetListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        Bundle args = getArguments();
        int year = args != null ? args.getInt("year", today.get(Calendar.YEAR)) : today.get(Calendar.YEAR);
        int month = args != null ? args.getInt("month", today.get(Calendar.MONTH)) : today.get(Calendar.MONTH);
        int day = args != null ? args.getInt("day", today.get(Calendar.DAY_OF_MONTH)) : today.get(Calendar.DAY_OF_MONTH);
        return new android.app.DatePickerDialog(requireContext(), (view, y, m, d) -> {
            if (onDateSetListener != null) {
                onDateSetListener.onDateSet(view, y, m, d);
            }
        }, year, month, day);
    }
}
