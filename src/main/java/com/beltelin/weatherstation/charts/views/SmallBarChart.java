/*
 * Draws a small bar chart: each set entry's values[0] becomes a bar that fills its x slot from the
 * value's height down to the x axis, topped by a line. onDraw draws the axes, then the bars, then
 * the top lines, so each layer covers the one before, and it draws nothing until a data manager is
 * set.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * BarChart View extends SmallChart View
 */
public class SmallBarChart extends SmallChart {

    public SmallBarChart(Context context) {
        super(context);
        init(null);
    }

    public SmallBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SmallBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public SmallBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;

        // Do nothing if there are no entries
        if (dataManager == null) {
            return;
        }

        // Setup drawing details
        drawAxis();
        drawBars();
        drawLine();
    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Draw bar values
    */
    protected void drawBars() {
        // SmallChart.getX returns a slot's left edge, so each bar runs from 10 px right of its own
        // edge to 10 px left of the next slot's edge. With viewWidth 600 and 12 display entries,
        // slots are 50 px and bar 2 spans x 180 to 210 with the base margins. The bottom,
        // viewHeight + MARGINS, is the x axis line.
        for (int i = 0; i < chart_entries.length; i++) {
            if (chart_entries[i].isset) {
                canvas.drawRect(getX(i)+BAR_MARGIN, getY(chart_entries[i].values[0]), getX(i+1)-BAR_MARGIN, viewHeight + MARGINS, mPaintPath);
            }
        }
    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Draw lines
    */
    protected void drawLine() {
        // Draws each bar's top edge twice, first with mPaintPlain and then with mPaintLine over
        // it.
        for (int i = 0; i < chart_entries.length; i++) {
            if (chart_entries[i].isset) {
                canvas.drawLine(getX(i)+BAR_MARGIN, getY(chart_entries[i].values[0]), getX(i+1)-BAR_MARGIN, getY(chart_entries[i].values[0]), mPaintPlain);
                canvas.drawLine(getX(i)+BAR_MARGIN, getY(chart_entries[i].values[0]), getX(i+1)-BAR_MARGIN, getY(chart_entries[i].values[0]), mPaintLine);
            }
        }
    }

}
