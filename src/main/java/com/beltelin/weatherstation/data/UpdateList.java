/*
 * Top of a three-level store keyed by interval, then entry type, then stamp. addValueToList
 * derives one stamp per interval from a single UTC time and records it at each level down to the
 * one the caller names, picking the recorded types from the measured type.
 */
package com.beltelin.weatherstation.data;

public class UpdateList {
	/**
	 * Set by resetList, which the constructor calls, so it is never null after construction.
	 */
	private UpdateIntervalList list;
	
	public UpdateList() {
		resetList();
	}
	
	/**
	 * Types outside the branches below record nothing.
	 */
	public void addValueToList(Entry_Interval interval, Entry_Type type, long utcTime, long updated) {
		// All six stamps come from the same utcTime through DatetimeKt, even those a later return
		// leaves unused.
		long datetimestamp_qhour = DatetimeKt.getLastQuarterHour(utcTime);
		long datetimestamp_hour = DatetimeKt.getLastHour(utcTime);
		long datetimestamp_day = DatetimeKt.getLastDay(utcTime);
		long datetimestamp_week = DatetimeKt.getLastWeek(utcTime);
		long datetimestamp_month = DatetimeKt.getLastMonth(utcTime);
		long datetimestamp_year = DatetimeKt.getLastYear(utcTime);

		
		// The interval argument marks where recording stops, skipping it and every finer level.
		// For RAIN with HOUR, year, month, week and day are recorded; YEAR records nothing. WEEK
		// is recorded together with MONTH, so passing WEEK reaches every level.
		if(type == Entry_Type.RAIN || type == Entry_Type.WIND_SPEED) {
			if(interval == Entry_Interval.YEAR) { return; }
			list.addValueToList(Entry_Interval.YEAR, type, datetimestamp_year, updated);
			if(interval == Entry_Interval.MONTH) { return; }
			list.addValueToList(Entry_Interval.MONTH, type, datetimestamp_month , updated);
			list.addValueToList(Entry_Interval.WEEK, type, datetimestamp_week, updated);
			if(interval == Entry_Interval.DAY) { return; }
			list.addValueToList(Entry_Interval.DAY, type, datetimestamp_day, updated);
			if(interval == Entry_Interval.HOUR) { return; }
			list.addValueToList(Entry_Interval.HOUR, type, datetimestamp_hour, updated);

			// Only rain reaches the quarter-hour level; wind speed stops at hour.
			if(type == Entry_Type.RAIN) {
				list.addValueToList(Entry_Interval.QUARTER_HOUR, type, datetimestamp_qhour, updated);
			}
			
			return;
		} else if(type == Entry_Type.TEMPERATURE_CURRENT) {
			if(interval == Entry_Interval.YEAR) { return; }
			list.addValueToList(Entry_Interval.YEAR, Entry_Type.TEMPERATURE_LOW, datetimestamp_year, updated);
			list.addValueToList(Entry_Interval.YEAR, Entry_Type.TEMPERATURE_HIGH, datetimestamp_year, updated);
			if(interval == Entry_Interval.MONTH) { return; }
			list.addValueToList(Entry_Interval.MONTH, Entry_Type.TEMPERATURE_LOW, datetimestamp_month, updated);
			list.addValueToList(Entry_Interval.MONTH, Entry_Type.TEMPERATURE_HIGH, datetimestamp_month, updated);
			list.addValueToList(Entry_Interval.WEEK, Entry_Type.TEMPERATURE_LOW, datetimestamp_week, updated);
			list.addValueToList(Entry_Interval.WEEK, Entry_Type.TEMPERATURE_HIGH, datetimestamp_week, updated);
			if(interval == Entry_Interval.DAY) { return; }
			list.addValueToList(Entry_Interval.DAY, Entry_Type.TEMPERATURE_LOW, datetimestamp_day, updated);
			list.addValueToList(Entry_Interval.DAY, Entry_Type.TEMPERATURE_HIGH, datetimestamp_day, updated);
			if(interval == Entry_Interval.HOUR) { return; }
			list.addValueToList(Entry_Interval.HOUR, type, datetimestamp_hour, updated);
			
			return;
		} else if(type == Entry_Type.HUMIDITY_CURRENT) {
			if(interval == Entry_Interval.YEAR) { return; }
			list.addValueToList(Entry_Interval.YEAR, Entry_Type.HUMIDITY_LOW, datetimestamp_year, updated);
			list.addValueToList(Entry_Interval.YEAR, Entry_Type.HUMIDITY_HIGH, datetimestamp_year, updated);
			if(interval == Entry_Interval.MONTH) { return; }
			list.addValueToList(Entry_Interval.MONTH, Entry_Type.HUMIDITY_LOW, datetimestamp_month, updated);
			list.addValueToList(Entry_Interval.MONTH, Entry_Type.HUMIDITY_HIGH, datetimestamp_month, updated);
			list.addValueToList(Entry_Interval.WEEK, Entry_Type.HUMIDITY_LOW, datetimestamp_week, updated);
			list.addValueToList(Entry_Interval.WEEK, Entry_Type.HUMIDITY_HIGH, datetimestamp_week, updated);
			if(interval == Entry_Interval.DAY) { return; }
			list.addValueToList(Entry_Interval.DAY, Entry_Type.HUMIDITY_LOW, datetimestamp_day, updated);
			list.addValueToList(Entry_Interval.DAY, Entry_Type.HUMIDITY_HIGH, datetimestamp_day, updated);
			if(interval == Entry_Interval.HOUR) { return; }
			list.addValueToList(Entry_Interval.HOUR, type, datetimestamp_hour, updated);

			return;
		} else if(type == Entry_Type.TEMPERATURE_HIGH || type == Entry_Type.TEMPERATURE_LOW ||
				type == Entry_Type.HUMIDITY_HIGH || type == Entry_Type.HUMIDITY_LOW) {
			// A high or low reading is recorded under its own type and never below day level.
			if(interval == Entry_Interval.YEAR) { return; }
			list.addValueToList(Entry_Interval.YEAR, type, datetimestamp_year, updated);
			if(interval == Entry_Interval.MONTH) { return; }
			list.addValueToList(Entry_Interval.MONTH, type, datetimestamp_month, updated);
			list.addValueToList(Entry_Interval.WEEK, type, datetimestamp_week, updated);
			if(interval == Entry_Interval.DAY) { return; }
			list.addValueToList(Entry_Interval.DAY, type, datetimestamp_day, updated);
			
			return;
		}
	}
	
	public void resetList() {
		list = new UpdateIntervalList();
	}
	
	public UpdateIntervalList getList() {
		return(list);
	}
	
	/**
	 * Reports the number of interval slots, six after any reset.
	 */
	public int length() {
		return(list.length());
	}
}
