package com.beltelin.weatherstation.details

import androidx.lifecycle.ViewModel

/**
 * The details screen keeps no state of its own here; it reads everything from rainmeter_list.
 */
class DetailsViewModel : ViewModel()
