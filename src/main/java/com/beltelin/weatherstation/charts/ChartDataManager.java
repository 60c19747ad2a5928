/*
 * Holds the state behind a chart of one rainmeter's readings: the selected rainmeter, entry
 * interval and entry type, a selected datetime, a window of displayEntriesCount interval slots
 * ending at that datetime, and a y range that covers the loaded values. Each of three datetimes
 * (the selection, the window's high end and its low end) is kept three ways in step: separate int
 * parts, a Calendar, and a long of 14 decimal digits (year, month, day, hour, minute, seconds).
 * Setters and navigation change the selection; updateDateTime then aligns the high end to its
 * interval start, steps the low end back, and asks dataManager.select_and_fill for the entries
 * between them. With runOnlyWithinDataBounds set, updateDateTimeXLimits fetches the rainmeter's
 * first and last datetimes and clamps the selection to them, and allTheWayLeft and allTheWayRight
 * stop navigation there. EntriesAreCorrect records whether entries still match the selectors, so
 * updateAll can skip a reload.
 */
package com.beltelin.weatherstation.charts;

import android.util.Log;

import com.beltelin.weatherstation.data.DatetimeKt;
import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;

import java.util.Calendar;

/**
 * All state lives in instance fields, and each public change ends in a reload through updateAll or
 * updateDateTime, so getEntries and getRange describe the most recent selection.
 */
public class ChartDataManager {

    /* Data */
    private table_rainmeters_data_manage dataManager;
    /**
     * Result of the last dataManager.select_and_fill call; updateRange scans it for the y range.
     */
    private ChartEntry[] entries;
    /**
     * Bounds on the selectable datetime in the 14-digit form. init sets them to 1 and 10, and they
     * change only in updateDateTimeXLimits and getDefaultDateTimeRange.
     */
    private long minimumXLimit;
    private long maximumXLimit;

    /* Selectors */
    private String selectedRainmeter;
    private Entry_Interval selectedEntryInterval;
    private Entry_Type selectedEntryType;
    /**
     * Selected datetime as parts; the month is one-based (1 to 12), unlike Calendar.MONTH.
     */
    private int selYear;
    private int selMonth;
    private int selDay;
    private int selHour;
    private int selMinutes;
    /**
     * The same selection packed as year*10^10 + month*10^8 + day*10^6 + hour*10^4 + minute*100.
     */
    private long selDatetime;
    /**
     * Third copy of the selection. The initSelDateTime overloads and incSelDateTime/decSelDateTime
     * update the parts, the long and this calendar together.
     */
    private Calendar selCalendar;
    /**
     * High end of the chart window: the selection aligned down to the start of its interval by
     * updateWorkingDateTime.
     */
    private int workYear;
    private int workMonth;
    private int workDay;
    private int workHour;
    private int workMinutes;
    private long workDatetime;
    private Calendar workCalendar;
    /**
     * Low end of the window: the high end stepped back displayEntriesCount - 1 intervals by
     * updateWorkingDateTimeLow.
     */
    private int workYearLow;
    private int workMonthLow;
    private int workDayLow;
    private int workHourLow;
    private int workMinutesLow;
    private long workDatetimeLow;
    private Calendar workCalendarLow;

    /* Limiters */
    private int displayEntriesCount = 10;
    /**
     * Pair {low, high} that updateRange widens range to cover; index 0 and 1 must exist.
     */
    private int[] rangeLimits = new int[]{0, 10};
    /**
     * Current y span. It only grows in updateRange and returns to rangeLimits through resetRange.
     */
    private int[] range = new int[]{rangeLimits[0], rangeLimits[1]};

    /* Flags */
    private boolean updateFirstLineOnly = false;
    /**
     * While false, updateDateTimeXLimits returns at once and the limits keep init's 1 and 10.
     * allTheWayLeft then compares with 1, and allTheWayRight returns false.
     */
    private boolean runOnlyWithinDataBounds = false;
    /**
     * updateEntries sets it after a reload, and each selector or count change clears it. updateAll
     * reloads only while it is false.
     */
    private boolean EntriesAreCorrect = false;

    /* Settings */
    private final int DEFAULT_DISPLAY_ENTRIES = 10;

    /**
     * Uses the default rainmeter, DAY and RAIN at the current local time. init_datetime already
     * reloads through setDateTime, which sets EntriesAreCorrect, so the closing updateAll finds
     * nothing to do. runOnlyWithinDataBounds stays false, so no data bounds are fetched.
     */
    public ChartDataManager(table_rainmeters_data_manage dataManager) {
        /* Initialise Selectors */
        selectedRainmeter = "APP_";
        selectedEntryInterval = Entry_Interval.DAY;
        selectedEntryType = Entry_Type.RAIN;
        selYear = 0;
        selMonth = 0;
        selDay = 0;
        selHour = 0;
        selMinutes = 0;
        selDatetime = 0;
        selCalendar = Calendar.getInstance();
        workYear = 0;
        workMonth = 0;
        workDay = 0;
        workHour = 0;
        workMinutes = 0;
        workDatetime = 0;
        workCalendar = Calendar.getInstance();

        workYearLow = 0;
        workMonthLow = 0;
        workDayLow = 0;
        workHourLow = 0;
        workMinutesLow = 0;
        workDatetimeLow = 0;
        workCalendarLow = Calendar.getInstance();

        // dataManager has to be stored before any reload, since every reload path queries it.
        init(dataManager);

        /* Reload the entries */
        EntriesAreCorrect = false;
        init_datetime();
        updateAll();
    }

    /**
     * Applies the settings from cfg in an order that matters. runOnlyWithinDataBounds has to be
     * set before selectDataSet, because updateDateTimeXLimits returns early without it.
     * displayEntriesCount is set before selectDataSet so the window built there spans that many
     * slots. setDisplayEntriesCount itself already reloads, using the window as it stands at that
     * moment.
     */
    public ChartDataManager(table_rainmeters_data_manage dataManager, ChartDataManagerConfiguration cfg) {
        /* Initialise Selectors */
        selectedRainmeter = "APP_";
        selectedEntryInterval = Entry_Interval.DAY;
        selectedEntryType = Entry_Type.RAIN;
        selYear = 0;
        selMonth = 0;
        selDay = 0;
        selHour = 0;
        selMinutes = 0;
        selDatetime = 0;
        selCalendar = Calendar.getInstance();
        workYear = 0;
        workMonth = 0;
        workDay = 0;
        workHour = 0;
        workMinutes = 0;
        workDatetime = 0;
        workCalendar = Calendar.getInstance();

        workYearLow = 0;
        workMonthLow = 0;
        workDayLow = 0;
        workHourLow = 0;
        workMinutesLow = 0;
        workDatetimeLow = 0;
        workCalendarLow = Calendar.getInstance();

        init(dataManager);

        Log.i("ALL_THE_WAY_LEFT", "DATA: " + cfg.runOnlyWithinDataBounds);
        setRunOnlyWithinDataBounds(cfg.runOnlyWithinDataBounds);
        setUpdateFirstLineOnly(cfg.updateFirstLineOnly);
        setDisplayEntriesCount(cfg.displayEntriesCount);
        // updateRange here scans the entries just loaded by the setDisplayEntriesCount call above.
        setRangeLimits(cfg.rangeLimits);

        selectDataSet(
                cfg.selectedRainmeter,
                cfg.selectedEntryInterval,
                cfg.selectedEntryType,
                cfg.selectedDateTime
        );

        /* Reload the entries */
        updateAll();
    }

    /**
     * The selector fields get defaults first. selectDataSet then writes the given rainmeter,
     * interval and type with the datetime from DatetimeKt.now(), builds the window and loads the
     * entries.
     */
    public ChartDataManager(
            table_rainmeters_data_manage dataManager,
            String selectedRainmeter,
            Entry_Interval selectedEntryInterval,
            Entry_Type selectedEntryType) {
        /* Initialise Selectors */
        this.selectedRainmeter = "APP_";
        this.selectedEntryInterval = Entry_Interval.DAY;
        this.selectedEntryType = Entry_Type.RAIN;
        selYear = 0;
        selMonth = 0;
        selDay = 0;
        selHour = 0;
        selMinutes = 0;
        selDatetime = 0;
        selCalendar = Calendar.getInstance();
        workYear = 0;
        workMonth = 0;
        workDay = 0;
        workHour = 0;
        workMinutes = 0;
        workDatetime = 0;
        workCalendar = Calendar.getInstance();

        workYearLow = 0;
        workMonthLow = 0;
        workDayLow = 0;
        workHourLow = 0;
        workMinutesLow = 0;
        workDatetimeLow = 0;
        workCalendarLow = Calendar.getInstance();

        init(dataManager);

        selectDataSet(selectedRainmeter, selectedEntryInterval, selectedEntryType, DatetimeKt.now());
    }

    /**
     * Same as above but at selectedDateTime, which must be in the 14-digit form that
     * initSelDateTime(long) decodes.
     */
    public ChartDataManager(
            table_rainmeters_data_manage dataManager,
            String selectedRainmeter,
            Entry_Interval selectedEntryInterval,
            Entry_Type selectedEntryType,
            long selectedDateTime) {
        /* Initialise Selectors */
        this.selectedRainmeter = "APP_";
        this.selectedEntryInterval = Entry_Interval.DAY;
        this.selectedEntryType = Entry_Type.RAIN;
        selYear = 0;
        selMonth = 0;
        selDay = 0;
        selHour = 0;
        selMinutes = 0;
        selDatetime = 0;
        selCalendar = Calendar.getInstance();
        workYear = 0;
        workMonth = 0;
        workDay = 0;
        workHour = 0;
        workMinutes = 0;
        workDatetime = 0;
        workCalendar = Calendar.getInstance();

        workYearLow = 0;
        workMonthLow = 0;
        workDayLow = 0;
        workHourLow = 0;
        workMinutesLow = 0;
        workDatetimeLow = 0;
        workCalendarLow = Calendar.getInstance();

        init(dataManager);

        selectDataSet(selectedRainmeter, selectedEntryInterval, selectedEntryType, selectedDateTime);
    }

    /**
     * runOnlyWithinDataBounds is set before selectDataSet, so the X limits are fetched and the
     * selection is clamped to the rainmeter's data.
     */
    public ChartDataManager(
            table_rainmeters_data_manage dataManager,
            String selectedRainmeter,
            Entry_Interval selectedEntryInterval,
            Entry_Type selectedEntryType,
            long selectedDateTime,
            boolean runOnlyWithinDataBounds) {
        /* Initialise Selectors */
        this.selectedRainmeter = "APP_";
        this.selectedEntryInterval = Entry_Interval.DAY;
        this.selectedEntryType = Entry_Type.RAIN;
        selYear = 0;
        selMonth = 0;
        selDay = 0;
        selHour = 0;
        selMinutes = 0;
        selDatetime = 0;
        selCalendar = Calendar.getInstance();
        workYear = 0;
        workMonth = 0;
        workDay = 0;
        workHour = 0;
        workMinutes = 0;
        workDatetime = 0;
        workCalendar = Calendar.getInstance();

        workYearLow = 0;
        workMonthLow = 0;
        workDayLow = 0;
        workHourLow = 0;
        workMinutesLow = 0;
        workDatetimeLow = 0;
        workCalendarLow = Calendar.getInstance();

        init(dataManager);

        setRunOnlyWithinDataBounds(runOnlyWithinDataBounds);

        selectDataSet(selectedRainmeter, selectedEntryInterval, selectedEntryType, selectedDateTime);
    }

    /**
     * As the previous constructor, plus a count. setDisplayEntriesCount reloads once with the
     * window as it stands; selectDataSet then rebuilds the window for the new count and reloads
     * again.
     */
    public ChartDataManager(
            table_rainmeters_data_manage dataManager,
            String selectedRainmeter,
            Entry_Interval selectedEntryInterval,
            Entry_Type selectedEntryType,
            long selectedDateTime,
            boolean runOnlyWithinDataBounds,
            int displayEntriesCount) {
        /* Initialise Selectors */
        this.selectedRainmeter = "APP_";
        this.selectedEntryInterval = Entry_Interval.DAY;
        this.selectedEntryType = Entry_Type.RAIN;
        selYear = 0;
        selMonth = 0;
        selDay = 0;
        selHour = 0;
        selMinutes = 0;
        selDatetime = 0;
        selCalendar = Calendar.getInstance();
        workYear = 0;
        workMonth = 0;
        workDay = 0;
        workHour = 0;
        workMinutes = 0;
        workDatetime = 0;
        workCalendar = Calendar.getInstance();

        workYearLow = 0;
        workMonthLow = 0;
        workDayLow = 0;
        workHourLow = 0;
        workMinutesLow = 0;
        workDatetimeLow = 0;
        workCalendarLow = Calendar.getInstance();

        init(dataManager);

        setRunOnlyWithinDataBounds(runOnlyWithinDataBounds);
        setDisplayEntriesCount(displayEntriesCount);

        selectDataSet(selectedRainmeter, selectedEntryInterval, selectedEntryType, selectedDateTime);
    }

    /**
     * Stores the data source and resets the X limits without reloading. Both 1 and 10 are below
     * the 20000000000000L threshold in updateDateTimeXLimits, so the next call there takes the
     * queried data bounds outright.
     */
    public void init(table_rainmeters_data_manage dataManager) {
        this.dataManager = dataManager;
        Log.i("ALL_THE_WAY_RIGHT", "INIT");

        /* Initially there are some unreal values */
        minimumXLimit = 1;
        maximumXLimit = 10;
    }

    /*  ----------------------------------
     *  -------     SELECTED_DATA    -------
     *  ----------------------------------
     *
     *  🞂  Rainmeter.
     *  🞂  Entry_Interval.
     *  🞂  Entry_Type.
     */

    public String getSelectedRainmeter() {
        return selectedRainmeter;
    }

    public void setSelectedRainmeter(String rainmeter) {
        if (selectedRainmeter == rainmeter) return;
        // A new rainmeter keeps the current window and X limits; only the query target changes on
        // reload.
        selectedRainmeter = rainmeter;
        EntriesAreCorrect = false;
        Log.i("CHARTS_SPEED_DEB", "setSelectedRainmeter");
        updateAll();
    }

    public Entry_Interval getSelectedEntryInterval() {
        return selectedEntryInterval;
    }

    public void setSelectedEntryInterval(Entry_Interval interval) {
        if (selectedEntryInterval == interval) return;
        selectedEntryInterval = interval;
        EntriesAreCorrect = false;
        Log.i("CHARTS_SPEED_DEB", "setSelectedEntryInterval");
        // Goes through updateDateTime rather than updateAll because the window ends depend on the
        // interval. The high end is realigned (for MONTH, to day 1) and the low end stepped back
        // in the new unit before the query.
        updateDateTime();
    }

    public Entry_Type getSelectedEntryType() {
        return selectedEntryType;
    }

    public void setSelectedEntryType(Entry_Type etype) {
        if (selectedEntryType == etype) return;
        selectedEntryType = etype;
        EntriesAreCorrect = false;
        Log.i("CHARTS_SPEED_DEB", "getSelectedEntryType");
        // Same window; only the entry type in the query changes.
        updateAll();
    }

    /*  ----------------------------------
     *  -------     DISPLAY_CONFIG   -------
     *  ----------------------------------
     *
     *  🞂  Displayed Entries Count.
     *  🞂  Range Limits Setter.
     *  🞂  Range Getter.
     */
    public void setDisplayEntriesCount(int count) {
        // The reload here still uses the existing workDatetimeLow; the new count reshapes the
        // window only when updateDateTime next runs. The count also sets the clamp step in
        // updateDateTimeXLimits and the span in getDefaultDateTimeRange.
        displayEntriesCount = count;
        EntriesAreCorrect = false;
        Log.i("CHARTS_SPEED_DEB", "setDisplayEntriesCount");
        updateAll();
    }

    public int getDisplayEntriesCount() {
        return displayEntriesCount;
    }

    /**
     * Keeps the selected datetime, window and X limits. The reload queries the new rainmeter, type
     * and interval over the old window ends.
     */
    public void selectDataSet(String rainmeter,
                              Entry_Interval interval,
                              Entry_Type etype) {
        selectedRainmeter = rainmeter;
        selectedEntryInterval = interval;
        selectedEntryType = etype;
        EntriesAreCorrect = false;
        Log.i("CHARTS_SPEED_DEB", "selectDataSet");
        updateAll();
    }

    /**
     * Applies dateTime, then refreshes the X limits for the newly selected rainmeter, which keep
     * the new selection within the data. setDateTime rebuilds the window and reloads the entries.
     */
    public void selectDataSet(String rainmeter,
                              Entry_Interval interval,
                              Entry_Type etype,
                              long dateTime) {
        selectedRainmeter = rainmeter;
        selectedEntryInterval = interval;
        selectedEntryType = etype;
        EntriesAreCorrect = false;
        Log.i("ALL_THE_WAY_RIGHT", "SELECT DATA SET");
        // setDateTime must come first, because updateDateTimeXLimits compares selDatetime with the
        // limits and may call setDateTime again to pull it inside.
        setDateTime(dateTime);
        updateDateTimeXLimits();
        // The setDateTime calls above have already reloaded and set EntriesAreCorrect, so this
        // call finds the flag set and runs no query.
        updateAll();
    }

    /*  ----------------------------------
     *  -------   SELECTED_DATETIME  -------
     *  ----------------------------------
     *
     *  🞂  Year.
     *  🞂  Month.
     *  🞂  Day.
     *  🞂  Hours.
     */
    public int getSelectedYear() {
        return selYear;
    }

    public int getSelectedMonth() {
        // One-based month, 1 to 12.
        return selMonth;
    }

    public int getSelectedDay() {
        return selDay;
    }

    public int getSelectedHour() {
        return selHour;
    }

    /*  ----------------------------------
     *  -----------   FLAGS   ------------
     *  ----------------------------------
     *
     *  🞂  Update First Line Only Flag.
     */
    public void setUpdateFirstLineOnly(boolean update_first_line_only) {
        // Read only by updateRange, so it takes effect at the next reload or setRangeLimits call.
        updateFirstLineOnly = update_first_line_only;
    }

    public boolean getUpdateFirstLineOnly() {
        return updateFirstLineOnly;
    }

    public void setRunOnlyWithinDataBounds(boolean run_only_within_data_bounds) {
        // Read by updateDateTimeXLimits and allTheWayRight. Setting it alone fetches no limits
        // until selectDataSet with a datetime runs.
        runOnlyWithinDataBounds = run_only_within_data_bounds;
    }

    public boolean getRunOnlyWithinDataBounds() {
        return runOnlyWithinDataBounds;
    }

    public ChartEntry[] getEntries() {
        // Returns the stored array itself, not a copy.
        return entries;
    }

    public void setRangeLimits(int[] limits) {
        // Stores the array reference and widens range to it. A narrower limit leaves range wide
        // until resetRange.
        rangeLimits = limits;
        updateRange();
    }

    public void resetRange() {
        // Copies the limits into a fresh array, dropping any widening from values. Entries are not
        // rescanned, so the next updateRange widens again.
        range = new int[]{rangeLimits[0], rangeLimits[1]};
    }

    public int getRangeAtIndex(int index) {
        // Index 0 is the lower y bound and 1 the upper; any other index throws
        // ArrayIndexOutOfBoundsException.
        return range[index];
    }

    public int[] getRange() {
        // Returns the live array, so a caller that writes to it changes the chart's range.
        return range;
    }

    private void updateAll() {
        // Reloads only when a selector change has marked the entries stale; updateDateTime
        // bypasses this check and reloads every time.
        if (!EntriesAreCorrect) updateEntries();
    }

    private void updateAllXandYLimits() {
        // Only the X limits are refreshed here; the y range follows each reload through
        // updateRange.
        updateDateTimeXLimits();
    }

    /*  ----------------------------------
     *  -----------   LIMITERS   ---------
     *  ----------------------------------
     *
     *  🞂  DateTime - X axis minimum and maximum limits.
     */
    private void updateDateTimeXLimits() {
        Log.i("ALL_THE_WAY_RIGHT", "RUN ONLY: " + getRunOnlyWithinDataBounds());
        // Without the flag, the limits and the selection are left exactly as they are.
        if (!getRunOnlyWithinDataBounds()) return;

        // Both queried values are compared with the 14-digit limits below, so they are expected in
        // that form.
        long min_possible = dataManager.select_min_value_for_rainmeter(selectedRainmeter);
        long max_possible = dataManager.select_max_value_for_rainmeter(selectedRainmeter);

        Log.i("CHARTS_SPEED_DEB", "updateDateTimeXLimits");
        Log.i("ALL_THE_WAY_RIGHT", "VAL: " + min_possible + ":" + max_possible);
        Log.i("ALL_THE_WAY_RIGHT", "BEFORE: " + minimumXLimit + ":" + maximumXLimit);

        // A limit is replaced when the data reaches further out, or when the current limit is
        // still below 20000000000000L, which covers init's 1 and 10. Example: limits 1 and 10 with
        // data bounds m and M become m and M; later calls keep the smaller minimum and the larger
        // maximum of old and new.
        minimumXLimit = min_possible < minimumXLimit || minimumXLimit < 20000000000000L ? min_possible : minimumXLimit;
        maximumXLimit = max_possible > maximumXLimit || maximumXLimit < 20000000000000L ? max_possible : maximumXLimit;

        Log.i("ALL_THE_WAY_RIGHT", "AFTER: " + minimumXLimit + ":" + maximumXLimit);

        // When either bound ends as -1, both are replaced by a span of displayEntriesCount
        // intervals built from the current time.
        if (minimumXLimit == -1 || maximumXLimit == -1) {
            getDefaultDateTimeRange();
        }

        /* Limit Selected Date Time */
        if (selDatetime > maximumXLimit) {
            setDateTime(maximumXLimit);
        }
        if (selDatetime < minimumXLimit) {
            // A selection before the data moves to minimumXLimit plus displayEntriesCount
            // intervals, so that the window, whose low end lies displayEntriesCount - 1 intervals
            // behind its aligned high end, starts after the minimum. Example: with DAY and 10
            // entries the selection lands 10 days past the minimum, and the low end one day past
            // the minimum's day.
            Calendar cal = DatetimeKt.int_to_calendar(minimumXLimit);
            // Limit the minimum value to align to right
            if (selectedEntryInterval == Entry_Interval.QUARTER_HOUR) cal.add(Calendar.MINUTE, displayEntriesCount * 15);
            if (selectedEntryInterval == Entry_Interval.HOUR) cal.add(Calendar.HOUR_OF_DAY, displayEntriesCount);
            if (selectedEntryInterval == Entry_Interval.DAY) cal.add(Calendar.DAY_OF_MONTH, displayEntriesCount);
            if (selectedEntryInterval == Entry_Interval.WEEK) cal.add(Calendar.DAY_OF_MONTH, displayEntriesCount * 7);
            if (selectedEntryInterval == Entry_Interval.MONTH) cal.add(Calendar.MONTH, displayEntriesCount);
            if (selectedEntryInterval == Entry_Interval.YEAR) cal.add(Calendar.YEAR, displayEntriesCount);
            setDateTime(DatetimeKt.calendar_to_int(cal));
        }
    }

    /*  ----------------------------------
     *  --------   LINE DATETIME   -------
     *  ----------------------------------
     *
     *  🞂  get default reasonable value if there is no data that satisfies criteria.
     */
    private void getDefaultDateTimeRange() {
        // cal1 becomes the upper bound, and cal2, stepped back displayEntriesCount intervals from
        // the same point, becomes the lower. An interval outside the six branches leaves both at
        // the current instant.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        if (selectedEntryInterval == Entry_Interval.QUARTER_HOUR) {
            cal1 = DatetimeKt.getLastQuarterHour(cal1);
            cal2 = DatetimeKt.getLastQuarterHour(cal2);
            cal2.add(Calendar.MINUTE, -15 * displayEntriesCount);
        }
        else if (selectedEntryInterval == Entry_Interval.HOUR) {
            cal1 = DatetimeKt.getLastHour(cal1);
            cal2 = DatetimeKt.getLastHour(cal2);
            cal2.add(Calendar.HOUR_OF_DAY, -displayEntriesCount);
        }
        else if (selectedEntryInterval == Entry_Interval.DAY) {
            cal1 = DatetimeKt.getLastDay(cal1);
            cal2 = DatetimeKt.getLastDay(cal2);
            cal2.add(Calendar.DAY_OF_MONTH, -displayEntriesCount);
        }
        else if (selectedEntryInterval == Entry_Interval.WEEK) {
            cal1 = DatetimeKt.getLastWeek(cal1);
            cal2 = DatetimeKt.getLastWeek(cal2);
            cal2.add(Calendar.DAY_OF_MONTH, -7 * displayEntriesCount);
        }
        else if (selectedEntryInterval == Entry_Interval.MONTH) {
            cal1 = DatetimeKt.getLastMonth(cal1);
            cal2 = DatetimeKt.getLastMonth(cal2);
            cal2.add(Calendar.MONTH, -displayEntriesCount);
        }
        else if (selectedEntryInterval == Entry_Interval.YEAR) {
            cal1 = DatetimeKt.getLastYear(cal1);
            cal2 = DatetimeKt.getLastYear(cal2);
            cal2.add(Calendar.YEAR, -displayEntriesCount);
        }
        // These replace the -1 values, so allTheWayLeft and allTheWayRight compare against this
        // default span.
        minimumXLimit = DatetimeKt.calendar_to_int(cal2);
        maximumXLimit = DatetimeKt.calendar_to_int(cal1);
    }

    /*  ----------------------------------
     *  ----------  ENTRIES  -------------
     *  ----------------------------------
     *
     *  🞂  Fill entries with data from the data manager.
     */
    private void updateEntries() {
        Log.i("CALENDAR_DATA_FEATURE", ":" + workDatetimeLow + ":" + workDatetime);
        // Queries between the window's low and high ends, both in the 14-digit form; the interval
        // and type decide which rows the data manager returns.
        entries = dataManager.select_and_fill(
                selectedRainmeter,
                selectedEntryType,
                selectedEntryInterval,
                workDatetimeLow,
                workDatetime);

        // Must follow the assignment, because updateRange scans the new entries.
        updateRange();

        Log.i("CHARTS_SPEED_DEB", "updateEntries");
        EntriesAreCorrect = true;
    }

    /*  ----------------------------------
     *  -----------   RANGE   ------------
     *  ----------------------------------
     *
     *  🞂  Find min and max y.
     */
    private void updateRange() {
        /* Extend range to fit rangeLimits */
        if (rangeLimits[0] < range[0]) range[0] = rangeLimits[0];
        // Both bounds only move outward here, so range never falls inside rangeLimits or earlier
        // values until resetRange.
        if (rangeLimits[1] > range[1]) range[1] = rangeLimits[1];

        // A count of zero or less skips the value scan and leaves range at the limits.
        if (getDisplayEntriesCount() <= 0) return;

        /* Extend range to fit values */
        for (int j = 0; j < entries.length; j++) {
            int max_lines = entries[j].values.length;
            // With the flag, only values[0] of each entry counts toward the range.
            if (updateFirstLineOnly) max_lines = 1;
            for (int i = 0; i < max_lines; i++) {
                // Entries with isset false are ignored. Example: range {0, 10} with set values 3,
                // 14 and -2 becomes {-2, 14}.
                if (entries[j].isset && entries[j].values[i] < range[0])
                    range[0] = entries[j].values[i];
                if (entries[j].isset && entries[j].values[i] > range[1])
                    range[1] = entries[j].values[i];
            }
        }
        Log.i("ALL_THE_WAY_RIGHT", "UPDATE: " + minimumXLimit + ":" + maximumXLimit);
    }


    /*  ----------------------------------
     *  -----------   X_INDEX   ----------
     *  ----------------------------------
     *
     *  🞂  Index is dense DateTime structure.
     *      🞂  used for data query.
     */

    /*  ----------------------------------
     *  ----------   INCREASE   ----------
     *  ----------------------------------
     *
     *  🞂  Move Index forward in time by 1.
     */
    public void incXIndex() {
        // The stop is tested before stepping, so a window just short of maximumXLimit can still
        // move once before the check blocks it. Each step moves selCalendar one interval, then
        // updateDateTime realigns the window and reloads.
        if (!allTheWayRight()) {
            incSelDateTime();
            updateDateTime();
        }
    }

    /*  ----------------------------------
     *  ----------   DECREASE   ----------
     *  ----------------------------------
     *
     *  🞂  Move Index backward in time by 1.
     */
    public void decXIndex() {
        // The left stop compares the window's low end, not the selection, with minimumXLimit.
        if (!allTheWayLeft()) {
            decSelDateTime();
            updateDateTime();
        }
    }

    /*  ----------------------------------
     *  -----------   RANGES   -----------
     *  ----------------------------------
     *
     *  🞂  Working.
     *      🞂  Minimum possible Working.
     *      🞂  Maximum possible Working.
     */
    public boolean allTheWayLeft() {
        // True once the low end is at or before the minimum. With init's limit of 1 this is false
        // for any datetime built here.
        return workDatetimeLow <= minimumXLimit;
    }

    public boolean allTheWayRight() {
        Log.i("ALL_THE_WAY_RIGHT", "RIGHT: " + workDatetime + ":" + minimumXLimit + ":" + maximumXLimit);
        // Without data bounds the placeholder maximum is no limit, as the minimum is none.
        return runOnlyWithinDataBounds && workDatetime >= maximumXLimit;
    }

    /*  ----------------------------------
     *  -----------   DATETIME   ---------
     *  ----------------------------------
     */
    private void init_datetime() {
        // Calendar.MONTH is zero-based and setDateTime takes the one-based month, hence + 1.
        Calendar datetime = Calendar.getInstance();

        /* Initialize Selected DateTime */
        setDateTime(
                datetime.get(Calendar.YEAR),
                datetime.get(Calendar.MONTH) + 1,
                datetime.get(Calendar.DAY_OF_MONTH),
                datetime.get(Calendar.HOUR_OF_DAY),
                datetime.get(Calendar.MINUTE)
        );
    }

    private void updateDateTime() {
        // Order matters: the high end is aligned before the low end is counted back from it, and
        // both are set before the query reads them.
        updateWorkingDateTime();
        updateWorkingDateTimeLow();
        updateEntries();
    }

    /**
     * Always reloads through updateDateTime, whatever EntriesAreCorrect holds, and does not clamp
     * to the X limits.
     */
    public void setDateTime(int year, int month, int day, int hour, int minutes) {
        initSelDateTime(year, month, day, hour, minutes);
        updateDateTime();
    }

    /**
     * datetime must be in the 14-digit form; initSelDateTime(long) decodes it one digit group at a
     * time.
     */
    public void setDateTime(long datetime) {
        initSelDateTime(datetime);
        updateDateTime();
    }

    /*  ----------------------------------
     *  ---------   SELECTED   -----------
     *  ----------------------------------
     *
     *  🞂  starts from Calendar and drives the whole construction.
     *      🞂  Year, Month, Day, Hour, Minutes.
     *      🞂  Calendar.
     *      🞂  Long with 14 decimal digits.
     */
    private void initSelDateTime(int year, int month, int day, int hour, int minutes) {
        // Sets the selected calendar and the fields from the given parts. month is one-based
        // and Calendar.MONTH gets month - 1.
        selCalendar.set(Calendar.YEAR, year);
        selCalendar.set(Calendar.MONTH, month - 1);
        selCalendar.set(Calendar.DAY_OF_MONTH, day);
        selCalendar.set(Calendar.HOUR_OF_DAY, hour);
        selCalendar.set(Calendar.MINUTE, minutes);
        selYear = year;
        selMonth = month;
        selDay = day;
        selHour = hour;
        selMinutes = minutes;
        // Packs the parts into 14 digits, with the seconds digits left at zero. Example: month 5,
        // day 7, hour 14 and minute 30 add 500000000 + 7000000 + 140000 + 3000 to year *
        // 10000000000.
        selDatetime = selYear * 10000000000L +
                selMonth * 100000000 +
                selDay * 1000000 +
                selHour * 10000 +
                selMinutes * 100;
    }

    /**
     * Inverse of the packing: each field is cut out by dividing by its place value and taking the
     * remainder. Example: for the month, (datetime / 100000000) % 100 keeps the two digits after
     * the year.
     */
    private void initSelDateTime(long datetime) {
        selDatetime = datetime;
        selYear = (int) ((selDatetime / 10000000000L) % 10000);
        selMonth = (int) ((selDatetime / 100000000L) % 100);
        selDay = (int) ((selDatetime / 1000000L) % 100);
        selHour = (int) ((selDatetime / 10000L) % 100);
        selMinutes = (int) ((selDatetime / 100L) % 100);
        selCalendar.set(Calendar.YEAR, selYear);
        selCalendar.set(Calendar.MONTH, selMonth - 1);
        selCalendar.set(Calendar.DAY_OF_MONTH, selDay);
        selCalendar.set(Calendar.HOUR_OF_DAY, selHour);
        selCalendar.set(Calendar.MINUTE, selMinutes);
        // Seconds are zeroed so the calendar matches the packed value, whose seconds digits are
        // not decoded.
        selCalendar.set(Calendar.SECOND, 0);
    }

    /**
     * Adopts the given Calendar object as selCalendar instead of copying it, so the caller and
     * this class share it; the parts and the long are read back from it.
     */
    private void initSelDateTime(Calendar datetime) {
        selCalendar = datetime;
        selCalendar.set(Calendar.SECOND, 0);
        selYear = selCalendar.get(Calendar.YEAR);
        selMonth = selCalendar.get(Calendar.MONTH) + 1;
        selDay = selCalendar.get(Calendar.DAY_OF_MONTH);
        selHour = selCalendar.get(Calendar.HOUR_OF_DAY);
        selMinutes = selCalendar.get(Calendar.MINUTE);
        selDatetime = selYear * 10000000000L +
                selMonth * 100000000 +
                selDay * 1000000 +
                selHour * 10000 +
                selMinutes * 100;
    }

    /**
     * Rebuilds the parts and the long after selCalendar was moved. Calendar.add has already
     * carried any overflow, so minute 45 plus 15 reads back as minute 0 of the next hour.
     */
    private void SelCalendarToDateTime() {
        selYear = selCalendar.get(Calendar.YEAR);
        selMonth = selCalendar.get(Calendar.MONTH) + 1;
        selDay = selCalendar.get(Calendar.DAY_OF_MONTH);
        selHour = selCalendar.get(Calendar.HOUR_OF_DAY);
        selMinutes = selCalendar.get(Calendar.MINUTE);
        selDatetime = selYear * 10000000000L +
                selMonth * 100000000 +
                selDay * 1000000 +
                selHour * 10000 +
                selMinutes * 100;
    }

    private void decSelDateTime() {
        // decAnyDateTime changes selCalendar in place and returns it, so the assignment keeps the
        // same object.
        selCalendar = decAnyDateTime(selCalendar);
        SelCalendarToDateTime();
    }

    private void incSelDateTime() {
        selCalendar = incAnyDateTime(selCalendar);
        SelCalendarToDateTime();
    }

    /*  ----------------------------------
     *  ---------   WORKING   ------------
     *  ----------------------------------
     *
     *  🞂  starts from Calendar and drives the whole construction.
     *      🞂  Year, Month, Day, Hour, Minutes.
     *      🞂  Calendar.
     *      🞂  Long with 14 decimal digits.
     */
    private void updateWorkingDateTime() {
        // Aligns the selection down to the start of its interval. Example: QUARTER_HOUR with
        // minute 37 gives 37 - 37 % 15 = 30.
        if (selectedEntryInterval == Entry_Interval.QUARTER_HOUR) {
            initWorkingDateTime(selYear, selMonth, selDay, selHour, selMinutes - selMinutes % 15);
        } else if (selectedEntryInterval == Entry_Interval.HOUR) {
            initWorkingDateTime(selYear, selMonth, selDay, selHour, 0);
        } else if (selectedEntryInterval == Entry_Interval.DAY) {
            initWorkingDateTime(selYear, selMonth, selDay, 0, 0);
        } else if (selectedEntryInterval == Entry_Interval.WEEK) {
            // WEEK builds a fresh calendar at midnight of the selected day and lets
            // DatetimeKt.getLastWeek decide the date used. The seconds are zeroed so they do not
            // carry over from Calendar.getInstance().
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, selYear);
            cal.set(Calendar.MONTH, selMonth - 1);
            cal.set(Calendar.DAY_OF_MONTH, selDay);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal = DatetimeKt.getLastWeek(cal);
            initWorkingDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), 0, 0);
        } else if (selectedEntryInterval == Entry_Interval.MONTH) {
            // MONTH pins the day to 1; YEAR also pins the month to 1.
            initWorkingDateTime(selYear, selMonth, 1, 0, 0);
        } else if (selectedEntryInterval == Entry_Interval.YEAR) {
            initWorkingDateTime(selYear, 1, 1, 0, 0);
        }
    }

    /**
     * Writes the high end's calendar, parts and packed long from one set of values so the three
     * agree; the month is one-based.
     */
    private void initWorkingDateTime(int year, int month, int day, int hour, int minutes) {
        workCalendar.set(Calendar.YEAR, year);
        workCalendar.set(Calendar.MONTH, month - 1);
        workCalendar.set(Calendar.DAY_OF_MONTH, day);
        workCalendar.set(Calendar.HOUR_OF_DAY, hour);
        workCalendar.set(Calendar.MINUTE, minutes);
        workCalendar.set(Calendar.SECOND, 0);
        workYear = year;
        workMonth = month;
        workDay = day;
        workHour = hour;
        workMinutes = minutes;
        workDatetime = workYear * 10000000000L +
                workMonth * 100000000 +
                workDay * 1000000 +
                workHour * 10000 +
                workMinutes * 100;
    }

    /**
     * Decodes a 14-digit value the same way initSelDateTime(long) does.
     */
    private void initWorkingDateTime(long datetime) {
        workDatetime = datetime;
        workYear = (int) ((workDatetime / 10000000000L) % 10000);
        workMonth = (int) ((workDatetime / 100000000L) % 100);
        workDay = (int) ((workDatetime / 1000000L) % 100);
        workHour = (int) ((workDatetime / 10000L) % 100);
        workMinutes = (int) ((workDatetime / 100L) % 100);
        workCalendar.set(Calendar.YEAR, workYear);
        workCalendar.set(Calendar.MONTH, workMonth - 1);
        workCalendar.set(Calendar.DAY_OF_MONTH, workDay);
        workCalendar.set(Calendar.HOUR_OF_DAY, workHour);
        workCalendar.set(Calendar.MINUTE, workMinutes);
        workCalendar.set(Calendar.SECOND, 0);
    }

    /**
     * Shares the given Calendar object rather than copying it.
     */
    private void initWorkingDateTime(Calendar datetime) {
        workCalendar = datetime;
        workCalendar.set(Calendar.SECOND, 0);
        workYear = workCalendar.get(Calendar.YEAR);
        workMonth = workCalendar.get(Calendar.MONTH) + 1;
        workDay = workCalendar.get(Calendar.DAY_OF_MONTH);
        workHour = workCalendar.get(Calendar.HOUR_OF_DAY);
        workMinutes = workCalendar.get(Calendar.MINUTE);
        workDatetime = workYear * 10000000000L +
                workMonth * 100000000 +
                workDay * 1000000 +
                workHour * 10000 +
                workMinutes * 100;
    }

    /**
     * Re-reads the high end's parts and long after workCalendar was stepped.
     */
    private void WorkCalendarToDateTime() {
        workYear = workCalendar.get(Calendar.YEAR);
        workMonth = workCalendar.get(Calendar.MONTH) + 1;
        workDay = workCalendar.get(Calendar.DAY_OF_MONTH);
        workHour = workCalendar.get(Calendar.HOUR_OF_DAY);
        workMinutes = workCalendar.get(Calendar.MINUTE);
        workDatetime = workYear * 10000000000L +
                workMonth * 100000000 +
                workDay * 1000000 +
                workHour * 10000 +
                workMinutes * 100;
    }

    /**
     * Steps the high end one interval back, in place.
     */
    private void decWorkDateTime() {
        workCalendar = decAnyDateTime(workCalendar);
        WorkCalendarToDateTime();
    }

    private void incWorkDateTime() {
        workCalendar = incAnyDateTime(workCalendar);
        WorkCalendarToDateTime();
    }

    /*  ----------------------------------
     *  -----------   WORKING   ----------
     *  ----------------------------------
     *
     *  🞂  Dependant on working datetime.
     *      🞂  Minimum datetime.
     */
    private void updateWorkingDateTimeLow() {
        // Starts the low end at the high end and steps it back displayEntriesCount - 1 intervals,
        // so the window holds displayEntriesCount slots counting both ends. Example: DAY with 10
        // entries puts the low end 9 days before the high end; a count of 1 or less leaves them
        // equal.
        initWorkingDateTimeLow(workDatetime);
        for (int i = 0; i < displayEntriesCount - 1; i++) decWorkDateTimeLow();
    }

    /*  ---------------------------------------------------------------------------
     *  --------------------------------   From Numbers   -------------------------
     *  --------------------------------      To Objects  -------------------------
     *  ---------------------------------------------------------------------------
     *
     *  🞂  Numbers:
     *      🞂  Year, Month, Day, Hour, Minutes.
     *      🞂  Datetime.
     *  🞂  Objects:
     *      🞂  Calendar.
     */
    private void initWorkingDateTimeLow(int year, int month, int day, int hour, int minutes) {
        // Fills the low end from parts; the month is one-based, as elsewhere.
        workCalendarLow.set(Calendar.YEAR, year);
        workCalendarLow.set(Calendar.MONTH, month - 1);
        workCalendarLow.set(Calendar.DAY_OF_MONTH, day);
        workCalendarLow.set(Calendar.HOUR_OF_DAY, hour);
        workCalendarLow.set(Calendar.MINUTE, minutes);
        workYearLow = year;
        workMonthLow = month;
        workDayLow = day;
        workHourLow = hour;
        workMinutesLow = minutes;
        workDatetimeLow = workYearLow * 10000000000L +
                workMonthLow * 100000000 +
                workDayLow * 1000000 +
                workHourLow * 10000 +
                workMinutesLow * 100;
    }

    private void initWorkingDateTimeLow(long datetime) {
        // updateWorkingDateTimeLow feeds this workDatetime, so the low end starts as a copy of the
        // high end but in its own calendar, which can be stepped without moving workCalendar.
        workDatetimeLow = datetime;
        workYearLow = (int) ((workDatetimeLow / 10000000000L) % 10000);
        workMonthLow = (int) ((workDatetimeLow / 100000000L) % 100);
        workDayLow = (int) ((workDatetimeLow / 1000000L) % 100);
        workHourLow = (int) ((workDatetimeLow / 10000L) % 100);
        workMinutesLow = (int) ((workDatetimeLow / 100L) % 100);
        workCalendarLow.set(Calendar.YEAR, workYearLow);
        workCalendarLow.set(Calendar.MONTH, workMonthLow - 1);
        workCalendarLow.set(Calendar.DAY_OF_MONTH, workDayLow);
        workCalendarLow.set(Calendar.HOUR_OF_DAY, workHourLow);
        workCalendarLow.set(Calendar.MINUTE, workMinutesLow);
        workCalendarLow.set(Calendar.SECOND, 0);
    }

    private void initWorkingDateTimeLow(Calendar datetime) {
        // Shares the passed Calendar; stepping the low end would then move the caller's object
        // too.
        workCalendarLow = datetime;
        workCalendarLow.set(Calendar.SECOND, 0);
        workYearLow = workCalendarLow.get(Calendar.YEAR);
        workMonthLow = workCalendarLow.get(Calendar.MONTH) + 1;
        workDayLow = workCalendarLow.get(Calendar.DAY_OF_MONTH);
        workHourLow = workCalendarLow.get(Calendar.HOUR_OF_DAY);
        workMinutesLow = workCalendarLow.get(Calendar.MINUTE);
        workDatetimeLow = workYearLow * 10000000000L +
                workMonthLow * 100000000 +
                workDayLow * 1000000 +
                workHourLow * 10000 +
                workMinutesLow * 100;
    }

    private void decWorkDateTimeLow() {
        // Moves workCalendarLow in place; because it is a separate object from workCalendar, the
        // high end stays put.
        workCalendarLow = decAnyDateTime(workCalendarLow);
        WorkCalendarLowToDateTime();
    }

    private void incWorkDateTimeLow() {
        workCalendarLow = incAnyDateTime(workCalendarLow);
        WorkCalendarLowToDateTime();
    }

    /**
     * Re-reads the low end after a step, keeping its parts and long in step with the calendar.
     */
    private void WorkCalendarLowToDateTime() {
        workYearLow = workCalendarLow.get(Calendar.YEAR);
        workMonthLow = workCalendarLow.get(Calendar.MONTH) + 1;
        workDayLow = workCalendarLow.get(Calendar.DAY_OF_MONTH);
        workHourLow = workCalendarLow.get(Calendar.HOUR_OF_DAY);
        workMinutesLow = workCalendarLow.get(Calendar.MINUTE);
        workDatetimeLow = workYearLow * 10000000000L +
                workMonthLow * 100000000 +
                workDayLow * 1000000 +
                workHourLow * 10000 +
                workMinutesLow * 100;
    }

    /* Step a calendar by one entry interval */
    private Calendar decAnyDateTime(Calendar datetime) {
        // Steps by the currently selected interval, so the same calendar moves by different
        // amounts after setSelectedEntryInterval. The argument is changed in place and returned;
        // an interval outside the six branches leaves it unchanged.
        if (selectedEntryInterval == Entry_Interval.QUARTER_HOUR) {
            datetime.add(Calendar.MINUTE, -15);
        } else if (selectedEntryInterval == Entry_Interval.HOUR) {
            // For add, Calendar.HOUR and HOUR_OF_DAY both move the time by one hour.
            datetime.add(Calendar.HOUR, -1);
        } else if (selectedEntryInterval == Entry_Interval.DAY) {
            datetime.add(Calendar.DAY_OF_MONTH, -1);
        } else if (selectedEntryInterval == Entry_Interval.WEEK) {
            // A week is seven days of DAY_OF_MONTH; add carries into the next month or year.
            datetime.add(Calendar.DAY_OF_MONTH, -7);
        } else if (selectedEntryInterval == Entry_Interval.MONTH) {
            datetime.add(Calendar.MONTH, -1);
        } else if (selectedEntryInterval == Entry_Interval.YEAR) {
            datetime.add(Calendar.YEAR, -1);
        }
        return datetime;
    }

    private Calendar incAnyDateTime(Calendar datetime) {
        // Mirror of decAnyDateTime with positive steps.
        if (selectedEntryInterval == Entry_Interval.QUARTER_HOUR) {
            datetime.add(Calendar.MINUTE, 15);
        } else if (selectedEntryInterval == Entry_Interval.HOUR) {
            datetime.add(Calendar.HOUR, 1);
        } else if (selectedEntryInterval == Entry_Interval.DAY) {
            datetime.add(Calendar.DAY_OF_MONTH, 1);
        } else if (selectedEntryInterval == Entry_Interval.WEEK) {
            datetime.add(Calendar.DAY_OF_MONTH, 7);
        } else if (selectedEntryInterval == Entry_Interval.MONTH) {
            // Adding a month keeps the day where the target month has it; otherwise Calendar
            // clamps it to that month's last day.
            datetime.add(Calendar.MONTH, 1);
        } else if (selectedEntryInterval == Entry_Interval.YEAR) {
            datetime.add(Calendar.YEAR, 1);
        }
        return datetime;
    }
}
