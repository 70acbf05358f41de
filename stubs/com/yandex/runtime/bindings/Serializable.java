// Stand-in for the Yandex MapKit runtime: an object that passes its fields through an Archive.
package com.yandex.runtime.bindings;

public interface Serializable {
    void serialize(Archive archive);
}
