/*
 * Handles a spoken alarm command held in SmartLightActivity.onParResult. Each getData call checks
 * whether the recognised text changed since the previous call. It acts only after the text has
 * stayed the same for longer than onParResWaitDly ms. It then detaches itself from classcall and
 * reads a volume percentage, a four-digit time and an optional song name from the text. Finally it
 * sets the alarm through SmartLightActivity, speaks a confirmation or an error, and clears
 * cmdParResltWait and unknow.
 */
package com.seldelor.smartlight;

public class GetAlarm extends ClassCall {

    @Override
    public void getData() {
        // A changed result restarts the wait; e.g. with a delay of 1,500 ms, text unchanged since
        // t = 0 is handled on the first call after t = 1,500.
        if( !SmartLightActivity.onLastParResult.equals( SmartLightActivity.onParResult ) ) {
            SmartLightActivity.onLastParResult = SmartLightActivity.onParResult;
            SmartLightActivity.lastParResMillis = System.currentTimeMillis();
        }
        else if( System.currentTimeMillis() > SmartLightActivity.lastParResMillis + SmartLightActivity.onParResWaitDly ) {
            SmartLightActivity.playTone( 1000.0, 0.1f, 100 );
            SmartLightActivity.classcall = null;//Stop listening
            SmartLightActivity.cmdParResltFound = true;
            if( SmartLightActivity.isSpeechRun ) SmartLightActivity.cancelSpeech();

            // A result of 0 leaves alarmVol unchanged, below 10 becomes 10 with a spoken note, 10
            // to 100 is stored, and above 100 is rejected, e.g. 5 becomes 10 while 150 keeps the
            // old value.
            int vol = SmartLightActivity.getPersenVal( SmartLightActivity.onParResult );

            if ( vol != 0 ) {
                if ( vol <= 100 ) {
                    if ( vol < 10 ) {
                        vol = 10;
                        SmartLightActivity.Speak( "Level suara alarm terendah adalah 10%." );
                    }
                    AlarmReceiver.alarmVol = vol;
                }
                else SmartLightActivity.Speak( "Pengaturan level suara alarm salah" );
            }

            String Reslt = SmartLightActivity.getTimeVal( SmartLightActivity.onParResult );
            // Dots are removed, so a time such as "07.30" becomes "0730"; only exactly four
            // characters are accepted.
            if ( Reslt.contains( "." ) ) Reslt = Reslt.replace( ".", "" );
            if ( !Reslt.equals( "" ) && Reslt.length() == 4 ) {
                // The first two characters give the hour and the last two the minute, e.g. "0730"
                // gives 7 and 30; non-digit characters make parseInt throw NumberFormatException.
                SmartLightActivity.alarmHour = Integer.parseInt( Reslt.substring( 0, 2 ) );
                SmartLightActivity.alarmMinut = Integer.parseInt( Reslt.substring( 2, 4 ) );
                if ( SmartLightActivity.alarmHour <= 23 && SmartLightActivity.alarmMinut <= 59 ) {
                        String almSong = SmartLightActivity.getSongVal( SmartLightActivity.onParResult );
                        // With no song name and no word from cmdListLagu, alarmSong is set to
                        // empty, which AlarmActiveActivity treats as the ringtone case.
                        if ( almSong.equals( "" ) && !SmartLightUtils.containsWordArrayIgnoreCase( SmartLightActivity.onParResult, SmartLightActivity.cmdListLagu ) ) {
                            SmartLightActivity.alarmSong = "";
                            SmartLightActivity.setAlarm( SmartLightActivity.alarmHour, SmartLightActivity.alarmMinut );
                            SmartLightActivity.Speak( "Kamu akan " + SmartLightActivity.AssName + " ingatkan pada " + SmartLightActivity.getVoiceTime( SmartLightActivity.alarmHour, SmartLightActivity.alarmMinut ) + " dengan level suara alarm sebesar " + AlarmReceiver.alarmVol + " persen" );
                        } else {
                            // If no song is found under musicPath, the command ends here without
                            // setting the alarm.
                            if ( SmartLightActivity.getSongList( SmartLightActivity.musicPath ).equals( "" ) )
                                SmartLightActivity.Speak( "Maaf tidak da satupun lagu yang ditemukan" );
                            else {
                                // Only the text before "dan dengan" names the song; an empty part,
                                // "allsng" or "randomsng" selects random playback instead.
                                String[] tmp = almSong.split( "dan dengan" );
                                if ( tmp != null && tmp.length > 0 && !tmp[0].equals("") && !tmp[0].equals("allsng") && !tmp[0].equals("randomsng") ){
                                    almSong = tmp[0];
                                    // getRealSongName returns empty when no file matches; the
                                    // alarm is then not set and the user is asked to choose
                                    // another song.
                                    SmartLightActivity.alarmSong = SmartLightActivity.getRealSongName( SmartLightActivity.musicPath, almSong + ".mp3" );
                                    if ( SmartLightActivity.alarmSong.equals( "" ) ) {
                                        SmartLightActivity.Speak( SmartLightActivity.AssName + " tidak punya lagu " + almSong + ", silahkan ulangi dan pilih lagu yang lain" );
                                    } else {
                                        SmartLightActivity.setAlarm( SmartLightActivity.alarmHour, SmartLightActivity.alarmMinut );
                                        SmartLightActivity.Speak( "Kamu akan " + SmartLightActivity.AssName + " ingatkan pada " + SmartLightActivity.getVoiceTime( SmartLightActivity.alarmHour, SmartLightActivity.alarmMinut ) + " dengan memutarkan lagu " + SmartLightActivity.alarmSong.replaceFirst( SmartLightActivity.musicPath, "" ).replace( ".mp3", "" ) + ", dan dengan level suara musik sebesar " + AlarmReceiver.alarmVol + " persen" );
                                    }
                                }
                                else {
                                    SmartLightActivity.alarmSong = "randomsng";
                                    SmartLightActivity.setAlarm( SmartLightActivity.alarmHour, SmartLightActivity.alarmMinut );
                                    SmartLightActivity.Speak( "Kamu akan " + SmartLightActivity.AssName + " ingatkan pada " + SmartLightActivity.getVoiceTime( SmartLightActivity.alarmHour, SmartLightActivity.alarmMinut ) + " dengan memutarkan lagu yang akan " + SmartLightActivity.AssName + " pilihkan secara acak, dan dengan level suara musik sebesar " + AlarmReceiver.alarmVol + " persen" );
                                }
                            }
                        }
                }
                else SmartLightActivity.Speak( "Format jam salah, silahkan ulangi lagi." );
            }
            else SmartLightActivity.Speak( "Kamu tidak menyebutkan waktu dengan benar, ulangi lagi." );

            // Runs after every handled path, errors included, so the wait for a command result
            // always ends here.
            SmartLightActivity.cmdParResltWait = false;
            SmartLightActivity.unknow = 0;
        }
        return;
    }

}//: class GetAlarm
