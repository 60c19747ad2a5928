/*
 * Holds one chart point: integer values with their y-axis label strings, and a timestamp turned
 * into a main and a secondary x-axis label. Both labels are computed when setTimestamp runs, using
 * the static interval shared by every entry, so setInterval must come first for the labels to
 * match it.
 */
package com.beltelin.weatherstation.charts;

import com.beltelin.weatherstation.data.DateTime;
import com.beltelin.weatherstation.data.Entry_Interval;

public class ChartEntry {

    public static Entry_Interval selInterval = Entry_Interval.DAY;

	public String[] yAxisLabels = new String[]{"",""};

    public String xAxisLabel1 = "";
    public String xAxisLabel2 = "";

	public int[] values = new int[]{0,0};
	public long datetimestamp = 0;
	/**
	 * Becomes true on any setValue call; the bar chart skips entries still false.
	 */
	public boolean isset = false;

	public void setInterval(Entry_Interval interval){
		selInterval = interval;
	}

	public void setValue(int value) {
		values[0] = value;
		yAxisLabels[0] = String.valueOf(values[0]);
		isset = true;
	}

	public void setValue(int value1, int value2) {
		values[0] = value1;
		values[1] = value2;
		yAxisLabels[0] = String.valueOf(values[0]);
		yAxisLabels[1] = String.valueOf(values[1]);
		isset = true;
	}

    /**
     * Replaces values with an array of the given length but only ever grows yAxisLabels, so labels
     * past value.length keep older text.
     */
    public void setValue(int[] value) {
		values = new int[value.length];
		if (yAxisLabels.length < value.length) {
			yAxisLabels = new String[value.length];
		}
        for (int i = 0; i < value.length; i++) {
            values[i] = value[i];
            yAxisLabels[i] = String.valueOf(values[i]);
        }
        isset = true;
    }

    public void setTimestamp(long timestamp) {
		this.datetimestamp = timestamp;
        xAxisLabel1 = getXAxisLabel(datetimestamp);
        xAxisLabel2 = getXAxisLabelSub(datetimestamp);
	}


    /**
     * Pads each date part to two digits ("00" + 7 gives "007", whose last two characters are
     * "07"). For quarter-hour and hour intervals, parts 3 and 4 are joined by a colon, e.g. 07:05.
     * For day, week and month, parts 1 and 2 are joined by a slash. For year, part 0 gets a "20"
     * prefix. Any other interval gives an empty string.
     */
    public static String getXAxisLabel(final long timestamp) {

        String label = "";
		String s = "";

		int[] date = DateTime.extractAllFromDateTime(timestamp);

		if(selInterval == Entry_Interval.QUARTER_HOUR || selInterval == Entry_Interval.HOUR) {

			s = "00"+date[3];
			label = s.substring(s.length()-2);
			s = "00"+date[4];
			label += ":"+s.substring(s.length()-2);

		} else if(selInterval == Entry_Interval.DAY || selInterval == Entry_Interval.WEEK || selInterval == Entry_Interval.MONTH) {

			s = "00"+date[1];
			label = s.substring(s.length()-2);
			s = "00"+date[2];
			label += "/"+s.substring(s.length()-2);

		} else if(selInterval == Entry_Interval.YEAR) {

			s = "00"+date[0];
			label = "20"+s.substring(s.length()-2);

		}
		return label;
	}

	/**
	 * Gives non-empty text only at boundaries: for hour-level intervals when parts 3 and 4 are
	 * both 0 (showing parts 1 and 2), and for day, week and month when parts 1 and 2 are both 1
	 * (showing the "20"-prefixed part 0).
	 */
	public String getXAxisLabelSub(final long timestamp) {
		String label = "";
		String s = "";

        int[] date = DateTime.extractAllFromDateTime(timestamp);

		if(selInterval == Entry_Interval.QUARTER_HOUR || selInterval == Entry_Interval.HOUR) {

			if(date[3]==0 && date[4]==0) {
				s = "00" + date[1];
				label = s.substring(s.length() - 2);
				s = "00" + date[2];
				label += "/" + s.substring(s.length() - 2);
			}

		} else if(selInterval == Entry_Interval.DAY || selInterval == Entry_Interval.WEEK || selInterval == Entry_Interval.MONTH) {

			if(date[2]==1 && date[1]==1) {
				s = "00" + date[0];
				label = "20" + s.substring(s.length() - 2);
			}

		}
		return label;
	}

}
