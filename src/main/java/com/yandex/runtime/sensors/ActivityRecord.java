/*
 * Holds one activity sample (type, confidence and timestamp) and exchanges those three fields with
 * an Archive for serialization.
 */
package com.yandex.runtime.sensors;

import android.support.annotation.NonNull;

import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

public class ActivityRecord implements Serializable {
    @NonNull
    public ActivityType getType() {
        return type;
    }

    public float getConfidence() {
        return confidence;
    }

    public long getTime() {
        return time;
    }

    /**
     * Rejects a null type; confidence and time are stored as given, with no range check.
     */
    public ActivityRecord(@NonNull ActivityType type, float confidence, long time) {
        if (type == null) {
            throw new IllegalArgumentException("Required field \"type\" cannot be null");
        }

        this.type = type;
        this.confidence = confidence;
        this.time = time;
    }

    /**
     * Leaves type null until serialize assigns it from an archive.
     */
    public ActivityRecord() {
    }

    @Override
    public void serialize(Archive archive) {
        // One method serves both directions: each field is passed to the archive and reassigned
        // from its return value, so the order type, confidence, time must stay the same on both
        // sides.
        type = archive.add(type, false, ActivityType.class);
        confidence = archive.add(confidence);
        time = archive.add(time);
    }

    private ActivityType type;
    private float confidence;
    private long time;
}
