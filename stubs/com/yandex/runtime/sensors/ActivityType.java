// Stand-in for the Yandex MapKit runtime: the kind of movement an ActivityRecord holds
// (the kinds the activity recognition results of ActivityService report).
package com.yandex.runtime.sensors;

public enum ActivityType { IN_VEHICLE, ON_BICYCLE, ON_FOOT, STILL, UNKNOWN, TILTING, WALKING, RUNNING }
