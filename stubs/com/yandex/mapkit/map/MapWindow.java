// Stand-in for Yandex MapKit: the window a map is shown in; only handed to createTrafficLayer.
package com.yandex.mapkit.map;

public final class MapWindow {
}
