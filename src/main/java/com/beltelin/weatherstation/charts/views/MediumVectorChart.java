/*
 * Draws a medium-sized chart that plots each set entry's values[0] as a filled area, line segments
 * and circles, and shows its values[1] above the plot as a compass label and a rotated arrow.
 * onDraw calls the steps in a fixed order so later layers cover earlier ones: filled area, axes,
 * direction labels, lines, circles, then arrows. Every step draws on the canvas that onDraw
 * stores, so they rely on being called during a draw pass. Entries whose values[0] is zero get
 * neither a direction label nor an arrow.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.beltelin.weatherstation.charts.ChartEntry;

/**
 * Vector chart view drawing values together with direction arrows
 */
public class MediumVectorChart extends MediumChart {

    public MediumVectorChart(Context context) {
        super(context);
        init(null);
    }

    public MediumVectorChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MediumVectorChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public MediumVectorChart(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }

    /**
     * Centres each point in its slot: the usable width is split evenly over the display count by
     * integer division, and half a slot, the margins, the left axis space and xOffset are added.
     * With viewWidth 600 and 12 display entries each slot is 50 px, so index 2 lands at 125 plus
     * those offsets. A display count of zero throws ArithmeticException.
     */
    @Override
    public int getX(int index) {
        int width = viewWidth / dataManager.getDisplayEntriesCount();
        return index * width + width/2 + MARGINS + LEFT_AXIS_SPACE + xOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;

        // Do nothing if there are no entries
        if (dataManager == null) {
            return;
        }

        // 0 selects values[0], which is drawn with the main paints rather than the sub paints.
        int valueColumn = 0;

        // The filled area goes first so the axes, lines, circles and arrows are painted over it.
        drawPath(valueColumn);
        drawAxis();
        drawXAxisSub();
        drawLine(valueColumn);
        drawCircle(valueColumn);

        createArrows(valueColumn);

        keepMomentum();

    }

    /**
     * Fills the area under each unbroken run of set entries as a separate shape; an unset entry
     * closes the current shape at the previous point, and the next set entry starts a new one.
     * Each shape follows the points, steps 10 px right of its last point, drops to viewHeight + 20
     * + TOP_AXIS_SPACE, crosses back to 10 px left of its first point and rises to that point's
     * height. For set entries 2 to 4 followed by an unset entry 5, the shape spans getX(2) - 10 to
     * getX(4) + 10.
     */
    protected void drawPath(int valueColumn) {
        boolean firstPointFound = false;
        int startFill = -1;
        Path path = new Path();
        for (int i = 0; i < chart_entries.length; i++) {
            if (chart_entries[i].isset) {
                if(!firstPointFound) {
                    path.moveTo(getX(i) - 10, getY(chart_entries[i].values[valueColumn]));
                    path.moveTo(getX(i), getY(chart_entries[i].values[valueColumn]));
                    firstPointFound = true;
                    // Remembers where the run starts so the closing edges can return to its left
                    // side.
                    startFill = i;
                } else {
                    path.lineTo(getX(i), getY(chart_entries[i].values[valueColumn]));
                }
            } else {
                // Only the first unset entry after a run closes a shape; further unset entries in
                // a row do nothing.
                if (firstPointFound) {
                    // complete path at previous point
                    path.lineTo(getX(i - 1), getY(chart_entries[i - 1].values[valueColumn]));
                    path.lineTo(getX(i - 1) + 10, getY(chart_entries[i - 1].values[valueColumn]));
                    path.lineTo(getX(i - 1) + 10, viewHeight + 20 + TOP_AXIS_SPACE);
                    path.lineTo(getX(startFill) - 10, viewHeight + 20 + TOP_AXIS_SPACE);
                    path.lineTo(getX(startFill) - 10, getY(chart_entries[startFill].values[valueColumn]));
                    // A column above 0 is filled with the sub paint, column 0 with the main paint.
                    if (valueColumn > 0) {
                        canvas.drawPath(path, mPaintSubPath);
                    } else {
                        canvas.drawPath(path, mPaintPath);
                    }
                    // restart path
                    path = new Path();
                    firstPointFound = false;
                }
            }
        }
        // A run that reaches the last entry is not closed inside the loop, so it is closed here
        // with the same edges.
        if (firstPointFound && chart_entries.length > 0) {
            // complete point at last entry
            path.lineTo(getX(chart_entries.length - 1), getY(chart_entries[chart_entries.length - 1].values[valueColumn]));
            path.lineTo(getX(chart_entries.length - 1) + 10, getY(chart_entries[chart_entries.length - 1].values[valueColumn]));

            path.lineTo(getX(chart_entries.length - 1) + 10, viewHeight + 20 + TOP_AXIS_SPACE);
            path.lineTo(getX(startFill) - 10, viewHeight + 20 + TOP_AXIS_SPACE);
            path.lineTo(getX(startFill) - 10, getY(chart_entries[startFill].values[valueColumn]));

            if (valueColumn > 0) {
                canvas.drawPath(path, mPaintSubPath);
            } else {
                canvas.drawPath(path, mPaintPath);
            }
        }
    }

    /**
     * Writes the compass label for values[1] of each set entry at its point's x, above the plot at
     * 20 + TOP_AXIS_SPACE minus one text height. This reads dataManager.getEntries() directly
     * rather than chart_entries.
     */
    public void drawXAxisSub() {

        ChartEntry[] entries=dataManager.getEntries();

        for(int i=0; i<entries.length; i++) {

            if (entries[i].isset) {

                if (entries[i].values[0] != 0) {
                    canvas.drawText(getDirection(entries[i].values[1]), getX(i), 20 + TOP_AXIS_SPACE - mPaintXGrid.getTextSize(), mPaintXGrid);
                }

            }

        }

    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Draw lines
    */
    protected void drawLine(int valueColumn) {
        // Tracks whether the previous entry was set, so a segment is drawn only between two
        // neighbouring set entries and any unset entry breaks the line.
        boolean drawFilled = false;
        for (int i = 0; i < chart_entries.length; i++) {
            if (chart_entries[i].isset) {
                if (drawFilled) {
                    // Each segment is drawn first with mPaintPlain and then again with the main or
                    // sub line paint on top of it.
                    canvas.drawLine(getX(i - 1), getY(chart_entries[i - 1].values[valueColumn]), getX(i), getY(chart_entries[i].values[valueColumn]), mPaintPlain);
                    if (valueColumn > 0) {
                        canvas.drawLine(getX(i - 1), getY(chart_entries[i - 1].values[valueColumn]), getX(i), getY(chart_entries[i].values[valueColumn]), mPaintSubLine);
                    } else {
                        canvas.drawLine(getX(i - 1), getY(chart_entries[i - 1].values[valueColumn]), getX(i), getY(chart_entries[i].values[valueColumn]), mPaintLine);
                    }
                }
                drawFilled = true;
            } else {
                drawFilled = false;
            }
        }
    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Draw data point indicating circles
    */
    protected void drawCircle(int valueColumn) {

        ChartEntry[] entries=dataManager.getEntries();

            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isset) {
                    // The plain circle has a radius 3 px larger and is drawn first, leaving a 3 px
                    // band of mPaintPlain around the coloured circle drawn next.
                    canvas.drawCircle(getX(i), getY(entries[i].values[valueColumn]), CIRCLE_RADIUS + 3, mPaintPlain);
                    if (valueColumn > 0) {
                        canvas.drawCircle(getX(i), getY(entries[i].values[valueColumn]), CIRCLE_RADIUS, mPaintSubLine);
                    } else {
                        canvas.drawCircle(getX(i), getY(entries[i].values[valueColumn]), CIRCLE_RADIUS, mPaintLine);
                    }
                }

            }

    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Draw direction arrows
    */
    protected void createArrows(int valueColumn) {

        // Reads isset from dataManager.getEntries() but the values from chart_entries at the same
        // index, so both arrays must hold the same entries in the same order. Each arrow is
        // centred on its point's x, halfway down TOP_AXIS_SPACE, and values[1] gives its rotation
        // in degrees.
        ChartEntry[] entries=dataManager.getEntries();

        for(int i=0; i<entries.length; i++) {
            if(entries[i].isset) {
                if(chart_entries[i].values[0] != 0) {
                    createPath(chart_entries[i].values[1],getX(i), TOP_AXIS_SPACE/2);
                }
            }
        }

    }

    /**
     * Builds a seven-point arrow around (0, 0) whose tip (0, 20) points towards positive y, which
     * is down on the canvas. It rotates every point by angle degrees, moves it to (x, y) and draws
     * the outline in three passes. For angle 90 the tip has radius 20 at 90 degrees, turns to 180
     * degrees and lands at (x - 20, y), so the arrow points left.
     */
    protected void createPath(double angle, int x, int y)
    {
        Path path = new Path();
        double rotation = angle * Math.PI / 180;

        float[][] points = new float[7][2];
        points[0][0] = 10f; points[0][1] = -20f;   // 0
        points[1][0] = 10f; points[1][1] = -10f;   // 1
        points[2][0] = 20f; points[2][1] = -10f;   // 2
        points[3][0] = 0;  points[3][1] = 20f;    // 3
        points[4][0] = -20; points[4][1] = -10f;   // 4
        points[5][0] = -10; points[5][1] = -10f;   // 5
        points[6][0] = -10; points[6][1] = -20f;   // 6

        // Rotate every point about the center
        for(int i=0; i<points.length; i++)
        {

            // A point at the origin has no angle, so it is placed on the centre directly.
            if(points[i][0] == 0 && points[i][1] == 0)
            {
                points[i][0] = x;
                points[i][1] = y;
            }
            else
            {

                double hipotenusa = Math.sqrt(Math.pow(points[i][1],2) + Math.pow(points[i][0],2));
                double sudut;
                // atan(y/x) cannot be used when x is 0, as for the tip; 90 degrees fits that point
                // because its y is positive.
                if(points[i][0] == 0){sudut = 90*Math.PI/180;}
                else{
                    sudut = StrictMath.atan((points[i][1]/points[i][0]));
                }

                // atan only covers points with positive x, shift by 180 degrees for negative x
                if(points[i][0] < 0){sudut = sudut + (180*Math.PI/180);}

                // For point 4 (-20, -10): atan(0.5) is about 26.57 degrees, and adding 180 gives
                // 206.57. With radius about 22.36 that maps back to (-20, -10) at zero rotation.
                double newSudut = sudut + rotation;

                double yt = hipotenusa * Math.sin(newSudut);
                double xt = hipotenusa * Math.cos(newSudut);

                // The cast drops the fraction, so rotated corners snap to whole pixels.
                points[i][0] = (int) (x + xt);
                points[i][1] = (int) (y + yt);

            }

        }

        path.moveTo(  points[0][0], points[0][1] );
        path.lineTo(  points[1][0], points[1][1] );
        path.lineTo(  points[2][0], points[2][1] );
        path.lineTo(  points[3][0], points[3][1] );
        path.lineTo(  points[4][0], points[4][1] );
        path.lineTo(  points[5][0], points[5][1] );
        path.lineTo(  points[6][0], points[6][1] );
        path.lineTo(  points[0][0], points[0][1] );

        // The style is set back to FILL_AND_STROKE here because the last pass leaves the paint in
        // STROKE. The 6 px width set below stays on the paint, so from the second arrow on, the
        // fill pass also strokes at 6 px.
        mPaintArrowPath.setColor(mGraphColor);
        mPaintArrowPath.setStyle(Paint.Style.FILL_AND_STROKE);

        mPaintArrowFill.setStyle(Paint.Style.STROKE);

        // Passes in order: filled shape in mGraphColor, outline with mPaintArrowFill, then a 6 px
        // outline with mPaintArrowPath.
        canvas.drawPath( path, mPaintArrowPath);
        canvas.drawPath( path, mPaintArrowFill);

        mPaintArrowPath.setStyle(Paint.Style.STROKE);
        mPaintArrowPath.setStrokeWidth(6f);
        canvas.drawPath( path, mPaintArrowPath);

    }

    /**
     * Maps a bearing in degrees to one of 16 compass points, each covering 22.5 degrees centred on
     * its heading, with N spanning 348.75 through 0 to 11.25. Anything at or below 11.25
     * (including negatives) or above 348.75 (including values past 360) gives N. As d is an int,
     * every value falls in exactly one branch and the empty default is not returned; for example,
     * 200 lies in (191.25, 213.75] and gives SSW.
     */
    public String getDirection(int d) {

        String direction = "";

        if(d<=11.25 || d>348.75) {
            direction = "N";
        } else if(d>11.25 && d<=33.75) {
            direction = "NNE";
        } else if(d>33.75 && d<=56.25) {
            direction = "NE";
        } else if(d>56.25 && d<=78.75) {
            direction = "ENE";
        } else if(d>78.75 && d<=101.25) {
            direction = "E";
        } else if(d>101.25 && d<=123.75) {
            direction = "ESE";
        } else if(d>123.75 && d<=146.25) {
            direction = "SE";
        } else if(d>146.25 && d<=168.75) {
            direction = "SSE";
        } else if(d>168.75 && d<=191.25) {
            direction = "S";
        } else if(d>191.25 && d<=213.75) {
            direction = "SSW";
        } else if(d>213.75 && d<=236.25) {
            direction = "SW";
        } else if(d>236.25 && d<=258.75) {
            direction = "WSW";
        } else if(d>258.75 && d<=281.25) {
            direction = "W";
        } else if(d>281.25 && d<=303.75) {
            direction = "WNW";
        } else if(d>303.75 && d<=326.25) {
            direction = "NW";
        } else if(d>326.25 && d<=348.75) {
            direction = "NNW";
        }

        return direction;

    }

}
