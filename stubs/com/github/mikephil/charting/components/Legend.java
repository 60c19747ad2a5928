// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart): whether the chart
// shows its legend. The stand-in chart draws no legend, so the flag is only held.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
