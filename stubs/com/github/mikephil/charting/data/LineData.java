// Stand-in for MPAndroidChart 3.0: the data of a line chart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public void addEntry(Entry entry, int dataSetIndex) {
        getDataSetByIndex(dataSetIndex).addEntry(entry);
    }
}
