/*
 * Contract for handlers that accept a DateTimeChangeEvent through one callback.
 */
package com.beltelin.weatherstation.events;

public interface IDateTimeChangeEventHandler {

    void callback(DateTimeChangeEvent event);
}
