// Stand-in for SpeedView: the plain speed gauge (see Speedometer).
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;

public class SpeedView extends Speedometer {
    public SpeedView(Context context) {
        super(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Drawing only: nothing is drawn, so nothing is kept. */
    public void setCenterCircleColor(int color) {
    }
}
