/*
 * Draws a 16-point wind compass: a ring of small kite markers 22.5 degrees apart around the view
 * centre, with the wind speed and a compass label as text beside the centre. setDirection stores a
 * bearing and maps it to a 16-point label. onDraw later uses that label to pick the single marker
 * to fill, so a new direction shows from the next draw. The speed is held in the public value
 * field; while it is zero or below, no marker is filled and no label is printed. Geometry fields
 * (viewCenterX, viewRadius, viewSize) and the paints come from SmallChart.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class SmallCompassChart extends SmallChart {

    /**
     * Wind speed shown as text; any value above zero also turns on the filled marker and the
     * direction label.
     */
    public int value = 0;
    /**
     * Bearing in degrees last passed to setDirection; drawing reads compass_dir instead of this
     * field.
     */
    public int direction = 0;
    /**
     * 16-point label set by setDirection; drawPath compares it with == against the same string
     * literals, which matches because Java interns literals and setDirection only assigns
     * literals.
     */
    public String compass_dir = "N";

    public SmallCompassChart(Context context) {
        super(context);
        this_init();
        init(null);
    }

    public SmallCompassChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this_init();
        init(attrs);
    }

    public SmallCompassChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this_init();
        init(attrs);
    }

    public SmallCompassChart(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this_init();
        init(attrs);
    }

    /**
     * Sets the left axis margin to zero, as the compass draws no axis; each constructor runs this
     * before init(attrs).
     */
    public void this_init(){
        LEFT_AXIS_SPACE = 0;
    }

    /**
     * Splits the circle into 16 sectors 22.5 degrees wide, each centred on a multiple of 22.5. For
     * example, 30 falls in (11.25, 33.75] and gives NNE, and 350 is above 348.75 so it wraps to N;
     * negative values also give N through the first test.
     */
    public void setDirection(int direction) {
        this.direction = direction;
        compass_dir =   (direction <= 11.25 || direction > 348.75)  ? "N" :
                (direction > 11.25   && direction <=  33.75)  ? "NNE" :
                        (direction > 33.75   && direction <=  56.25)  ? "NE" :
                                (direction > 56.25   && direction <=  78.75)  ? "ENE" :
                                        (direction > 78.75   && direction <= 101.25)  ? "E" :
                                                (direction > 101.25  && direction <= 123.75)  ? "ESE" :
                                                        (direction > 123.75  && direction <= 146.25)  ? "SE" :
                                                                (direction > 146.25  && direction <= 168.75)  ? "SSE" :
                                                                        (direction > 168.75  && direction <= 191.25)  ? "S" :
                                                                                (direction > 191.25  && direction <= 213.75)  ? "SSW" :
                                                                                        (direction > 213.75  && direction <= 236.25)  ? "SW" :
                                                                                                (direction > 236.25  && direction <= 258.75)  ? "WSW" :
                                                                                                        (direction > 258.75  && direction <= 281.25)  ? "W" :
                                                                                                                (direction > 281.25  && direction <= 303.75)  ? "WNW" :
                                                                                                                        (direction > 303.75  && direction <= 326.25)  ? "NW" :
                                                                                                                                (direction > 326.25  && direction <= 348.75)  ? "NNW" : "";


    }

    /**
     * Returns before drawing anything until a dataManager is present. The stroke paints are set up
     * again on every draw, then the markers are drawn first so the speed and label text land on
     * top of them.
     */
    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        if (dataManager == null) {
            return;
        }

        // mPaintPath outlines every marker: a 6 px stroke in the graph colour with no shader.
        mPaintPath.setColor(mGraphColor);
        mPaintPath.setDither(false);
        mPaintPath.setShader(null);
        mPaintPath.setStrokeWidth(6);
        mPaintPath.setStyle(Paint.Style.STROKE);

        mPaintDirection.setColor(mGraphColor);
        mPaintDirection.setStyle(Paint.Style.FILL_AND_STROKE);

        drawPath();
        drawValue();
        drawDirection();
    }

    /**
     * The speed sits 20 px right of centre, with its baseline half a text height below centre; the
     * unit label sits one direction-text height above centre.
     */
    public void drawValue() {
        canvas.drawText(String.valueOf(this.value), viewCenterX + 20, viewCenterY + mPaintValue.getTextSize() / 2.0f, mPaintValue);
        canvas.drawText("km/h", viewCenterX + 20, viewCenterY - mPaintDirection.getTextSize(), mPaintDirection);
    }

    /**
     * The label goes one direction-text height under the speed's baseline, and is hidden when
     * value is zero or negative.
     */
    public void drawDirection() {
        if(this.value > 0) {
            canvas.drawText(this.compass_dir,viewCenterX + 20, viewCenterY + mPaintValue.getTextSize() / 2.0f + mPaintDirection.getTextSize(), mPaintDirection);
        }
    }

    /**
     * One marker per sector, at the sector's centre angle; only the one whose label equals
     * compass_dir gets highlight true.
     */
    public void drawPath() {
        createPath(0.0, compass_dir == "N");
        createPath(22.5, compass_dir == "NNE");
        createPath(45.0, compass_dir == "NE");
        createPath(67.5, compass_dir == "ENE");
        createPath(90.0, compass_dir == "E");
        createPath(112.5, compass_dir == "ESE");
        createPath(135.0, compass_dir == "SE");
        createPath(157.5, compass_dir == "SSE");
        createPath(180.0, compass_dir == "S");
        createPath(202.5, compass_dir == "SSW");
        createPath(225.0, compass_dir == "SW");
        createPath(247.5, compass_dir == "WSW");
        createPath(270.0, compass_dir == "W");
        createPath(292.5, compass_dir == "WNW");
        createPath(315.0, compass_dir == "NW");
        createPath(337.5, compass_dir == "NNW");
    }

    /**
     * Builds a four-corner kite anchored on the ring at the given angle, then draws it either
     * filled or only outlined.
     */
    public void createPath(double angle, boolean highlight) {

        Path path = new Path();

        //get x, y pos
        double c = Math.PI * angle / 180;
        // The anchor lies on a circle of viewRadius around the centre shifted 20 px right and
        // down; angle 0 is the top and angles grow clockwise on screen. Example: 90 gives sin 1
        // and cos 0, so the anchor is viewRadius to the right of the shifted centre, at the same
        // height.
        int cX = (int) (viewCenterX + 20 + this.viewRadius * Math.sin(c));
        int cY = (int) (viewCenterY + 20 + this.viewRadius * -1 * Math.cos(c));

        // Kite corners as offsets from the anchor before rotation: the anchor itself, two side
        // points 12 px out and 12 px down, and a tip 36 px straight down, which points toward the
        // centre when the angle is 0.
        int[][] array = new int[4][2];
        array[0][0] = 0;
        array[0][1] = 0;
        array[1][0] = 12;
        array[1][1] = 12;
        array[2][0] = 0;
        array[2][1] = 36;
        array[3][0] = -12;
        array[3][1] = 12;

        //change sizes of array
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < 2; j++) {
                // Scales the offsets by viewSize/200, so the sizes above match a 200 px view; the
                // compound assignment casts each result back to int.
                array[i][j] *= viewSize/200;
            }
        }

        //generate new coordinates
        for (int i = 0; i < array.length; i++) {
            // The anchor offset (0,0) maps straight to cX, cY and skips the polar step.
            if (array[i][0] == 0 && array[i][1] == 0) {
                array[i][0] = cX;
                array[i][1] = cY;
            }else{
                // Converts the offset to polar form. r is its length and sita its angle, with pi
                // added for negative x because atan alone only covers the right half-plane; an x
                // of 0 is taken as pi/2, which is straight down on screen.
                double r = Math.sqrt(Math.pow(array[i][1], 2) + Math.pow(array[i][0], 2));
                double sita = array[i][0] != 0 ? Math.atan(array[i][1] / array[i][0]) : Math.PI / 2;
                if (array[i][0] < 0) {
                    sita = sita + Math.PI;
                }
                // Rotating by c keeps the kite aimed at the centre. At 90 degrees the tip offset
                // (0,36) gets a sita of pi, so it lands 36 px left of the anchor.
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
        path.lineTo(array[0][0], array[0][1]);

        // The selected marker, when the speed is above zero, is filled with mPaintDirection, then
        // outlined with mPaintPlain and mPaintPath over it; every other marker gets only the
        // mPaintPath outline.
        if(highlight && this.value > 0) {
            mPaintDirection.setStyle(Paint.Style.FILL_AND_STROKE);
            this.canvas.drawPath(path, mPaintDirection);
            mPaintPlain.setStyle(Paint.Style.STROKE);
            this.canvas.drawPath(path, mPaintPlain);
            this.canvas.drawPath(path, mPaintPath);
        }else{
            this.canvas.drawPath(path, mPaintPath);
        }
    }
}
