/*
 * Stand-in for the support library's WakefulBroadcastReceiver (Google's android.support.v4 is not
 * served in a version that has it): only the member the app calls, handing on to the framework.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    /** Holds a partial wake lock (released by its timeout) and starts the service. */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smartlight:wakeful");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(60 * 1000);
        return context.startService(intent);
    }
}
