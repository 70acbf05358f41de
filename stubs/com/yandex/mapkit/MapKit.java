// Stand-in for Yandex MapKit: start/stop do nothing; makes traffic layers.
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.traffic.TrafficLayer;

public final class MapKit {
    MapKit() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public TrafficLayer createTrafficLayer(MapWindow mapWindow) {
        return new TrafficLayer();
    }
}
