// Stand-in for the date-range picker library's SublimeOptions (com.appeaser.sublimepickerlibrary),
// which no registry here serves: a Parcelable holder of the picker settings the app sets (picker to
// show, display options, whether a range may be picked, the allowed range and the dates already
// chosen), read back by SublimePickerFragment (picker and display options are only
// kept: there is just the date picker). It holds no time or recurrence settings.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;

import java.util.Calendar;

public class SublimeOptions implements Parcelable {

    public enum Picker {
        DATE_PICKER
    }

    public static final int ACTIVATE_DATE_PICKER = 0x01;

    private Picker pickerToShow = Picker.DATE_PICKER;
    private int displayOptions = ACTIVATE_DATE_PICKER;
    private boolean canPickDateRange = false;
    // Long.MIN_VALUE / Long.MAX_VALUE mean no limit
    private long minDate = Long.MIN_VALUE;
    private long maxDate = Long.MAX_VALUE;
    private Calendar startDate = null;
    private Calendar endDate = null;

    public SublimeOptions() {
    }

    private SublimeOptions(Parcel in) {
        pickerToShow = Picker.values()[in.readInt()];
        displayOptions = in.readInt();
        canPickDateRange = in.readInt() != 0;
        minDate = in.readLong();
        maxDate = in.readLong();
        startDate = (Calendar) in.readSerializable();
        endDate = (Calendar) in.readSerializable();
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        pickerToShow = picker;
        return this;
    }

    public SublimeOptions setDisplayOptions(int options) {
        displayOptions = options;
        return this;
    }

    public SublimeOptions setCanPickDateRange(boolean canPickDateRange) {
        this.canPickDateRange = canPickDateRange;
        return this;
    }

    public boolean canPickDateRange() {
        return canPickDateRange;
    }

    public SublimeOptions setDateRange(long minDate, long maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        return this;
    }

    /** {min, max} in milliseconds; Long.MIN_VALUE / Long.MAX_VALUE where not set. */
    public long[] getDateRange() {
        return new long[]{minDate, maxDate};
    }

    public SublimeOptions setDateParams(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    /** The dates already chosen, or null if none were set. */
    public SelectedDate getDateParams() {
        if (startDate == null) {
            return null;
        }
        return new SelectedDate(startDate, (endDate != null) ? endDate : startDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pickerToShow.ordinal());
        dest.writeInt(displayOptions);
        dest.writeInt(canPickDateRange ? 1 : 0);
        dest.writeLong(minDate);
        dest.writeLong(maxDate);
        dest.writeSerializable(startDate);
        dest.writeSerializable(endDate);
    }

    public static final Parcelable.Creator<SublimeOptions> CREATOR = new Parcelable.Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
