// Stand-in for the date-range picker library's SublimeRecurrencePicker
// (com.appeaser.sublimepickerlibrary), which no registry here serves: only its RecurrenceOption enum,
// with the one value the app uses. There is no recurrence picker view.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }

    private SublimeRecurrencePicker() {
    }
}
