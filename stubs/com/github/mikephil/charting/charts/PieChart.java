// Stand-in for com.github.mikephil.charting.charts.PieChart (MPAndroidChart): a plain pie/ring
// view, inflated from layout XML, with the members details/DetailsAdapter.kt calls. It draws the
// slices of its PieData over maxAngle degrees starting at rotationAngle, the hole and its centre
// text, the slice values when the data set asks for them, and the description when enabled.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.text.DecimalFormat;

/**
 * Unlike MPAndroidChart's PieChart, this view draws no legend (its Legend is only held), has no
 * touch rotation, slice highlighting or animation, and has only the constructor used for inflation
 * from layout XML.
 */
public class PieChart extends View {

    private PieData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;              // percent of the pie radius
    private float transparentCircleRadius = 55f; // percent of the pie radius
    private CharSequence centerText = "";
    private float centerTextSize = 12f;          // dp
    private float maxAngle = 360f;
    private float rotationAngle = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Removes the data; the chart draws nothing until new data is set. */
    public void clear() {
        // With no data the real chart draws its no-data message, but this stub's onDraw skips the
        // slices and values and draws no such message.
        data = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextSize(float sizeDp) {
        centerTextSize = sizeDp;
        invalidate();
    }

    /**
     * The real setMaxAngle clamps the angle to 90..360 degrees, but this stub stores any value,
     * and the slices are swept over exactly that angle.
     */
    public void setMaxAngle(float degrees) {
        maxAngle = degrees;
        invalidate();
    }

    public void setRotationAngle(float degrees) {
        rotationAngle = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        if (data != null && radius > 0) {
            PieDataSet set = data.getDataSet();
            float total = 0f;
            for (int i = 0; i < set.getEntries().size(); i++) total += set.getEntries().get(i).getValue();
            if (total != 0f) {
                oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
                paint.setStyle(Paint.Style.FILL);
                float start = rotationAngle;
                float[] middles = new float[set.getEntries().size()];
                for (int i = 0; i < set.getEntries().size(); i++) {
                    float sweep = maxAngle * set.getEntries().get(i).getValue() / total;
                    paint.setColor(set.getColor(i));
                    canvas.drawArc(oval, start, sweep, true, paint);
                    middles[i] = start + sweep / 2f;
                    start += sweep;
                }
                if (set.isDrawValuesEnabled()) {
                    DecimalFormat format = new DecimalFormat("##0.0");
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(10f * density);
                    paint.setTextAlign(Paint.Align.CENTER);
                    float at = drawHole ? radius * (1f + holeRadius / 100f) / 2f : radius * 0.6f;
                    for (int i = 0; i < middles.length; i++) {
                        float value = set.getEntries().get(i).getValue();
                        String text = usePercentValues ? format.format(value * 100f / total) + " %" : format.format(value);
                        double a = Math.toRadians(middles[i]);
                        canvas.drawText(text, cx + at * (float) Math.cos(a), cy + at * (float) Math.sin(a), paint);
                    }
                }
            }
        }

        if (drawHole && radius > 0) {
            paint.setStyle(Paint.Style.FILL);
            if (transparentCircleRadius > holeRadius) {
                paint.setColor(holeColor);
                paint.setAlpha(100);
                canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }

        if (centerText.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(centerTextSize * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText.toString(), cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
        }

        // The real Description starts with a default label text, but this stub's starts empty, so
        // nothing is drawn here until setText gives it text.
        if (description.isEnabled() && description.getText() != null && description.getText().length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(8f * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - paint.descent(), paint);
        }
    }
}
