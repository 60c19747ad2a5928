/*
 * Splits a packed stamp whose last twelve digits read YYMMDDhhmmss into fields, and counts days as
 * YearToDays plus MonthToDays plus day of month.
 */
package com.beltelin.weatherstation.data;

public class DateTime {

	public static int[] extractAllFromDateTime(Long datetimestamp) {
		int[] dt_array = {0,0,0,0,0,0};
		// Digits above the twelfth are dropped: 230415123045 gives 23, 4, 15, 12, 30, 45. A null
		// stamp throws on unboxing.
		int date = (int) (datetimestamp/1000000%1000000);
		int time = (int) (datetimestamp%1000000);
		dt_array[0] = date/10000%100; // Year
		dt_array[1] = date/100%100; // Month
		dt_array[2] = date%100; // Day
		dt_array[3] = time/10000%100; // Hour
		dt_array[4] = time/100%100; // Minutes
		dt_array[5] = time%100; // Seconds

		return dt_array;
	}
	
	public static int DateTimeStampToDays(Long datetimestamp) {
		int[] dt_array = {0,0,0};
		int date = (int) (datetimestamp/1000000%1000000);
		dt_array[0] = date/10000%100; // Year
		dt_array[1] = date/100%100; // Month
		dt_array[2] = date%100; // Day
		
		int days = 0;
		int daysFromYears = YearToDays(dt_array[0]);
		days += daysFromYears;
		int daysFromMonths = MonthToDays(dt_array[0], dt_array[1]);
		days += daysFromMonths;
		days += dt_array[2];
		
		return days;
	}
	
	public static int YearToDays(int years) {
		if(years <= 0) {
			return 0;
		}
		
		int days = 0;
		// Counts years 0 through years-1, so year 0 counts as leap: YearToDays(2) is 366+365=731.
		for(int i=0; i<years; i++) {
			if(i%4 ==0 && (i%100!=0 || i%400==0) ) {
				days += 366;
			} else {
				days += 365;
			}
		}
		
		return days;
	}
	
	public static int MonthToDays(int year, int month) {
		int[] daysinmonths = {31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
		
		int days = 0;
		if(month >= 2 && month <= 12) {
			// Index month-2 holds the days before that month, so March reads 59; January adds
			// nothing here.
			days += daysinmonths[month-2];
		}
		
		if(month > 2 && year%4==0 && (year%100!=0 || year%400== 0)) {
			days += 1;
		}
		return days;
	}
	
}
