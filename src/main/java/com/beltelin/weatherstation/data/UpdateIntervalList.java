/*
 * Holds one UpdateTypeList per interval and routes each value to the slot whose interval matches,
 * which then routes it by type.
 */
package com.beltelin.weatherstation.data;

public class UpdateIntervalList {
	private UpdateTypeList[] list;
	
	// Entry_Interval: QUARTER, HOUR, DAY, WEEK, MONTH, YEAR
	private int MAX_LIST_ENTRIES = 6;
	
	UpdateIntervalList() {
		resetList();
	}
	
	public void addValueToList(Entry_Interval interval, Entry_Type type, long datetimestamp, long updated) {
		// An interval with no matching slot is dropped without notice.
		for(int i=0; i<MAX_LIST_ENTRIES; i++) {
			if(interval == list[i].getEntryInterval()) {
				list[i].addValueToList(type, datetimestamp, updated);
				break;
			}
		}
	}
	
	public void resetList() {
		// Rebuilding replaces all six slots and discards every stored stamp; the slot order is
		// fixed by the calls below.
		list = new UpdateTypeList[MAX_LIST_ENTRIES];
		for(int i=0; i<MAX_LIST_ENTRIES; i++) {
			list[i] = new UpdateTypeList();
		}

		list[0].setEntryInterval(Entry_Interval.QUARTER_HOUR);
		list[1].setEntryInterval(Entry_Interval.HOUR);
		list[2].setEntryInterval(Entry_Interval.DAY);
		list[3].setEntryInterval(Entry_Interval.WEEK);
		list[4].setEntryInterval(Entry_Interval.MONTH);
		list[5].setEntryInterval(Entry_Interval.YEAR);
	}
	
	public UpdateTypeList[] getList() {
		return(list);
	}
	
	public int length() {
		return(list.length);
	}
}
