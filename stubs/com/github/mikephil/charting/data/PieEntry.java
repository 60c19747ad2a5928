// Stand-in for com.github.mikephil.charting.data.PieEntry (MPAndroidChart): one slice of a pie,
// its value. The label is taken but not drawn.
package com.github.mikephil.charting.data;

public class PieEntry {

    private final float value;

    public PieEntry(float value, String label) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
