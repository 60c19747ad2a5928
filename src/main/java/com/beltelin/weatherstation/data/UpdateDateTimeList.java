/*
 * Keeps parallel arrays of stamps and update values for one Entry_Type, appending a pair only when
 * its stamp is new.
 */
package com.beltelin.weatherstation.data;

import java.util.Arrays;

public class UpdateDateTimeList {
	private long[] datetimestamp_list = {};
	private long[] updated_list = {};
	private Entry_Type type = Entry_Type.RAIN;
	
	public void addValueToList(long datetimestamp, long updated) {
		boolean exists = false;
		for(int i=0; i<datetimestamp_list.length; i++) {
			if(datetimestamp_list[i] == datetimestamp) {
				exists = true;
				break;
			}
		}
		
		// A stamp already present is skipped, so its first update value stays; each append copies
		// both arrays one longer, keeping their indexes aligned.
		if(!exists) {
			datetimestamp_list = Arrays.copyOf(datetimestamp_list, datetimestamp_list.length+1);
			datetimestamp_list[datetimestamp_list.length-1] = datetimestamp;
			updated_list = Arrays.copyOf(updated_list, updated_list.length+1);
			updated_list[updated_list.length-1] = updated;
		}
	}
	
	public void resetList() {
		datetimestamp_list = new long[0];
		updated_list = new long[0];
	}
	
	/**
	 * Returns the live array, not a copy.
	 */
	public long[] getDateTimeList() {
		return(datetimestamp_list);
	}
	
	public long[] getLastUpdatedList() {
		return(updated_list);
	}

	public void setEntryType(Entry_Type type) {
		this.type = type;
	}
	
	public Entry_Type getEntryType() {
		return(type);
	}
}
