/*
 * A ViewPager that ignores touch: both touch handlers return false, so it neither intercepts nor
 * consumes gestures, and swipes never change the page.
 */
package com.beltelin.weatherstation.charts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false;
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false;
    }

}
