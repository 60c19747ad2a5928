/*
 * Draws a bar chart on top of MediumChart. Each draw pass stores the canvas, then, once a data
 * manager exists, draws the axes, one filled bar per set entry and a line across each bar's top,
 * and finally calls keepMomentum.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class MediumBarChart extends MediumChart {

    public MediumBarChart(Context context) {
        super(context);
        init(null);
    }

    public MediumBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MediumBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public MediumBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // drawBars and drawLine take no canvas argument and draw onto this field, so it must be
        // set before they run.
        this.canvas = canvas;

        if(dataManager==null)
            return;

        drawAxis();
        drawBars();
        drawLine();
        keepMomentum();

    }

    public void drawBars() {
        for(int i = 0 ; i < chart_entries.length ; i ++) {
            if(chart_entries[i].isset) {
                // Bar i spans slot i to slot i+1, inset by BAR_MARGIN on each side, from the first
                // value's y down to viewHeight + MARGINS.
                canvas.drawRect(getX(i) + BAR_MARGIN, getY(chart_entries[i].values[0]), getX(i+1) - BAR_MARGIN, viewHeight + MARGINS, mPaintPath);
            }
        }
    }

    public void drawLine() {
        for(int i = 0 ; i < chart_entries.length ; i ++) {
            if(chart_entries[i].isset) {
                // The same top segment is drawn twice, first with mPaintPlain and then with
                // mPaintLine over it.
                canvas.drawLine(getX(i)+BAR_MARGIN, getY(chart_entries[i].values[0]), getX(i+1)-BAR_MARGIN, getY(chart_entries[i].values[0]), mPaintPlain);
                canvas.drawLine(getX(i)+BAR_MARGIN, getY(chart_entries[i].values[0]), getX(i+1)-BAR_MARGIN, getY(chart_entries[i].values[0]), mPaintLine);
            }
        }
    }

}
