// Stand-in for Yandex MapKit: the traffic overlay; only its visible flag is kept.
package com.yandex.mapkit.traffic;

public final class TrafficLayer {
    private boolean trafficVisible;

    public boolean isTrafficVisible() {
        return trafficVisible;
    }

    public void setTrafficVisible(boolean visible) {
        trafficVisible = visible;
    }
}
