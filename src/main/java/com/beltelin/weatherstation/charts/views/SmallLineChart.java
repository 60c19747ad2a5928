/*
 * Plots one series from chart_entries as a line chart with a filled area under it, using values[0]
 * of each entry as its height. Entries whose isset is false split the series into separate runs:
 * each run gets its own filled shape and line, with a gap left between runs. onDraw paints in
 * layers: area first, then axes, line segments and point circles on top. After the base drawing,
 * nothing more is drawn until a dataManager is set.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

public class SmallLineChart extends SmallChart {

    public SmallLineChart(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(attrs);
    }

    public SmallLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    public SmallLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public SmallLineChart(Context context) {
        super(context);

        init(null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;
        if (dataManager == null) {
            return;
        }

        drawPath();
        drawAxis();
        drawLine();
        drawCircle();
    }

    /**
     * Builds one closed shape per run of set entries and fills it with mPaintPath as soon as the
     * run ends, so runs never join across a gap. Example: with entries 2 to 4 set and entry 5
     * unset, the shape starts 10 px left of entry 2, passes 3 and 4, and at i = 5 is closed 10 px
     * right of entry 4.
     */
    public void drawPath(){
        Path path = new Path();

        int start_pos = -1;
        for(int i = 0; i < chart_entries.length; i++){
            if(chart_entries[i].isset) {
                if(start_pos == -1){
                    path.moveTo(getXAxis(i) - 10, getY(chart_entries[i].values[0]));
                    start_pos = i;
                }else {
                    path.lineTo(getXAxis(i), getY(chart_entries[i].values[0]));
                }
            }else{
                // Closing goes 10 px right of the last point, down to y = viewHeight + 20, back to
                // 10 px left of the first point, then up to the first point's height.
                if(start_pos != -1) {
                    //end - 1
                    int end_pos = i - 1;
                    int start = getXAxis(end_pos) + 10;
                    int end = getXAxis(start_pos) - 10;

                    path.lineTo(start, getY(chart_entries[end_pos].values[0]));
                    path.lineTo(start, viewHeight + 20);
                    path.lineTo(end, viewHeight + 20);
                    path.lineTo(end, getY(chart_entries[start_pos].values[0]));

                    canvas.drawPath(path, mPaintPath);

                    //reset values
                    start_pos = -1;
                    path = new Path();
                }
            }
        }
        //if end position have not been created, do it now
        if(start_pos != -1){
            // A run still open after the loop reaches the last entry; it is closed using the entry
            // at getDisplayEntriesCount() - 1 as its last point.
            int start = getXAxis(dataManager.getDisplayEntriesCount() - 1) + 10;
            int end = getXAxis(start_pos) - 10;

            path.lineTo(start, getY(chart_entries[dataManager.getDisplayEntriesCount() - 1].values[0]));
            path.lineTo(start, viewHeight + 20);
            path.lineTo(end, viewHeight + 20);
            path.lineTo(end, getY(chart_entries[start_pos].values[0]));

            canvas.drawPath(path, mPaintPath);
        }
    }

    /**
     * Draws a segment from each set entry back to the previous one when both are set; an unset
     * entry resets started, so no segment crosses the gap. Each segment is drawn with mPaintPlain
     * first and mPaintLine over it.
     */
    protected void drawLine() {
        boolean started = false;

        for(int i = 0; i < chart_entries.length; i++){
            if(chart_entries[i].isset) {
                if (started) {
                    canvas.drawLine(getXAxis(i - 1), getY(chart_entries[i - 1].values[0]), getXAxis(i), getY(chart_entries[i].values[0]), mPaintPlain);
                    canvas.drawLine(getXAxis(i - 1), getY(chart_entries[i - 1].values[0]), getXAxis(i), getY(chart_entries[i].values[0]), mPaintLine);
                } else {
                    started = true;
                }
            }else{
                //reset for next line again
                started = false;
            }
        }
    }

    /**
     * Each set point gets a mPaintPlain disc 3 px larger in radius with a mPaintLine disc inside
     * it, leaving a 3 px ring around the point.
     */
    protected void drawCircle() {
        for(int i = 0; i < chart_entries.length; i++){
            if(chart_entries[i].isset) {
                canvas.drawCircle(getXAxis(i), getY(chart_entries[i].values[0]), CIRCLE_RADIUS + 3, mPaintPlain);
                canvas.drawCircle(getXAxis(i), getY(chart_entries[i].values[0]), CIRCLE_RADIUS, mPaintLine);
            }
        }
    }

}
