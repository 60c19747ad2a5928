// Stand-in for com.github.mikephil.charting.data.PieDataSet (MPAndroidChart): the slices of a pie
// with their colours and whether their values are written on them. The label (for a legend) is
// taken but not drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private int[] colors = {Color.GRAY};
    private boolean drawValues = true;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = new ArrayList<>(entries);
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    /** Slice i takes colors[i % colors.length], all with the given alpha (0-255). */
    public void setColors(int[] colors, int alpha) {
        this.colors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            this.colors[i] = Color.argb(alpha, Color.red(colors[i]), Color.green(colors[i]), Color.blue(colors[i]));
        }
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
