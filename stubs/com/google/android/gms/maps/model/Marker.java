// Stand-in for Google Maps: a map marker; nothing is drawn, so remove has nothing to take away.
package com.google.android.gms.maps.model;

public final class Marker {
    public void remove() {
    }
}
