// Stand-in for MPAndroidChart 3.0: a plain chart view holding its data, description, legend and x axis.
// It plots nothing: it only writes each entry's value and x label as text, through the kept formatters.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart view that keeps its data set by setData, or cleared to null, plus its components, and
 * redraws on each change. Its drawing writes text only, per data set and entry.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Zoom, scroll and margins only matter for plotting, which the stand-in does not do. */
    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setVisibleXRangeMaximum(float range) {
    }

    public void moveViewToX(float x) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<? extends Entry> set = data.getDataSetByIndex(s);
            List<? extends Entry> values = set.getValues();
            IValueFormatter formatter = set.getValueFormatter();
            for (int i = 0; i < values.size(); i++) {
                Entry e = values.get(i);
                // Each entry gets an equal share of the width with its text centred in it: with 4
                // entries the first is at one eighth of the width.
                float x = getWidth() * (i + 0.5f) / values.size();
                if (xAxis.isEnabled()) {
                    paint.setColor(xAxis.getTextColor());
                    paint.setTextSize(xAxis.getTextSize());
                    canvas.drawText(xAxis.getFormattedLabel(e.getX()), x, getHeight() - paint.descent(), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(set.getValueTextSize());
                    canvas.drawText(formatter != null
                            ? formatter.getFormattedValue(e.getY(), e, s, viewPortHandler)
                            : new DecimalFormat("0.#").format(e.getY()), x, getHeight() / 2f, paint);
                }
            }
        }
    }
}
