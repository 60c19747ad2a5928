/*
 * A horizontally scrollable chart view that draws an x axis with two text labels per entry and a y
 * axis with evenly spaced value ticks, using entries and a value range from a ChartDataManager.
 * Setting a data manager notifies the date-time listeners and loads entries. Horizontal drags and
 * the glide after release shift xOffset, and updateOffset turns each half-slot crossing into a
 * one-step index change on the manager, which reloads entries and notifies listeners again. The
 * pixel mapping in getX, getXAxis and getY uses viewWidth and viewHeight from onSizeChanged, and
 * subclasses draw their data onto the shared canvas field with that same mapping.
 */
package com.beltelin.weatherstation.charts.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.beltelin.weatherstation.R;
import com.beltelin.weatherstation.charts.ChartDataManager;
import com.beltelin.weatherstation.charts.ChartDataManagerConfiguration;
import com.beltelin.weatherstation.charts.ChartEntry;
import com.beltelin.weatherstation.data.table_rainmeters_data_manage;
import com.beltelin.weatherstation.events.DateTimeChangeListener;

import java.util.ArrayList;

public class MediumChart extends View {

    /**
     * Null until a setDataManager overload runs; onDraw and onTouchEvent do nothing while it is
     * null, and every coordinate helper divides by its display entry count.
     */
    public ChartDataManager dataManager;

    /**
     * Last pointer position, used to turn each move event into a per-event delta.
     */
    public int ylastTouch;
    public int xlastTouch;

    /**
     * Starts empty so the axis loop draws nothing before data arrives; replaced from
     * dataManager.getEntries() on load and on each index step.
     */
    public ChartEntry[] chart_entries = new ChartEntry[0];
    /**
     * Plot area size in pixels after margins and axis space are taken off; set in onSizeChanged.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Scroll shift in pixels added to every x position; updateOffset keeps it within half a slot
     * either way.
     */
    public int xOffset = 0;

    public LinearGradient gradient;
    public LinearGradient subGradient;

    /**
     * Canvas of the current onDraw call, kept so the draw helpers and subclasses can reach it;
     * only meaningful while drawing.
     */
    public Canvas canvas;

    public String mUnits = "";
    public int mGraphColor;
    public int mGraphSubColor;
    public int mBackgroundColor;

    /**
     * Added into the vertical layout in onSizeChanged, getY and drawXAxis.
     */
    public int TOP_AXIS_SPACE = 0;
    public final int BOTTOM_AXIS_SPACE = 30;
    public final int LEFT_AXIS_SPACE = 50;
    public final int MARGINS = 20;
    public final int LEFT_AXIS_TICKS = 3;
    public final int TICK_SIZE = 10;
    public final boolean INCLUDE_VERTICAL_GRID_LINES = false;

    public Paint mPaintXGrid;
    public Paint mPaintYGrid;
    public Paint mPaintPath;
    public Paint mPaintSubPath;
    public Paint mPaintLine;
    public Paint mPaintSubLine;
    public Paint mPaintPlain;
    public Paint mPaintArrowPath;
    public Paint mPaintArrowFill;
    public Paint mPaintValue;

    /**
     * Vertical span of both gradients, from MARGINS to MARGINS + DEFAULT_HEIGHT; below that CLAMP
     * keeps the end color.
     */
    public final int DEFAULT_HEIGHT = 300*2;
    public final int STANDARD_SIZE = 100*2;

    public final int BAR_MARGIN = 5*2;
    public final int CIRCLE_RADIUS = 5*2;
    public final int STROKE_OFFSET = 3;
    public final int STROKE = 3*2;
    public final int GRAPH_TEXT_SIZE = 10*2;
    public final int DEFAULT_BACKGROUND_COLOR = 0xffeeeeee;
    public final int DEFAULT_GRID_COLOR = 0xff909090;
    public final int DEFAULT_DARK_COLOR = 0xff707070;
    public final int DEFAULT_GRAPH_COLOR = 0xff0000ff;

    /**
     * xlastDiff is the last move delta and becomes the glide's starting momentum on release;
     * xMovement totals a drag's horizontal travel to tell a tap from a swipe.
     */
    public int xlastDiff = 0;
    public int ylastDiff = 0;
    public int xMomentum = 0;
    public int xMovement = 0;

    //---------------------------------------------------
    // Events
    //---------------------------------------------------
    protected ArrayList<DateTimeChangeListener> listenerList;

    //---------------------------------------------------
    // Constructors
    //---------------------------------------------------

    public MediumChart(Context context) {
        super(context);
        listenerList = new ArrayList<DateTimeChangeListener>();
        // With no attributes, the colors keep their field value of 0 and the units stay empty.
        init(null);
    }

    public MediumChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        listenerList = new ArrayList<DateTimeChangeListener>();
        init(attrs);
    }

    public MediumChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listenerList = new ArrayList<DateTimeChangeListener>();
        init(attrs);
    }

    public MediumChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        listenerList = new ArrayList<DateTimeChangeListener>();
        init(attrs);
    }

    //---------------------------------------------------
    // Initialize Functions
    //---------------------------------------------------

    public void init(AttributeSet attrs){

        // The paints must exist before the settings below are applied to them.
        init_paint();

        mPaintXGrid.setColor(DEFAULT_GRID_COLOR);
        mPaintXGrid.setTextSize(GRAPH_TEXT_SIZE);
        mPaintXGrid.setTextAlign(Paint.Align.CENTER);
        mPaintYGrid.setColor(DEFAULT_GRID_COLOR);
        mPaintYGrid.setTextSize(GRAPH_TEXT_SIZE);
        mPaintYGrid.setTextAlign(Paint.Align.RIGHT);

        mPaintValue.setColor(mGraphColor);
        mPaintValue.setTextAlign(Paint.Align.CENTER);

        // Colors are read before the gradients and line paints below are built, so those pick up
        // the attribute values.
        if(attrs!=null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SmallLineChartAttributes);
            mGraphColor = a.getColor(R.styleable.SmallLineChartAttributes_chartGraphColor, DEFAULT_GRAPH_COLOR);
            mGraphSubColor = a.getColor(R.styleable.SmallLineChartAttributes_chartGraphSubColor, DEFAULT_GRAPH_COLOR);
            mBackgroundColor = a.getColor(R.styleable.SmallLineChartAttributes_chartBackgroundColor, DEFAULT_BACKGROUND_COLOR);
            if(a.hasValue(R.styleable.SmallLineChartAttributes_chartUnits)) mUnits = a.getString(R.styleable.SmallLineChartAttributes_chartUnits);
            a.recycle();
        }

        // Background-colored paints at twice the line stroke; the line chart draws them under each
        // line and marker as a halo.
        mPaintPlain.setStrokeWidth(STROKE*2);
        mPaintPlain.setColor(mBackgroundColor);
        mPaintArrowFill.setStrokeWidth(STROKE*2);
        mPaintArrowFill.setColor(mBackgroundColor);

        // A LinearGradient fixes its colors when created, so it must be built after mGraphColor
        // and mGraphSubColor are read.
        setGradient();

        mPaintPath.setColor(mGraphColor);
        mPaintPath.setDither(true);
        mPaintPath.setShader(gradient);

        setSubGradient();

        mPaintSubPath.setColor(mGraphSubColor);
        mPaintSubPath.setDither(true);
        mPaintSubPath.setShader(subGradient);

        mPaintArrowPath.setColor(mGraphColor);
        mPaintArrowPath.setDither(true);
        mPaintArrowPath.setShader(gradient);

        mPaintLine.setStrokeWidth(STROKE);
        mPaintLine.setColor(mGraphColor);

        mPaintSubLine.setStrokeWidth(STROKE);
        mPaintSubLine.setColor(mGraphSubColor);
    }

    public void setDataManager(table_rainmeters_data_manage dm){
        dataManager = new ChartDataManager(dm);
        updateDataManager();
    }

    /**
     * Sets the manager's date and position before the first load, so the first listener event and
     * entries already reflect them.
     */
    public void setDataManager(table_rainmeters_data_manage dm, int year, int month, int day, int xValue, int yValue){
        dataManager = new ChartDataManager(dm);
        dataManager.setDateTime(year, month, day, xValue, yValue);
        updateDataManager();
    }

    public void setDataManager(table_rainmeters_data_manage dm, ChartDataManagerConfiguration cfg){
        Log.i("ALL_THE_WAY_RIGHT", "------------------SET");
        dataManager = new ChartDataManager(dm, cfg);
        updateDataManager();
    }

    /**
     * Listeners are notified first; setEntries then loads entries and schedules a redraw.
     */
    public void updateDataManager(){
        dispatchDateTimeChangeEvent();
        setEntries();
    }

    //---------------------------------------------------
    // Resize Functions
    //---------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 1080 x 600 view gives viewWidth 1080 - 40 - 50 = 990 and viewHeight 600 -
        // 40 - 30 - 0 = 530.
        viewWidth = w-MARGINS*2-LEFT_AXIS_SPACE;
        viewHeight = h-MARGINS*2-BOTTOM_AXIS_SPACE-TOP_AXIS_SPACE;
    }

    /**
     * Left edge of a slot; slot width is viewWidth divided by the display count in integer math,
     * so 990 / 7 = 141 leaves 3 px unused at the right.
     */
    public int getX(int index){
        return (viewWidth/dataManager.getDisplayEntriesCount())*index+MARGINS+LEFT_AXIS_SPACE+xOffset;
    }

    /**
     * Center of a slot: with a 141 px slot, index 2 gives 282 + 70 + 20 + 50 = 422, plus xOffset.
     */
    public int getXAxis(int index){
        int width = viewWidth / dataManager.getDisplayEntriesCount();
        return (width * index) + (width / 2) + MARGINS + LEFT_AXIS_SPACE + xOffset;
    }

    /**
     * Maps the range minimum to the plot bottom and the maximum to its top, then shifts down by
     * MARGINS and TOP_AXIS_SPACE. For example, range 0 to 50, viewHeight 530, value 25: 530 -
     * 25*530/50 = 265, plus 20 gives 285. A zero range puts every value at the top, and values
     * outside the range land outside the plot.
     */
    public int getY(int value){
        int max = dataManager.getRangeAtIndex(1);
        int range = max - dataManager.getRangeAtIndex(0);
        int y = 0;
        if(range!=0){
            y = viewHeight - (((value - dataManager.getRangeAtIndex(0)) * viewHeight) / range);
        }
        y += MARGINS;
        y += TOP_AXIS_SPACE;
        return y;
    }

    /**
     * Each paint is anti-aliased; init calls this first.
     */
    public void init_paint(){
        mPaintPlain = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSubLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSubPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintXGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintYGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintArrowPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintArrowFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintValue = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Fixed in view coordinates, so the fade does not follow the actual view height.
     */
    public void setGradient(){
        gradient = new LinearGradient(MARGINS, MARGINS, MARGINS, MARGINS + DEFAULT_HEIGHT, mGraphColor, DEFAULT_BACKGROUND_COLOR, Shader.TileMode.CLAMP);
    }

    public void setSubGradient(){
        subGradient = new LinearGradient(MARGINS, MARGINS, MARGINS, MARGINS + DEFAULT_HEIGHT, mGraphSubColor, DEFAULT_BACKGROUND_COLOR, Shader.TileMode.CLAMP);
    }

    public void setEntries(){
        chart_entries = dataManager.getEntries();
        postInvalidate();
    }

    //---------------------------------------------------
    // Draw Functions
    //---------------------------------------------------

    @Override
    protected void onDraw(Canvas c){
        super.onDraw(c);
        canvas = c;
        // Axes need the manager's range and count, so nothing is drawn before it is set.
        if(dataManager==null){ return; }
        drawAxis();
        // Runs after drawing, so the offset it applies shows in the next frame, and its
        // postInvalidate keeps frames coming while momentum lasts.
        keepMomentum();
    }

    /**
     * Each frame moves momentum one step toward zero and applies it as offset. A momentum of plus
     * or minus 1 is kept until xOffset lands exactly on 0, so the glide ends with the slots
     * aligned, or until updateOffset stops it at an end of the data.
     */
    public void keepMomentum(){
        if(xMomentum!=0){
            if(xMomentum>1){
                xMomentum -= 1;
            } else if(xMomentum==1 && xOffset==0){
                xMomentum = 0;
            } else if(xMomentum<-1){
                xMomentum += 1;
            } else if(xMomentum==-1 && xOffset==0){
                xMomentum = 0;
            }
            updateOffset(xMomentum);
            // Zero-step calls re-run the bounds check, so a step wider than a slot can move the
            // index up to three times in one frame.
            updateOffset(0);
            updateOffset(0);
            postInvalidate();
        }
    }

    public void drawAxis(){
        drawXAxis();
        drawYAxis();
    }

    public void drawXAxis(){
        // Tick marks run from the plot bottom 10 px down; the first label line sits one text
        // height below the tick, the second one more.
        float top = MARGINS + viewHeight + 10 + TOP_AXIS_SPACE; // Spacing
        float bottom = top + mPaintXGrid.getTextSize();
        int bottom1 = (int)bottom;
        int bottom2 = (int)(bottom1 + mPaintXGrid.getTextSize());
        int topAxis = MARGINS + viewHeight + TOP_AXIS_SPACE;
        int bottomAxis = (int)top;
        // Ticks and labels sit at slot centers, so they scroll with xOffset.
        for(int n=0;n<chart_entries.length;n++){
            canvas.drawLine(getXAxis(n), topAxis, getXAxis(n), bottomAxis, mPaintXGrid);
            canvas.drawText(chart_entries[n].xAxisLabel1, getXAxis(n), bottom1, mPaintXGrid);
            canvas.drawText(chart_entries[n].xAxisLabel2, getXAxis(n), bottom2, mPaintXGrid);
        }
        // A fixed tick at the plot's left edge, not shifted by xOffset.
        canvas.drawLine(LEFT_AXIS_SPACE + MARGINS, topAxis, LEFT_AXIS_SPACE + MARGINS, bottomAxis, mPaintXGrid);
    }

    public void drawYAxis(){
        // The plot's right edge in pixels, where grid lines end.
        int range = viewWidth+MARGINS+LEFT_AXIS_SPACE;
        int min = dataManager.getRangeAtIndex(0);
        int max = dataManager.getRangeAtIndex(1);
        int set = max - min;
        // The units label sits 1.5 text heights below the top grid line.
        int label = (int)(getY(max) + (mPaintXGrid.getTextSize() * 3 / 2));
        for(int n=0;n<LEFT_AXIS_TICKS;n++){
            // Ticks split the range evenly: with 3 ticks and range 10 to 30, n = 0, 1, 2 gives 10,
            // 20, 30; integer division truncates uneven steps.
            int step_value = (set * n) / (LEFT_AXIS_TICKS - 1);
            int display_value = min + step_value;
            // Half the text size moves the baseline down so the label sits roughly centered on its
            // grid line.
            int display_label = (int)(getY(display_value) + (mPaintXGrid.getTextSize() / 2));
            canvas.drawLine(LEFT_AXIS_SPACE + MARGINS - TICK_SIZE, getY(display_value), range, getY(display_value), mPaintYGrid);
            canvas.drawText(String.valueOf(display_value), LEFT_AXIS_SPACE, display_label, mPaintYGrid);
        }
        canvas.drawText(mUnits, LEFT_AXIS_SPACE, label, mPaintYGrid);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false before a manager exists means the view is not sent the rest of the
        // gesture.
        if(dataManager==null){ return false; }
        int x = 0;
        int y = 0;
        // Down resets gesture state and stops any glide; returning true claims the gesture so move
        // and up events follow.
        if(e.getAction() == MotionEvent.ACTION_DOWN){
            x = (int)e.getX();
            y = (int)e.getY();
            xlastTouch = x;
            ylastTouch = y;
            xMomentum = 0;
            xMovement = 0;
            xlastDiff = 0;
            Log.i("TOUCH_EVENT", "DOWN X: " + x + ", Y: " + y);
            return true;
        } else if(e.getAction() == MotionEvent.ACTION_MOVE){
            x = (int)e.getX();
            y = (int)e.getY();
            xlastDiff = x - xlastTouch;
            ylastDiff = y - ylastTouch;
            xMovement += xlastDiff;
            xlastTouch = x;
            ylastTouch = y;
            // Mostly vertical moves do not scroll, yet still update the last position and
            // xMovement.
            if(Math.abs(ylastDiff) > Math.abs(xlastDiff)){
                Log.i("TOUCH_EVENT", "VERTICAL X: " + x + ", Y: " + y);
            } else {
                updateOffset(xlastDiff);
                updateOffset(0);
                updateOffset(0);
                postInvalidate();
            }
            Log.i("TOUCH_EVENT", "MOVE X: " + x + ", Y: " + y);
            return true;
        } else if(e.getAction() == MotionEvent.ACTION_UP){
            x = (int)e.getX();
            y = (int)e.getY();
            // Release speed is the last move's delta in pixels; keepMomentum then reduces it by
            // one per frame.
            xMomentum = xlastDiff;
            // A total horizontal travel under 12 px counts as a tap, which is only logged.
            if(Math.abs(xMovement)<12){
                // Clicked on Screen
                Log.i("TOUCH_EVENT", "CLICK X: " + x + ", Y: " + y);
            }
            Log.i("TOUCH_EVENT", "UP X: " + x + ", Y: " + y);
            // This redraw starts the keepMomentum frame loop.
            postInvalidate();
            return true;
        }

        return false;
    }

    /**
     * Keeps xOffset within plus or minus half a slot. Crossing that limit moves the manager one
     * index and shifts the offset by a full slot width, so the picture does not jump. For example,
     * with a slot of 87 px the half is 43, and an offset of 50 becomes -37 with decXIndex. At
     * either end of the data the offset is clamped to the half-slot limit instead, and a glide
     * stops there.
     */
    public void updateOffset(int x){
        xOffset += x;
        if(xOffset>(viewWidth/dataManager.getDisplayEntriesCount()/2)){
            if(!dataManager.allTheWayLeft()) {
                xOffset = (-viewWidth / dataManager.getDisplayEntriesCount()) + xOffset;
                dataManager.decXIndex();
                chart_entries = dataManager.getEntries();
                dispatchDateTimeChangeEvent();
            } else {
                xOffset = (viewWidth/dataManager.getDisplayEntriesCount()/2);
                xMomentum = 0;
            }
        } else if(xOffset<(-viewWidth/dataManager.getDisplayEntriesCount()/2)){
            Log.i("ALL_THE_WAY_RIGHT", "RIGHT: " + dataManager.allTheWayRight());
            if(!dataManager.allTheWayRight()) {
                xOffset = (viewWidth / dataManager.getDisplayEntriesCount()) + xOffset;
                dataManager.incXIndex();
                chart_entries = dataManager.getEntries();
                dispatchDateTimeChangeEvent();
            } else {
                xOffset = (-viewWidth/dataManager.getDisplayEntriesCount()/2);
                xMomentum = 0;
            }
        }
    }

    public void addDateTimeChangeEventListener(DateTimeChangeListener listener){
        // Inserting at index 0 means listeners are called newest first.
        listenerList.add(0, listener);
    }

    public void removeAllDateTimeChangeListeners(){
        listenerList.clear();
    }

    public void dispatchDateTimeChangeEvent(){
        for(DateTimeChangeListener listener:listenerList){
            // Each listener gets the manager's selected year, month, day and hour, so a data
            // manager must be set.
            listener.onDateTimeChanged(dataManager.getSelectedYear(), dataManager.getSelectedMonth(), dataManager.getSelectedDay(), dataManager.getSelectedHour());
        }
    }
}
