// Stand-in for MPAndroidChart 3.0: the chart's visible area; the plain chart keeps no area, so this is empty.
package com.github.mikephil.charting.utils;

public final class ViewPortHandler {
}
