// Stand-in for Yandex MapKit: no native renderer; hands out the one MapKit object.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static final MapKit instance = new MapKit();

    private MapKitFactory() {
    }

    public static void setApiKey(String apiKey) {
    }

    public static void initialize(Context context) {
    }

    public static MapKit getInstance() {
        return instance;
    }
}
