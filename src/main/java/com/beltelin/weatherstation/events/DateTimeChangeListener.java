/*
 * No-op implementation of DateTimeChangeEvent; onDateTimeChanged ignores every argument.
 */
package com.beltelin.weatherstation.events;

public class DateTimeChangeListener implements DateTimeChangeEvent {

    @Override
    public void onDateTimeChanged(int year, int month, int day, int hour) {

    }
}
