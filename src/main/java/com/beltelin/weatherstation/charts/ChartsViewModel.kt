/*
 * Keeps a section index in MutableLiveData and exposes text, a LiveData string mapped from it that
 * changes each time setIndex stores a new index.
 */
package com.beltelin.weatherstation.charts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

class ChartsViewModel : ViewModel() {

    private val _index = MutableLiveData<Int>()
    val text: LiveData<String> = Transformations.map (_index) {
        "Hello world from section: $it"
    }

    fun setIndex(index: Int) {
        _index.value = index
    }
}
