/*
 * Groups public, mutable chart settings: the selected rainmeter, entry type and interval, a
 * reference time, how many entries to show, a value range and two behaviour flags.
 */
package com.beltelin.weatherstation.charts;

import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;

/**
 * data manager Configuration
 */
public class ChartDataManagerConfiguration {

    private final int DEFAULT_DISPLAY_ENTRIES = 10;
    public boolean updateFirstLineOnly = false;
    public boolean runOnlyWithinDataBounds = false;
    /**
     * Two-element range that defaults to 0 through 10.
     */
    public int[] rangeLimits = new int[]{0,10};
    public int displayEntriesCount = DEFAULT_DISPLAY_ENTRIES;
    public String selectedRainmeter = "APP_";
    public Entry_Interval selectedEntryInterval = Entry_Interval.DAY;
    public Entry_Type selectedEntryType = Entry_Type.RAIN;
    public long selectedDateTime = 0;

}
