package com.beltelin.weatherstation.details

import androidx.lifecycle.ViewModel

/**
 * value_editor.ValueEditorFragment keeps no state of its own here; it reads everything from
 * rainmeter_list.
 */
class ValueEditorViewModel : ViewModel()
