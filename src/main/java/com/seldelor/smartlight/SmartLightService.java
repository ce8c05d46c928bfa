/*
 * For each intent it handles, opens AlarmActiveActivity; FLAG_ACTIVITY_NEW_TASK is needed because
 * the start comes from a service rather than an activity.
 */
package com.seldelor.smartlight;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class SmartLightService extends IntentService {

    public SmartLightService() {
        super("SmartLightService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("TEST", "=== INTENT SERVICE RUN ===");

        Intent launchIntent = new Intent(SmartLightActivity.SmartLightCtx, AlarmActiveActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
    }
}
