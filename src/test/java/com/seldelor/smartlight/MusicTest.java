/*
 * Plays songs added with addSong by voice and checks the static media player. The checks cover
 * which file the player was given, whether it is playing, the music stream volume and the booster
 * seek bar. They also cover repeat counts, play-all order, random play, stopping, and the replies
 * to an unknown or missing title.
 */
package com.seldelor.smartlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class MusicTest extends AppTestBase {

    /**
     * Reads, through the Robolectric shadow, which data source the shared static player was given.
     */
    static DataSource playing() {
        return shadowOf(SmartLightActivity.mediaPlayer).getDataSource();
    }

    int musicVolume() {
        return activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void namedSongPlaysAtTheVolumeSaid() throws Exception {
        addSong("Anggrek Bulan.mp3");
        String song = addSong("Kenangan Manis.mp3");
        say("putar lagu kenangan manis dan dengan volume 60 persen");
        assertEquals("Lia akan memutarkan lagu Kenangan Manis, dan dengan level suara musik sebesar 60 persen. Selamat mendengarkan.", spoken());
        assertEquals(DataSource.toDataSource(song), playing());
        assertTrue(SmartLightActivity.mediaPlayer.isPlaying());
        // The test expects 60 percent to land on music stream index 9, with the booster seek bar
        // mirroring that index; moving the bar to 4 sets the stream to 4.
        assertEquals(9, musicVolume());
        assertEquals(9, SmartLightActivity.sbVolumeBooster.getProgress());

        SmartLightActivity.sbVolumeBooster.setProgress(4);
        assertEquals(4, musicVolume());
    }

    @Test
    public void allSongsPlayOneAfterAnotherAndRandomPlaysOne() throws Exception {
        String first = addSong("A.mp3");
        String second = addSong("B.mp3");
        // Resets the static play-all position to 0 and lists the music folder the way onCreate
        // does, so the songs just added are part of the list.
        SmartLightActivity.allSongLastPlay = 0;
        SmartLightActivity.getSongList(SmartLightActivity.musicPath); // as onCreate lists them
        say("mainkan semua lagu");
        assertTrue(spoken().startsWith("Lia akan memutarkan semua lagu, diawali dengan lagu A"));
        assertEquals(DataSource.toDataSource(first), playing());
        // Each idle lets the current song finish, so playback moves from A to B; after B the
        // position wraps to 0 and the player is left stopped.
        idle(3000);
        assertEquals(DataSource.toDataSource(second), playing());
        idle(3000);
        assertEquals(0, SmartLightActivity.allSongLastPlay);
        assertTrue(!SmartLightActivity.mediaPlayer.isPlaying());

        say("putar lagu acak");
        assertTrue(SmartLightActivity.mediaPlayer.isPlaying());
        assertTrue(spoken().startsWith("Lia akan memutarkan sebuah lagu secara acak"));
    }

    @Test
    public void repeatedSongPlaysAgainThenStopsByVoice() throws Exception {
        addSong("Kenangan.mp3");
        say("putar lagu kenangan 3 kali");
        assertTrue(spoken().startsWith("Lia akan memutarkan 3 kali lagu Kenangan"));
        // Asking for 3 plays leaves 2 repeats pending once the first play starts; one finished
        // play lowers that to 1 while the player keeps going.
        assertEquals(2, SmartLightActivity.lastSongRpt);
        idle(3000);
        assertEquals(1, SmartLightActivity.lastSongRpt);
        assertTrue(SmartLightActivity.mediaPlayer.isPlaying());

        say("stop lagu");
        // Stopping by voice clears the static player to null rather than only pausing it.
        assertNull(SmartLightActivity.mediaPlayer);
    }

    @Test
    public void unknownOrMissingTitleIsSpoken() throws Exception {
        addSong("Kenangan.mp3");
        say("putar lagu xyz");
        assertEquals("Maaf Lia tidak punya lagu xyz, coba lagu yang lain.", spoken());
        say("putar lagu", "putar saja");
        assertEquals("Maaf Lia tidak bisa memutarkan musik buat kamu, karena kamu tidak menyebutkan judul lagunya.", spoken());
        assertNull(SmartLightActivity.mediaPlayer);
    }
}
