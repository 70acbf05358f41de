// Stand-in for Google Maps: a camera change, either a whole position or a new target keeping zoom, tilt and bearing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }

    CameraPosition apply(CameraPosition current) {
        return position != null ? position
                : new CameraPosition(target, current.zoom, current.tilt, current.bearing);
    }
}
