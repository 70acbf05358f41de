// Stand-in for MPAndroidChart 3.0: a vertical axis; a data set names the one it is read against.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT }
}
