/*
 * Builds its whole view in code inside onCreateDialog, so the labels, pickers and scroll view are
 * new each time the dialog is created. The pickers are read only when OK is pressed, through
 * getDate, and their days are packed into a SelectedDate. The caller sets callback through
 * setCallback; while it is null, OK and Cancel simply close the dialog.
 */
package com.zalmelix.eschoolforteachers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Date-range dialog built on the picker library's types. It reads the SublimeOptions from the
 * "SUBLIME_OPTIONS" argument: two spinner DatePickers (From / To) limited to its date range and
 * preset to the dates already chosen. OK hands the range (swapped if the end is before the start)
 * to the callback; Cancel, back or a tap outside calls onCancelled.
 */
public class SublimePickerFragment extends DialogFragment {

    /**
     * Follows the picker library's listener shape, but only the dates mean anything: the hour and
     * minute are always -1, the option is DOES_NOT_REPEAT and the rule is null.
     */
    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
    }

    /**
     * Each call site checks it for null before use.
     */
    public Callback callback;
    public DatePicker dpStart;
    public DatePicker dpEnd;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or a missing "SUBLIME_OPTIONS" entry fall back to default options.
        SublimeOptions options = (getArguments() != null) ? getArguments().getParcelable("SUBLIME_OPTIONS") : null;
        if (options == null) {
            options = new SublimeOptions();
        }

        // Widget.Holo.DatePicker puts the picker in spinner mode, so two fit in one dialog
        dpStart = new DatePicker(requireContext(), null, 0, android.R.style.Widget_Holo_DatePicker);
        dpEnd = new DatePicker(requireContext(), null, 0, android.R.style.Widget_Holo_DatePicker);

        // Long.MIN_VALUE and Long.MAX_VALUE are taken to mean an open end, so that bound is left
        // unset on both pickers.
        long[] range = options.getDateRange();
        for (DatePicker dp : new DatePicker[]{dpStart, dpEnd}) {
            // Hides the calendar beside the spinners so each picker stays compact.
            dp.setCalendarViewShown(false);
            if (range[0] != Long.MIN_VALUE) {
                dp.setMinDate(range[0]);
            }
            if (range[1] != Long.MAX_VALUE) {
                dp.setMaxDate(range[1]);
            }
        }

        SelectedDate selected = options.getDateParams();
        // With no preset dates, both pickers keep their default of today.
        if (selected != null) {
            setDate(dpStart, selected.getStartDate());
            setDate(dpEnd, selected.getEndDate());
        }

        LinearLayout llContents = new LinearLayout(requireContext());
        llContents.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: a density of 2.0 gives 32 px, and there is no bottom padding because
        // the buttons follow.
        int iPadding = (int) (16 * getResources().getDisplayMetrics().density);
        llContents.setPadding(iPadding, iPadding, iPadding, 0);
        TextView tvStart = new TextView(requireContext());
        tvStart.setText("From");
        llContents.addView(tvStart);
        llContents.addView(dpStart);
        TextView tvEnd = new TextView(requireContext());
        tvEnd.setText("To");
        llContents.addView(tvEnd);
        llContents.addView(dpEnd);
        // A single date: the end picker is not shown and the end equals the start
        if (!options.canPickDateRange()) {
            tvStart.setVisibility(View.GONE);
            tvEnd.setVisibility(View.GONE);
            dpEnd.setVisibility(View.GONE);
        }

        ScrollView svContents = new ScrollView(requireContext());
        svContents.addView(llContents);

        // options is reassigned above, so it cannot be captured by the anonymous listener; the
        // flag is copied into a final local.
        final boolean bRange = options.canPickDateRange();
        return new AlertDialog.Builder(requireContext(), getTheme())
                .setView(svContents)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar start = getDate(dpStart);
                        // For a single date the end is read again from dpStart, a separate
                        // Calendar holding the same day.
                        Calendar end = bRange ? getDate(dpEnd) : getDate(dpStart);
                        // If From is day 20 and To is day 5 of the same month, the two swap, so
                        // the callback gets day 5 to day 20.
                        if (end.before(start)) {
                            Calendar swap = start;
                            start = end;
                            end = swap;
                        }
                        if (callback != null) {
                            callback.onDateTimeRecurrenceSet(new SelectedDate(start, end), -1, -1, SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button only dismisses the dialog and does not reach onCancel,
                        // so it reports onCancelled here itself.
                        if (callback != null) {
                            callback.onCancelled();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Back and taps outside come through here, so every way out without OK reports onCancelled
        // once.
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancelled();
        }
    }

    private static void setDate(DatePicker dp, Calendar calendar) {
        // Calendar and DatePicker both count months from 0, so the month passes straight through.
        dp.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar getDate(DatePicker dp) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeros the time fields, so the Calendar holds midnight of the chosen day and
        // before() compares days alone.
        calendar.clear();
        calendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
        return calendar;
    }
}
