/*
 * Receives the alarm broadcast and starts SmartLightService through startWakefulService, which
 * keeps the device awake while the service starts. The static fields hold alarm state that is
 * shared with the alarm activity and the command classes.
 */
package com.seldelor.smartlight;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    public static final int		REQUEST_CODE		= 12345;
    public static final String ACTION			= "com.seldelor.smartlight";
    public static boolean alarmActive           = false;
    public static boolean alarmSet              = false;
    /**
     * Percentage; GetAlarm only stores values from 10 to 100.
     */
    public static int alarmVol                  = 50;
    public static int snzMinut                  = 5;
    public static long alarmStartAt             = System.currentTimeMillis();
    public static boolean ringPlayRun           = false;
    public static boolean musicPlayRun          = false;

    @Override
    public void onReceive( Context context, Intent intent ) {
        Intent smartLightSrv = new Intent( context, SmartLightService.class );
        startWakefulService( context, smartLightSrv );
    }
}
