/*
 * Draws wind per slot as arrows. Each set entry gets an arrow rotated by values[1] degrees and its
 * values[0] number as text, all on one row at the y of the middle of the data range. Entries whose
 * values[0] is zero get the text but no arrow. The y axis is reduced to a units label, and x
 * positions use an even slot width that overrides the base getX.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class SmallVectorChart extends SmallChart {

    public SmallVectorChart(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init_vector();
    }

    public SmallVectorChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init_vector();
    }

    public SmallVectorChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        init_vector();
    }

    public SmallVectorChart(Context context) {
        super(context);

        init_vector();
    }

    private void init_vector(){
        // Every constructor sets the top spacing to 20 after the base constructor returns.
        TOP_AXIS_SPACE = 20;
    }

    /**
     * Slots have equal integer width: with viewWidth 700 and 7 entries each slot is 100, so entry
     * 3 sits at 300 + MARGINS + LEFT_AXIS_SPACE. An entry count of zero makes the integer division
     * throw ArithmeticException.
     */
    @Override
    public int getX(int i) {
        return i * ((this.viewWidth) / dataManager.getDisplayEntriesCount()) + MARGINS + LEFT_AXIS_SPACE;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;
        if (dataManager == null) {
            return;
        }
        drawAxis();
        createPath();
    }


    @Override
    public void drawAxis(){
        drawXAxis();
        drawYAxis();
    }
    @Override
    public void drawYAxis() {
        // Only the units text is drawn, three tick sizes left of the margin edge and one and a
        // half text heights below the y of the range maximum.
        int labelX = LEFT_AXIS_SPACE + MARGINS - TICK_SIZE * 3;
        int labelY = (int)(getY(dataManager.getRangeAtIndex(1)) + mPaintXGrid.getTextSize() * 3 / 2);

        canvas.drawText(mUnits, labelX, labelY, mPaintXGrid);
    }

    protected void createPath() {

        int min = dataManager.getRangeAtIndex(0);
        int max = dataManager.getRangeAtIndex(1);
        // Integer midpoint of the range: for min 10 and max 21, (11 / 2) + 10 gives 15.
        int midpoint = (max - min) / 2 + min;

        // All arrows are drawn in this first loop and all numbers in the second, so no arrow
        // covers a neighbour's text.
        for(int i = 0; i < chart_entries.length; i++){
            if(chart_entries[i].isset && chart_entries[i].values[0] != 0) {
                createPath(chart_entries[i].values[1], getXAxis(i), getY(midpoint));
            }
        }
        for(int i = 0; i < chart_entries.length; i++){
            if(chart_entries[i].isset) {
                drawText(chart_entries[i].values[0], getXAxis(i), getY(midpoint));
            }
        }
    }

    /**
     * The colour is reset to DEFAULT_DARK_COLOR on every call, and the baseline drops a third of
     * mPaintYGrid's text size to centre the text on cY. Because value is a double, 12 prints as
     * "12.0".
     */
    protected void drawText(double value, int cX, int cY){
        mPaintVector.setColor(DEFAULT_DARK_COLOR);
        canvas.drawText(String.valueOf(value) , cX, cY + mPaintYGrid.getTextSize() / 3,  mPaintVector);
    }

    /**
     * A seven-point arrow in pixels around (cX, cY): a shaft from y -30 to -15 with half-width 15,
     * a head at y -15 with half-width 30, and the tip at (0, 30); a scalesize of 1 keeps these
     * sizes as written.
     */
    protected void createPath(double angle, int cX, int cY){

        Path path = new Path();

        //get x, y pos
        double c = Math.PI * angle / 180;

        float scalesize = 1;
        float[][] array = new float[][]{
                { 15     * scalesize,  -30     * scalesize },
                { 15     * scalesize,  -15     * scalesize },
                { 30     * scalesize,  -15     * scalesize },
                { 0      * scalesize,  30      * scalesize },
                { -30    * scalesize,  -15     * scalesize },
                { -15    * scalesize,  -15     * scalesize },
                { -15    * scalesize,  -30     * scalesize },
        };

        //generate new coordinates
        for (int i = 0; i < array.length; i++) {
            if (array[i][0] == 0 && array[i][1] == 0) {
                array[i][0] = cX;
                array[i][1] = cY;
            }else{
                // Uses the same polar rotation as the compass marker, with pi added for negative x
                // before c is added. Example: the tip (0,30) has a sita of pi/2, so angle 0 keeps
                // it 30 px below cY, while angle 180 moves it 30 px above.
                double r = Math.sqrt(Math.pow(array[i][1], 2) + Math.pow(array[i][0], 2));
                double sita = array[i][0] != 0 ? StrictMath.atan(array[i][1] / array[i][0]) : Math.PI / 2;
                if (array[i][0] < 0) {
                    sita = sita + Math.PI;
                }
                sita += c;

                double sin_sita = Math.sin(sita);
                double cos_sita = Math.cos(sita);

                double y = cY + r * sin_sita;
                double x = cX + r * cos_sita;

                array[i][0] = (int)x;
                array[i][1] = (int)y;
            }
        }
        //set path
        path.moveTo(array[0][0], array[0][1]);
        path.lineTo(array[1][0], array[1][1]);
        path.lineTo(array[2][0], array[2][1]);
        path.lineTo(array[3][0], array[3][1]);
        path.lineTo(array[4][0], array[4][1]);
        path.lineTo(array[5][0], array[5][1]);
        path.lineTo(array[6][0], array[6][1]);
        path.lineTo(array[0][0], array[0][1]);


        // The arrow is filled with mPaintPath, outlined with mPaintPlain, then outlined again by
        // mPaintPath once it is switched to a 6 px stroke; mPaintPath stays in that stroke style
        // afterwards.
        mPaintPath.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, mPaintPath);
        canvas.drawPath(path, mPaintPlain);
        mPaintPath.setStyle(Paint.Style.STROKE);
        mPaintPath.setStrokeWidth(6);
        canvas.drawPath(path, mPaintPath);
    }

    /**
     * Uses the same 16 sectors as the compass chart, centred on multiples of 22.5; for example,
     * 200 lies in (191.25, 213.75] and returns SSW.
     */
    public String getDirection(int d){
        return    (d <= 11.25 || d > 348.75)  ? "N" :
                    (d > 11.25   && d <=  33.75)  ? "NNE" :
                    (d > 33.75   && d <=  56.25)  ? "NE" :
                    (d > 56.25   && d <=  78.75)  ? "NEE" :
                    (d > 78.75   && d <= 101.25)  ? "E" :
                    (d > 101.25  && d <= 123.75)  ? "SEE" :
                    (d > 123.75  && d <= 146.25)  ? "SE" :
                    (d > 146.25  && d <= 168.75)  ? "SSE" :
                    (d > 168.75  && d <= 191.25)  ? "S" :
                    (d > 191.25  && d <= 213.75)  ? "SSW" :
                    (d > 213.75  && d <= 236.25)  ? "SW" :
                    (d > 236.25  && d <= 258.75)  ? "SWW" :
                    (d > 258.75  && d <= 281.25)  ? "W" :
                    (d > 281.25  && d <= 303.75)  ? "NWW" :
                    (d > 303.75  && d <= 326.25)  ? "NW" :
                    (d > 326.25  && d <= 348.75)  ? "NNW" : "";

    }

}
