// Stand-in for Yandex MapKit: draws nothing; keeps the map type and the camera it is moved to.
package com.yandex.mapkit.map;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.user.UserLocationLayer;

public final class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private MapType mapType = MapType.MAP;
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 0, 0, 0);
    private final UserLocationLayer userLocationLayer = new UserLocationLayer();

    public MapType getMapType() {
        return mapType;
    }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;
    }

    public UserLocationLayer getUserLocationLayer() {
        return userLocationLayer;
    }

    /** No animation: the camera is at its goal at once. */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cameraPosition = position;
        if (callback != null) {
            callback.onMoveFinished(true);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
