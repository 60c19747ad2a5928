/*
 * Package-private list of distinct long timestamps, paired with an interval that defaults to
 * QUARTER_HOUR; add_datetimestamp ignores a value already present.
 */
package com.beltelin.weatherstation.sync;

import com.beltelin.weatherstation.data.Entry_Interval;

class specialUpdateEntryList {
    Entry_Interval interval = Entry_Interval.QUARTER_HOUR;
    long[] datetimestamp = new long[0];

    public void add_datetimestamp(long new_entry) {
        for (int i = 0; i < datetimestamp.length; i++) {
            if (datetimestamp[i] == new_entry) {
                return;
            }
        }
        // A new value is appended by copying into an array one longer, so insertion order is kept
        // and each add costs a full scan plus a copy.
        datetimestamp = java.util.Arrays.copyOf(datetimestamp, datetimestamp.length + 1);
        datetimestamp[datetimestamp.length - 1] = new_entry;
    }
}
