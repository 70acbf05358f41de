// Stand-in for MPAndroidChart 3.0: the chart's legend; only its switch is kept.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
