// Stand-in for MPAndroidChart 3.0: the data of a bar chart.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet set) {
        addDataSet(set);
    }
}
