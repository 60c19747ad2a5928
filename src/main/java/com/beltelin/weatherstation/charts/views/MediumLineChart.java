/*
 * A MediumChart subclass that plots up to two series from each entry's values array as filled
 * areas, connecting lines and point markers. getX is overridden to slot centers so points line up
 * with the x-axis ticks. Entries whose isset is false split a series into separate runs, each
 * filled and drawn on its own. When the manager reports getUpdateFirstLineOnly, each draw method
 * skips the second series.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

public class MediumLineChart extends MediumChart {

    //---------------------------------------------------
    // Data Attributes
    //---------------------------------------------------

    private boolean two_lines = true;

    //---------------------------------------------------
    // Constructors
    //---------------------------------------------------

    // Default Constructor
    public MediumLineChart(Context context) {
        super(context);
        init(null);
    }

    public MediumLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MediumLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public MediumLineChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    //---------------------------------------------------
    // Resize Functions
    //---------------------------------------------------

    @Override
    public int getX(int index){
        // Same result as getXAxis, so markers sit on the axis ticks.
        int width = viewWidth / dataManager.getDisplayEntriesCount();
        return ((width * index) + (width / 2) + MARGINS + LEFT_AXIS_SPACE + xOffset);
    }

    //---------------------------------------------------
    // Draw Functions
    //---------------------------------------------------

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Perform Draw
        canvas = c;
        if(dataManager==null){ return; }
        // The areas are filled before the axis, so grid lines show over them. Lines and circles
        // come after and cover the grid, the second series' over the first's.
        drawPath(0);
        if(two_lines){ drawPath(1); }
        drawAxis();
        drawLine(0);
        drawCircle(0);
        if(two_lines){
            drawLine(1);
            drawCircle(1);
        }
        keepMomentum();
    }

    /**
     * Builds one closed shape per run of set entries: along the values, down to the plot bottom at
     * MARGINS + viewHeight, and back to the run start, widened by CIRCLE_RADIUS on each side so
     * the fill reaches under the end markers. The value argument picks the series index in values.
     */
    protected void drawPath(int value){
        Path arrow = new Path();
        // Only series 0 is drawn when the manager asks for the first line only.
        if(dataManager.getUpdateFirstLineOnly()&&value!=0){ return; }
        int startIndex = -1;
        for(int n=0;n<this.chart_entries.length;n++){
            if(chart_entries[n].isset){
                if(startIndex==-1){
                    // New MovingPath
                    arrow.moveTo(getX(n)-CIRCLE_RADIUS, getY(chart_entries[n].values[value]));
                    arrow.moveTo(getX(n), getY(chart_entries[n].values[value]));
                    startIndex = n;
                } else {
                    // Continue Path
                    arrow.lineTo(getX(n), getY(chart_entries[n].values[value]));
                }
            } else {
                // An unset entry closes the open run at the previous entry: for set, set, unset,
                // set, one area covers entries 0 and 1 and a new run starts at 3.
                if(startIndex!=-1){
                    arrow.lineTo(getX(n-1), getY(chart_entries[n-1].values[value]));
                    arrow.lineTo(getX(n-1)+CIRCLE_RADIUS, getY(chart_entries[n-1].values[value]));
                    arrow.lineTo(getX(n-1)+CIRCLE_RADIUS, MARGINS + viewHeight);
                    arrow.lineTo(getX(startIndex)-CIRCLE_RADIUS, MARGINS + viewHeight);
                    arrow.lineTo(getX(startIndex)-CIRCLE_RADIUS, getY(chart_entries[startIndex].values[value]));
                    // Draw
                    if(value>0){
                        canvas.drawPath(arrow, mPaintSubPath);
                    } else {
                        canvas.drawPath(arrow, mPaintPath);
                    }
                    // Reset
                    arrow = new Path();
                    startIndex = -1;
                }
            }
        }
        // Closes a run that reaches the last entry, which the loop leaves open.
        if(startIndex!=-1&&this.chart_entries.length>0){
            arrow.lineTo(getX(this.chart_entries.length-1), getY(chart_entries[this.chart_entries.length-1].values[value]));
            arrow.lineTo(getX(this.chart_entries.length-1)+CIRCLE_RADIUS, getY(chart_entries[this.chart_entries.length-1].values[value]));
            arrow.lineTo(getX(this.chart_entries.length-1)+CIRCLE_RADIUS, MARGINS + viewHeight);
            arrow.lineTo(getX(startIndex)-CIRCLE_RADIUS, MARGINS + viewHeight);
            arrow.lineTo(getX(startIndex)-CIRCLE_RADIUS, getY(chart_entries[startIndex].values[value]));
            // Draw
            if(value>0){
                canvas.drawPath(arrow, mPaintSubPath);
            } else {
                canvas.drawPath(arrow, mPaintPath);
            }
        }
    }

    /**
     * Draws segments only between neighboring set entries, so gaps leave breaks; each segment is
     * drawn first as a wider background-colored halo, then in the series color.
     */
    protected void drawLine(int value){
        if(dataManager.getUpdateFirstLineOnly()&&value!=0){ return; }
        boolean lastSet = false;
        for(int n=0;n<this.chart_entries.length;n++){
            if(chart_entries[n].isset){
                if(!lastSet){
                    lastSet = true;
                } else {
                    canvas.drawLine(getX(n-1), getY(chart_entries[n-1].values[value]), getX(n), getY(chart_entries[n].values[value]), mPaintPlain);
                    if(value>0){
                        canvas.drawLine(getX(n-1), getY(chart_entries[n-1].values[value]), getX(n), getY(chart_entries[n].values[value]), mPaintSubLine);
                    } else {
                        canvas.drawLine(getX(n-1), getY(chart_entries[n-1].values[value]), getX(n), getY(chart_entries[n].values[value]), mPaintLine);
                    }
                }
            } else {
                lastSet = false;
            }
        }
    }

    /**
     * Each set entry gets a background disc of CIRCLE_RADIUS + 3 and then a series-colored disc;
     * the paints keep Android's default fill style.
     */
    protected void drawCircle(int value){
        if(dataManager.getUpdateFirstLineOnly()&&value!=0){ return; }
        for(int n=0;n<this.chart_entries.length;n++){
            if(chart_entries[n].isset){
                canvas.drawCircle(getX(n), getY(chart_entries[n].values[value]), CIRCLE_RADIUS+3, mPaintPlain);
                if(value>0){
                    canvas.drawCircle(getX(n), getY(chart_entries[n].values[value]), CIRCLE_RADIUS, mPaintSubLine);
                } else {
                    canvas.drawCircle(getX(n), getY(chart_entries[n].values[value]), CIRCLE_RADIUS, mPaintLine);
                }
            }
        }
    }
}
