/*
 * Callback contract delivering a changed date and hour as separate integers.
 */
package com.beltelin.weatherstation.events;

public interface DateTimeChangeEvent {

    public void onDateTimeChanged(int year, int month, int day, int hour);
}
