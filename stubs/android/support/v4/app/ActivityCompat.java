/*
 * Stand-in for the support library's ActivityCompat (Google's android.support.v4 is not served in
 * a version that has it): only the member the app calls, handing on to the framework.
 */
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
