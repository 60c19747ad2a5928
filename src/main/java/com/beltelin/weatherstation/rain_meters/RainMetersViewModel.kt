/*
 * Holds one LiveData string with fixed placeholder text, read-only through text while the mutable
 * copy stays private.
 */
package com.beltelin.weatherstation.rain_meters

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class RainMetersViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is rainmeters Fragment"
    }
    val text: LiveData<String> = _text
}
