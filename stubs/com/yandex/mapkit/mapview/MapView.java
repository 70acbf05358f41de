// Stand-in for Yandex MapKit: a plain empty layout holding its Map and MapWindow.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {
    private final Map map = new Map();
    private final MapWindow mapWindow = new MapWindow();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Map getMap() {
        return map;
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    /**
     * This is empty here, while the real view starts and stops its map rendering with these calls.
     */
    public void onStart() {
    }

    public void onStop() {
    }
}
