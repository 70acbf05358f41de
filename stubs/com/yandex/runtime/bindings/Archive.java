// Stand-in for the Yandex MapKit runtime: reads or writes the fields of a Serializable, each add returning the value.
package com.yandex.runtime.bindings;

public interface Archive {
    <T> T add(T value, boolean optional, Class<T> type);

    float add(float value);

    long add(long value);
}
