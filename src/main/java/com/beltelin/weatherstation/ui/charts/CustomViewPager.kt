/*
 * A ViewPager that ignores touch input, so swipes never change the page and page changes must come
 * from code.
 */
package com.beltelin.weatherstation.ui.charts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {
    private var isPagingEnabled: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setPagingEnabled(b: Boolean) {
        isPagingEnabled = b
    }

    /**
     * Returning false here lets child views receive the touch events.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
