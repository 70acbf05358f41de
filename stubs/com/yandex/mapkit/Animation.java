// Stand-in for Yandex MapKit: how a camera move is animated; the stand-in map moves at once, so nothing is kept.
package com.yandex.mapkit;

public final class Animation {
    public enum Type { SMOOTH }

    public Animation(Type type, float duration) {
    }
}
