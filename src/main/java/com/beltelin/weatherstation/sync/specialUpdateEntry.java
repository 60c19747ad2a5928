/*
 * Package-private holder of one long timestamp field, zero until set.
 */
package com.beltelin.weatherstation.sync;

class specialUpdateEntry {
    long datetimestamp = 0L;
}
