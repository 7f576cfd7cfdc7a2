// Stands in for com.borax12.materialdaterangepicker's DatePickerDialog (not served by any
// registry): only what ChartActivity calls, written from its calls.
package com.borax12.materialdaterangepicker.date;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A dialog on which a start and an end date are picked, no later than the max date. Two headers
 * show both dates; the one tapped is the one the picker below edits. OK calls the listener once
 * with both dates (months 0-based); Cancel calls nothing.
 */
public class DatePickerDialog extends DialogFragment {
    private static final String DATES = "dates";
    private static final String MAX_DATE = "maxDate";
    private static final String ACCENT = "accent";
    private static final String EDITING_END = "editingEnd";

    /**
     * Called once when the dialog is confirmed.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    // Not kept over a recreation; the activity is asked then, when it is a listener.
    private OnDateSetListener callBack;
    // Start year, month, day, then end year, month, day.
    private int[] dates;
    private boolean editingEnd;
    private TextView startView;
    private TextView endView;
    private DatePicker picker;

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth,
                                               int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callBack = callBack;
        Bundle args = new Bundle();
        args.putIntArray(DATES, new int[]{year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd, dayOfMonthEnd});
        dialog.setArguments(args);
        return dialog;
    }

    /** No day after this one can be picked, for either date. */
    public void setMaxDate(Calendar maxDate) {
        getArguments().putLong(MAX_DATE, maxDate.getTimeInMillis());
    }

    /** The colour (not a resource id) of the selected header and the buttons. */
    public void setAccentColor(int color) {
        getArguments().putInt(ACCENT, color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        dates = state.getIntArray(DATES).clone();
        editingEnd = state.getBoolean(EDITING_END);
        Activity activity = getActivity();
        if (callBack == null && activity instanceof OnDateSetListener)
            callBack = (OnDateSetListener) activity;

        startView = header(activity, false);
        endView = header(activity, true);
        LinearLayout headers = new LinearLayout(activity);
        headers.addView(startView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        headers.addView(endView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        picker = new DatePicker(activity);
        if (getArguments().containsKey(MAX_DATE))
            picker.setMaxDate(getArguments().getLong(MAX_DATE));
        showEditedDate();

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(headers);
        content.addView(picker);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (callBack != null)
                            callBack.onDateSet(DatePickerDialog.this, dates[0], dates[1], dates[2], dates[3], dates[4], dates[5]);
                    }
                })
                .create();
        if (getArguments().containsKey(ACCENT)) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    int accent = getArguments().getInt(ACCENT);
                    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                        Button button = dialog.getButton(which);
                        if (button != null)
                            button.setTextColor(accent);
                    }
                }
            });
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(DATES, dates);
        outState.putBoolean(EDITING_END, editingEnd);
    }

    private TextView header(Activity activity, final boolean end) {
        TextView view = new TextView(activity);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingEnd = end;
                showEditedDate();
            }
        });
        return view;
    }

    /** Puts the date being edited into the picker, clamped to the max date, and redraws both headers. */
    private void showEditedDate() {
        int at = editingEnd ? 3 : 0;
        Calendar date = Calendar.getInstance();
        date.set(dates[at], dates[at + 1], dates[at + 2]);
        if (date.getTimeInMillis() > picker.getMaxDate()) {
            date.setTimeInMillis(picker.getMaxDate());
            store(at, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        picker.init(dates[at], dates[at + 1], dates[at + 2], new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                store(editingEnd ? 3 : 0, year, monthOfYear, dayOfMonth);
            }
        });
        showHeaders();
    }

    private void store(int at, int year, int month, int day) {
        dates[at] = year;
        dates[at + 1] = month;
        dates[at + 2] = day;
        showHeaders();
    }

    private void showHeaders() {
        int accent = getArguments().getInt(ACCENT, 0xFF009688);
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Calendar c = Calendar.getInstance();
        c.set(dates[0], dates[1], dates[2]);
        startView.setText("FROM\n" + format.format(c.getTime()));
        c.set(dates[3], dates[4], dates[5]);
        endView.setText("TO\n" + format.format(c.getTime()));
        startView.setTextColor(editingEnd ? 0xFF757575 : accent);
        endView.setTextColor(editingEnd ? accent : 0xFF757575);
    }
}
