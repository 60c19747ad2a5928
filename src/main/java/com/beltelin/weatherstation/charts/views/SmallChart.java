/*
 * Base view for the small charts: it holds the entries loaded from a ChartDataManager, converts
 * entry indexes and values to pixel positions, and draws the x and y axes. init builds the shared
 * paints and styles them from XML attributes, each setDataManager overload creates a manager and
 * reloads the entries, onSizeChanged recomputes the plot area, and onDraw stores the canvas and
 * draws the axes once a manager is set. Subclasses override onDraw and reuse getX, getY, the
 * paints and the stored canvas to draw their data on top.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.beltelin.weatherstation.R;
import com.beltelin.weatherstation.charts.ChartDataManager;
import com.beltelin.weatherstation.charts.ChartDataManagerConfiguration;
import com.beltelin.weatherstation.charts.ChartEntry;
import com.beltelin.weatherstation.data.Entry_Interval;
import com.beltelin.weatherstation.data.Entry_Type;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;

/**
 * Base small chart view drawing the axes of the chart
 */
public class SmallChart extends View {

    public static final int STANDARD_SIZE = 200;
    public static final int DEFAULT_HEIGHT = 200;
    public static final int  GRAPH_TEXT_SIZE = 20;

    public static final int MARGINS=20;
    public static final int STROKE=6;
    public static final int STROKE_OFFSET=STROKE/2;
    public static final int CIRCLE_RADIUS = 10;
    public static final int BAR_MARGIN = 10;

    /**
     * Created by init_paint and styled in init and onSizeChanged; subclasses draw with them.
     */
    public Paint mPaintPlain, mPaintLine, mPaintPath, mPaintXGrid, mPaintYGrid;
    public Paint mPaintDirection, mPaintVector, mPaintValue;

    /**
     * Starts empty and is replaced by setEntries with the manager's entries.
     */
    public ChartEntry[] chart_entries = new ChartEntry[0];

    public static final boolean INCLUDE_VERTICAL_GRID_LINES = false;

    /**
     * Extra space above the plot that getY adds to every y; it stays 0 here.
     */
    public int TOP_AXIS_SPACE = 0;
    public int BOTTOM_AXIS_SPACE = MARGINS;
    public int LEFT_AXIS_SPACE = 50;
    public int LEFT_AXIS_TICKS = 3;
    public int TICK_SIZE = 10;

    public static final int DEFAULT_BACKGROUND_COLOR = 0xffeeeeee;
    public static final int DEFAULT_GRAPH_COLOR = 0xff0000ff;
    public static final int DEFAULT_GRID_COLOR = 0xffc0c0c0;
    public static final int DEFAULT_DARK_COLOR = 0xff707070;

    public int mGraphColor, mBackgroundColor;
    /**
     * Plot area sizes computed in onSizeChanged; all 0 until the first layout.
     */
    public int viewWidth = 0, viewHeight = 0, viewSize = 0;
    public int viewX = 0, viewY = 0, viewCenterX = 0, viewCenterY = 0, viewRadius = 0;

    public String mUnits = "";
    public ChartDataManager dataManager;
    public Canvas canvas;
    public LinearGradient gradient;

    public SmallChart(Context context) {
        super(context);
        init(null);
    }

    public SmallChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SmallChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public SmallChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * init_paint must run first because every later step styles the paints it creates.
     */
    public void init(AttributeSet attrs) {

        init_paint();

        // x Axis paint
        mPaintXGrid.setColor(DEFAULT_GRID_COLOR);
        mPaintXGrid.setTextSize(GRAPH_TEXT_SIZE);
        mPaintXGrid.setTextAlign(Paint.Align.CENTER);

        // y Axis paint
        mPaintYGrid.setColor(DEFAULT_GRID_COLOR);
        mPaintYGrid.setTextSize(GRAPH_TEXT_SIZE);
        mPaintYGrid.setTextAlign(Paint.Align.RIGHT);

        // init direction paint
        mPaintDirection.setColor(mGraphColor);
        mPaintDirection.setTextSize(viewSize/4);
        mPaintDirection.setTextAlign(Paint.Align.CENTER);

        // init vector paint
        mPaintVector.setColor(mGraphColor);
        mPaintVector.setTextSize(viewSize/4);
        mPaintVector.setTextAlign(Paint.Align.CENTER);

        // init value paint
        mPaintValue.setColor(mGraphColor);
        mPaintValue.setTextAlign(Paint.Align.CENTER);

        // Load styled attribute values
        if (attrs != null) {
            // With null attrs, both colours stay 0 and mUnits stays empty, as it does when the
            // units are not given.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SmallLineChartAttributes);
            mGraphColor = ta.getColor(R.styleable.SmallLineChartAttributes_chartGraphColor, DEFAULT_GRAPH_COLOR);
            mBackgroundColor = ta.getColor(R.styleable.SmallLineChartAttributes_chartBackgroundColor, DEFAULT_BACKGROUND_COLOR);
            if (ta.hasValue(R.styleable.SmallLineChartAttributes_chartUnits)) mUnits = ta.getString(R.styleable.SmallLineChartAttributes_chartUnits);
            ta.recycle();
        }

        // The stroke is twice the line stroke, in the background colour, so drawing with it under
        // mPaintLine leaves a background-coloured border around the line.
        mPaintPlain.setStrokeWidth(STROKE*2);
        mPaintPlain.setColor(mBackgroundColor);

        // Area fill paint setup to have look and feel of a gradient
        mPaintPath.setColor(mGraphColor);
        // The gradient captures mGraphColor when it is built, so it must be created after the
        // colour is read above.
        setGradient();
        mPaintPath.setDither(true);
        mPaintPath.setShader(gradient);

        // Line paint
        mPaintLine.setStrokeWidth(STROKE);
        mPaintLine.setColor(mGraphColor);

    }

    /**
     * Each overload replaces the manager with a newly built one and reloads the entries; the extra
     * arguments go straight to the matching ChartDataManager constructor.
     */
    public void setDataManager(table_rainmeters_data_manage database) {

        dataManager = new ChartDataManager(database);
        updateDataManager();

    }

    public void setDataManager(table_rainmeters_data_manage database, String rainmeter, Entry_Interval entry_interval, Entry_Type entry_type) {

        dataManager = new ChartDataManager(database, rainmeter, entry_interval, entry_type);
        updateDataManager();

    }

    public void setDataManager(table_rainmeters_data_manage database, String rainmeter, Entry_Interval entry_interval, Entry_Type entry_type, long custom_days) {

        dataManager = new ChartDataManager(database, rainmeter, entry_interval, entry_type, custom_days);
        updateDataManager();

    }

    public void setDataManager(table_rainmeters_data_manage database, ChartDataManagerConfiguration configuration) {

        dataManager = new ChartDataManager(database, configuration);
        updateDataManager();

    }

    public void updateDataManager() {

        setEntries();

    }

    public void setEntries() {

        // Takes the manager's current entries and asks for a redraw; postInvalidate may be called
        // from any thread, and onDraw then runs on the UI thread.
        chart_entries = dataManager.getEntries();
        postInvalidate();

    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Handle view size changes
    */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Setup drawing parameters for new view size
        viewWidth = w - 2 * MARGINS - LEFT_AXIS_SPACE;
        viewHeight = h - 2 * MARGINS - BOTTOM_AXIS_SPACE;
        viewSize = Math.min(viewWidth, viewHeight);

        viewX = (viewWidth - viewSize) / 2;
        viewY = (viewHeight - viewSize) / 2;

        viewCenterX = viewX + viewSize / 2;
        viewCenterY = viewY + viewSize / 2;
        viewRadius = viewSize / 2;

        // value paint
        mPaintValue.setTextSize(viewSize/3);

        // direction text paint
        mPaintDirection.setTextSize(viewSize/12);

        //vector value paint
        mPaintVector.setTextSize(viewSize/3);

    }

    /**
     * Left edge of the slot at index, with the plot width split evenly over the display count by
     * integer division. 310 px over 12 entries gives 25 px slots, so index 2 starts at 50 + 20 +
     * 50 = 120. An index equal to the count gives the right end of the last slot. A count of zero
     * throws ArithmeticException.
     */
    public int getX(int index) {
        int width = viewWidth / dataManager.getDisplayEntriesCount();
        return index * width + MARGINS + LEFT_AXIS_SPACE;
    }

    /**
     * Same slot width as getX plus half a slot, giving the slot's centre, where ticks and labels
     * go; with 25 px slots index 2 lands at 132.
     */
    public int getXAxis(int index) {
        int width = viewWidth / dataManager.getDisplayEntriesCount();
        return index * width + width/2 + MARGINS + LEFT_AXIS_SPACE;
    }

    /**
     * Maps a value linearly from range index 0 (bottom, viewHeight + MARGINS + TOP_AXIS_SPACE) to
     * range index 1 (top, MARGINS + TOP_AXIS_SPACE). Values outside that range land outside the
     * plot. With range 0 to 40 and viewHeight 240, value 10 gives 240 - 2400/40 + 20 = 200.
     */
    public int getY(int value) {
        int range = dataManager.getRangeAtIndex(1)-dataManager.getRangeAtIndex(0);
        // When the range has no spread, every value goes to the top edge, which also avoids
        // dividing by zero.
        if(range == 0) {
            return 0 + MARGINS + TOP_AXIS_SPACE;
        } else {
            value=value-dataManager.getRangeAtIndex(0);
            // Multiplying before dividing stops the integer division from cutting the ratio down
            // to 0 or 1.
            return viewHeight - (value*viewHeight/range) + MARGINS + TOP_AXIS_SPACE;
        }
    }

    public void init_paint() {

        // Setup Paint objects
        mPaintPlain = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintXGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintYGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintDirection = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintVector = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintValue = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    public void setGradient() {

        // Vertical gradient from mGraphColor at y = MARGINS to the default background colour at
        // MARGINS + DEFAULT_HEIGHT (20 to 220 px), holding the end colours beyond that. It is tied
        // to those pixels, not to the view's height.
        gradient = new LinearGradient(MARGINS, MARGINS, MARGINS, MARGINS + DEFAULT_HEIGHT, mGraphColor, DEFAULT_BACKGROUND_COLOR, Shader.TileMode.CLAMP);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Kept so that the drawing helpers, which take no canvas argument, draw on the canvas of
        // the current pass.
        this.canvas = canvas;

        // Do nothing if there are no entries
        if (dataManager == null) {
            return;
        }

        // Setup drawing details
        drawAxis();

    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Draws the axis to use for the chart instance
    */
    public void drawAxis() {

        // Create x and y axis
        drawXAxis();
        drawYAxis();

    }

    /* -----------------------------------------------------------------------------------------------------------------
    * Draws the x axis of the graph
    */
    public void drawXAxis() {

        // The label baseline sits below the axis by the tick length plus one text height, so the
        // text hangs under the ticks.
        int ytPos = (int) (viewHeight + MARGINS + TICK_SIZE + mPaintXGrid.getTextSize());
        // The bottom of the plot, which equals getY of the range minimum while TOP_AXIS_SPACE is
        // 0.
        int gPosition = viewHeight + MARGINS;
        int lPosition = MARGINS + LEFT_AXIS_SPACE;

        for(int i=0; i<chart_entries.length; i++) {

            // One tick and its xAxisLabel1 at the centre of each entry's slot; the extra tick
            // after the loop marks the plot's left edge.
            canvas.drawLine(getXAxis(i), gPosition, getXAxis(i), gPosition+TICK_SIZE, mPaintXGrid);

            canvas.drawText(chart_entries[i].xAxisLabel1, getXAxis(i), ytPos, mPaintXGrid);

        }

        canvas.drawLine(lPosition, gPosition, lPosition, gPosition + TICK_SIZE, mPaintXGrid);

    }

    public void drawYAxis() {

        // Labels end at xtPos, two tick lengths left of the plot, since mPaintYGrid aligns right;
        // grid lines start one tick length left of the plot and run to its right end.
        int xtPos = MARGINS - TICK_SIZE*2 + LEFT_AXIS_SPACE;
        int xPosition = MARGINS - TICK_SIZE +LEFT_AXIS_SPACE;
        int xPositionGrid = viewWidth + MARGINS + LEFT_AXIS_SPACE;
        // The units label goes 1.5 text heights below the top grid line; with TOP_AXIS_SPACE 0 and
        // text size 20 that is y = 20 + 30 = 50.
        int ytPos = (int) (getY(dataManager.getRangeAtIndex(1)) + mPaintXGrid.getTextSize()*3/2);

        int min = dataManager.getRangeAtIndex(0);
        int range = dataManager.getRangeAtIndex(1) - min;

        for (int i=0; i< LEFT_AXIS_TICKS; i++) {
            // Ticks are evenly spaced from min to max with integer division: max 40 from min 0
            // gives 0, 20 and 40, and max 15 gives 0, 7 and 15. LEFT_AXIS_TICKS must be at least
            // 2, since 1 would divide by zero.
            int value = (i * range / (LEFT_AXIS_TICKS-1)) + min;
            // The label is moved down half a text height so it sits centred on its grid line.
            int labelPos = (int) (getY(value) + mPaintXGrid.getTextSize()/2);
            canvas.drawLine(xPosition, getY(value), xPositionGrid, getY(value), mPaintYGrid);
            canvas.drawText(String.valueOf(value), xtPos, labelPos, mPaintYGrid);
        }

        canvas.drawText(mUnits, xtPos, ytPos, mPaintYGrid);

    }

}
