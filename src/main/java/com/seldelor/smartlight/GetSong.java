/*
 * Handles a spoken play-music command once its recognized text has settled, by parsing an optional
 * volume percentage and a song choice from the text. It then announces the choice and starts
 * playback through SmartLightActivity's static state and helpers. Each call either restarts the
 * settle timer on changed text or, after onParResWaitDly milliseconds of unchanged text, runs the
 * command and clears the wait flags.
 */
package com.seldelor.smartlight;

public class GetSong extends ClassCall {

    @Override
    public void getData() {

        // Wait until the recognized parameter text stays unchanged for the configured delay
        if(!SmartLightActivity.onLastParResult.equals(SmartLightActivity.onParResult)) {
            SmartLightActivity.onLastParResult = SmartLightActivity.onParResult;
            SmartLightActivity.lastParResMillis = System.currentTimeMillis();
        }else if(System.currentTimeMillis() > SmartLightActivity.lastParResMillis + SmartLightActivity.onParResWaitDly) {

            SmartLightActivity.playTone(1000.0,0.1f,100);

            // Clearing classcall and setting cmdParResltFound here, before parsing, means later
            // failure branches still leave the command marked as found.
            SmartLightActivity.classcall = null;
            SmartLightActivity.cmdParResltFound = true;
            if(SmartLightActivity.isSpeechRun) SmartLightActivity.cancelSpeech();

            String setVol = "";
            // A result of 0 means no usable volume was given, so the booster's current progress is
            // used further down.
            int vol = SmartLightActivity.getPersenVal(SmartLightActivity.onParResult);
            if(vol != 0) {
                // Above 100 a warning is spoken and the booster's current setting is kept.
                if(vol > 100) {
                    SmartLightActivity.Speak("Pengaturan level suara audio salah");
                    vol = 0;
                }else if(vol < 10) {
                    // Percentages from 1 to 9 are raised to 10 and still applied, with a spoken
                    // notice.
                    vol = 10;
                    SmartLightActivity.Speak("Level suara audio terendah adalah 10%.");
                }
                if(vol != 0) setVol = ", dan dengan level suara musik sebesar " + vol + " persen";
            }

            // Only the text before the volume clause is searched for a song, so the spoken
            // percentage cannot become part of the title.
            String song = SmartLightActivity.onParResult.contains("dan dengan") ? SmartLightActivity.getSongVal(SmartLightActivity.onParResult.split("dan dengan")[0]) : SmartLightActivity.getSongVal(SmartLightActivity.onParResult);
            // An empty song still proceeds when a listed song-command word is present; it then
            // reaches the random branch, because splitting "" yields one empty element.
            if (song.equals("") && !SmartLightUtils.containsWordArrayIgnoreCase(SmartLightActivity.onParResult, SmartLightActivity.cmdListLagu)) {
                SmartLightActivity.Speak("Maaf " + SmartLightActivity.AssName + " tidak bisa memutarkan musik buat kamu, karena kamu tidak menyebutkan judul lagunya.");
            } else {

                // Percentage is scaled to the 0..15 volume booster range
                if (vol == 0) vol = SmartLightActivity.sbVolumeBooster.getProgress();
                else vol = vol * 15 / 100;

                // Example: songRpt 2 gives a spoken count of 3, since the first play is included.
                SmartLightActivity.lastSongRpt = SmartLightActivity.songRpt;
                String Rpt = "";
                if(SmartLightActivity.songRpt > 0) Rpt = String.valueOf(SmartLightActivity.songRpt + 1) + " kali ";

                String tmp[] = song.split("dan dengan");
                if(tmp != null && tmp.length > 0 && !tmp[0].equals("")) {
                    song = tmp[0];

                    // randomsng and allsng are special values, not file names, and are passed to
                    // playMusic without the .mp3 suffix.
                    if (song.equals("randomsng")) {
                        SmartLightActivity.Speak(SmartLightActivity.AssName + " akan memutarkan " + Rpt + "sebuah lagu secara acak" + setVol + ". Selamat mendengarkan.");
                        SmartLightActivity.playMusic(SmartLightActivity.musicPath, song, vol);
                    } else if (song.equals("allsng")) {
                        // The announced first song is the listAllSong entry at allSongLastPlay,
                        // with the music path and extension removed.
                        SmartLightActivity.Speak(SmartLightActivity.AssName + " akan memutarkan " + Rpt + "semua lagu, diawali dengan lagu " + SmartLightActivity.listAllSong.get(SmartLightActivity.allSongLastPlay).replace(SmartLightActivity.musicPath, "").replace(".mp3", "") + setVol + ". Selamat mendengarkan.");
                        SmartLightActivity.playMusic(SmartLightActivity.musicPath, song, vol);
                    } else if (!SmartLightActivity.getRealSongName(SmartLightActivity.musicPath, song + ".mp3").equals("")) {
                        SmartLightActivity.Speak(SmartLightActivity.AssName + " akan memutarkan " + Rpt + "lagu " + SmartLightActivity.getRealSongName(SmartLightActivity.musicPath, song + ".mp3").replace(SmartLightActivity.musicPath, "").replace(".mp3", "") + setVol + ". Selamat mendengarkan.");
                        SmartLightActivity.playMusic(SmartLightActivity.musicPath, song + ".mp3", vol);
                    } else {
                        SmartLightActivity.Speak("Maaf " + SmartLightActivity.AssName + " tidak punya lagu " + song + ", coba lagu yang lain.");
                    }
                }
                else {
                    song = "randomsng";
                    SmartLightActivity.Speak(SmartLightActivity.AssName + " akan memutarkan " + Rpt + "sebuah lagu secara acak" + setVol + ". Selamat mendengarkan.");
                    SmartLightActivity.playMusic(SmartLightActivity.musicPath, song, vol);
                }
            }
            // Reached on every path after the settle delay, including the apology ones.
            SmartLightActivity.cmdParResltWait = false;
            SmartLightActivity.unknow = 0;

        }

    }

}
