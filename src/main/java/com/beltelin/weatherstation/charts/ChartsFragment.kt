package com.beltelin.weatherstation.charts

import android.view.View

/**
 * Top-level lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
 */
lateinit var chartsroot: View
