// Stand-in for Yandex MapKit: the kinds of map picture.
package com.yandex.mapkit.map;

public enum MapType { MAP, SATELLITE }
