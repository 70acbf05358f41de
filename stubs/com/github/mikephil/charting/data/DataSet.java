// Stand-in for MPAndroidChart 3.0: a labelled list of entries with the way its values are written.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {
    private final List<E> values;
    private final String label;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;
    private IValueFormatter valueFormatter;
    private boolean drawValues = true;

    public DataSet(List<E> values, String label) {
        this.values = values != null ? values : new ArrayList<E>();
        this.label = label;
    }

    public List<E> getValues() {
        return values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public void addEntry(E entry) {
        values.add(entry);
    }

    public String getLabel() {
        return label;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    /**
     * The size is kept as given, while MPAndroidChart converts it from dp to pixels.
     */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    /**
     * This gives null until a formatter is set, while MPAndroidChart hands back its default
     * formatter when none is set.
     */
    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }
}
