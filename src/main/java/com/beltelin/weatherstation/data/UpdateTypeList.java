/*
 * Holds one UpdateDateTimeList per Entry_Type under a single interval, handing each value to the
 * list whose type matches.
 */
package com.beltelin.weatherstation.data;

public class UpdateTypeList {
	private UpdateDateTimeList[] list;
	private int MAX_LIST_ENTRIES = 8;
	/**
	 * Stays HOUR until UpdateIntervalList assigns the slot its interval.
	 */
	private Entry_Interval interval = Entry_Interval.HOUR;
	
	UpdateTypeList() {
		resetList();
	}
	
	public void addValueToList(Entry_Type type, long datetimestamp, long updated) {
		for(int i=0; i<list.length; i++) {
			// The first matching type wins; a type absent from the eight slots is ignored.
			if(type == list[i].getEntryType()) {
				list[i].addValueToList(datetimestamp, updated);
				return;
			}
		}
	}
	
	public void resetList() {
		// The eight types set below fill indexes 0 to 7, so MAX_LIST_ENTRIES must change with
		// them; extra slots keep the default RAIN type.
		list = new UpdateDateTimeList[MAX_LIST_ENTRIES];
		for(int i=0; i<MAX_LIST_ENTRIES; i++) {
			list[i] = new UpdateDateTimeList();
		}

		list[0].setEntryType(Entry_Type.RAIN);
		list[1].setEntryType(Entry_Type.WIND_SPEED);
		list[2].setEntryType(Entry_Type.TEMPERATURE_CURRENT);
		list[3].setEntryType(Entry_Type.TEMPERATURE_HIGH);
		list[4].setEntryType(Entry_Type.TEMPERATURE_LOW);
		list[5].setEntryType(Entry_Type.HUMIDITY_CURRENT);
		list[6].setEntryType(Entry_Type.HUMIDITY_HIGH);
		list[7].setEntryType(Entry_Type.HUMIDITY_LOW);
	}
	
	public UpdateDateTimeList[] getList() {
		return(list);
	}
	
	public void setEntryInterval(Entry_Interval interval) {
		this.interval = interval;
	}

	public Entry_Interval getEntryInterval() {
		return(interval);
	}
}
