/*
 * Receives activity-recognition intents as background work and re-broadcasts each recognition
 * result inside the app through LocalBroadcastManager, under BROADCAST_ACTION with the result in
 * the ACTIVITY_EXTRA extra.
 */
package com.yandex.runtime.sensors.internal;

import android.content.Intent;
import android.support.v4.app.FixedJobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;

public class ActivityService extends FixedJobIntentService {
    /**
     * Both keys are prefixed with this class's canonical name so they stay distinct from other
     * actions and extras.
     */
    public static final String ACTIVITY_EXTRA =
            ActivityService.class.getCanonicalName() + ".ACTIVITY_EXTRA";
    public static final String BROADCAST_ACTION =
            ActivityService.class.getCanonicalName() + ".BROADCAST_ACTION";

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without a recognition result are dropped, and no broadcast is sent for them.
        if (!ActivityRecognitionResult.hasResult(intent)) {
            return;
        }

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        handle(result);
    }

    private void handle(ActivityRecognitionResult activityRecognitionResult) {
        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(ACTIVITY_EXTRA, activityRecognitionResult);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
