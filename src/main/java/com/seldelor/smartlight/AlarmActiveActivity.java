/*
 * Handles one firing of the alarm, using alarm state kept in AlarmReceiver's static fields and
 * SmartLightActivity's static helpers, then ends inside onCreate. The first launch while
 * alarmActive is false records alarmStartAt. Within one hour of that moment, it schedules a
 * snooze, marks the alarm active, speaks the time and sends a UDP request. Three seconds later it
 * starts either the ringtone or music. Past the hour it speaks a notice and cancels the alarm
 * instead.
 */
package com.seldelor.smartlight;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

public class AlarmActiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SmartLightActivity.ShowMsg( SmartLightActivity.isSmartLightActVisible ,"ALARM Active!", 0, SmartLightActivity.SmartLightCtx, false );

        //is Alarm already active?
        if( !AlarmReceiver.alarmActive ) {
            // Only a launch while alarmActive is false stamps the start time, so later launches
            // measure the hour limit from the first ring.
            AlarmReceiver.alarmStartAt = System.currentTimeMillis();
        }
        // if alarm longer than 1 hour, cancel alarm
        if( System.currentTimeMillis() < (AlarmReceiver.alarmStartAt+ 60 * 60 * 1000) ) {

            //force snooze min=10 minut if music play
            if( !SmartLightActivity.alarmSong.equals( "") && AlarmReceiver.snzMinut < 10 ) AlarmReceiver.snzMinut = 10;

            //set snooze alarm
            SmartLightActivity.setSnoozeAlarm( AlarmReceiver.snzMinut );

            //mark alarm active
            AlarmReceiver.alarmActive = true;

            //speak alarm
            SmartLightActivity.Speak( SmartLightActivity.AssName + " ingatkan sekarang tepat " + SmartLightActivity.getVoiceTimeNow() );

            SmartLightActivity.AlarmSw.setTextColor( SmartLightActivity.SmartLightAct.getResources().getColor( R.color.red ) );
            SmartLightActivity.sendUdp( "", "?shortbeep=60" );

                        //play ringtone or music with delay
                        Handler handler = new Handler();
                        // The runnable checks alarmActive again because it may have been cleared
                        // during the 3,000 ms delay; in that case nothing plays.
                        handler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                if( AlarmReceiver.alarmActive ) {
                                    if ( SmartLightActivity.alarmSong.equals( "" ) ) {
                                        // The volume is alarmVol scaled by 15/100 with integer
                                        // division, e.g. 50 gives 750 / 100 = 7 and 10 gives 1.
                                        SmartLightActivity.mAudioManager.setStreamVolume( AudioManager.STREAM_RING, AlarmReceiver.alarmVol * 15 / 100, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND );
                                        SmartLightActivity.ringtone.play();
                                        // ringPlayRun and musicPlayRun record which of the two
                                        // players was started.
                                        AlarmReceiver.ringPlayRun = true;
                                    } else {
                                        // The value "randomsng" is passed as is; a stored file
                                        // path has the musicPath prefix removed so playMusic gets
                                        // the folder and the name separately.
                                        if ( SmartLightActivity.alarmSong.equals( "randomsng" ) ) {
                                            SmartLightActivity.playMusic( SmartLightActivity.musicPath, "randomsng", AlarmReceiver.alarmVol * 15 / 100 );
                                        } else {
                                            SmartLightActivity.playMusic( SmartLightActivity.musicPath, SmartLightActivity.alarmSong.replace( SmartLightActivity.musicPath, "" ), AlarmReceiver.alarmVol * 15 / 100 );
                                        }
                                        AlarmReceiver.musicPlayRun = true;
                                    }
                                }
                            }
                        }, (3*1000)); //3 detik
        }

        else {
            // Past the hour no snooze is set and no sound starts; the alarm is cancelled between
            // the two spoken notices.
            SmartLightActivity.Speak( "Sudah lewat 60 menit, tanpa ada tanggapan dari kamu, maka " + SmartLightActivity.AssName + " akan membatalkan alarm secara otomatis." );
            SmartLightActivity.cancelAlarm();
            SmartLightActivity.Speak( "Alarm telah dibatalkan secara otomatis." );
        }

        // finish runs on both branches, so the activity ends right after onCreate while the posted
        // runnable still runs later on this thread's looper.
        finish();
    }

}
