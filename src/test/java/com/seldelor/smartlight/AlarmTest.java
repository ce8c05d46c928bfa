/*
 * Tests drive the alarm through spoken commands sent with say() from AppTestBase, then check the
 * spoken reply, the alarm in Robolectric's shadow AlarmManager, and static fields on AlarmReceiver
 * and SmartLightActivity. One test follows a fired alarm end to end: the PendingIntent is sent,
 * the started service is run by hand, AlarmActiveActivity is created, and the test catches its UDP
 * beep. It then checks the snooze, the ring volume, and the automatic cancel after an hour. The
 * other tests cover bad requests and cancelling by voice and by switch.
 */
package com.seldelor.smartlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;

public class AlarmTest extends AppTestBase {

    /**
     * The shadow exposes what has been scheduled; getNextScheduledAlarm returning null means
     * nothing is pending.
     */
    ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void voiceSetsTheAlarmAtTheTimeAndVolume() {
        say("bangunkan aku jam 06.30 dengan volume 40 persen");
        assertEquals("Kamu akan Lia ingatkan pada jam 6 lewat 30 menit dengan level suara alarm sebesar 40 persen", spoken());
        Calendar at = Calendar.getInstance();
        // The trigger time is turned back into local hour and minute, so the check does not depend
        // on which day the alarm falls on.
        at.setTimeInMillis(alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The requested percentage is kept unscaled here; it is scaled to the ring stream only
        // when the alarm rings (see the volume check in the fired-alarm test).
        assertEquals(40, AlarmReceiver.alarmVol);
        assertTrue(SmartLightActivity.AlarmSw.isChecked());
    }

    @Test
    public void songWordWithoutTitlePicksARandomSong() throws Exception {
        // A song file is put in the music folder first; the bare song word with no title then
        // stores the marker randomsng instead of a file name.
        addSong("Pagi.mp3");
        say("alarm jam 7 dengan lagu");
        assertEquals("randomsng", SmartLightActivity.alarmSong);
        assertTrue(spoken().startsWith("Kamu akan Lia ingatkan pada jam 7 dengan memutarkan lagu yang akan Lia pilihkan secara acak"));
    }

    @Test
    public void wrongRequestsAreSpokenAndSetNothing() throws Exception {
        addSong("Pagi.mp3");
        say("alarm besok pagi");
        assertEquals("Kamu tidak menyebutkan waktu dengan benar, ulangi lagi.", spoken());
        say("alarm jam 25.00");
        assertEquals("Format jam salah, silahkan ulangi lagi.", spoken());
        say("alarm jam 7 dengan lagu xyz");
        assertEquals("Lia tidak punya lagu xyz, silahkan ulangi dan pilih lagu yang lain", spoken());
        // None of the three rejected requests above leaves an alarm scheduled.
        assertNull(alarms().getNextScheduledAlarm());
        say("alarm jam 7 volume 150 persen");
        // This reply is looked for among every utterance, not only the last one.
        assertTrue(allSpoken().contains("Pengaturan level suara alarm salah"));
    }

    @Test
    public void firedAlarmSnoozesSpeaksBeepsAndRings() throws Exception {
        // AlarmManager sends the scheduled PendingIntent when the time comes
        say("alarm jam 7 volume 40 persen");
        // Sending the scheduled PendingIntent plays the part of AlarmManager delivering it; idling
        // lets the receiver run on the main looper.
        alarms().getNextScheduledAlarm().operation.send();
        idle(10);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.getNextStartedService(); // UDPListenerService, from onCreate
        Intent service = app.getNextStartedService();
        assertEquals(SmartLightService.class.getName(), service.getComponent().getClassName());
        // The started IntentService is run synchronously with handleIntent; its work starts the
        // AlarmActiveActivity read on the next line.
        Robolectric.buildIntentService(SmartLightService.class, service).handleIntent();
        Intent active = app.getNextStartedActivity();
        // Creating AlarmActiveActivity must broadcast the short-beep request, caught where the
        // light listens.
        String beep = receiveUdp(() -> Robolectric.buildActivity(AlarmActiveActivity.class, active).create());
        assertEquals("?shortbeep=60", beep);
        assertTrue(spoken().startsWith("Lia ingatkan sekarang tepat jam "));
        assertTrue(AlarmReceiver.alarmActive);
        long snooze = alarms().getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        // The fired alarm reschedules itself as a snooze, between 4 and 5 minutes ahead; the lower
        // bound leaves slack for time spent in the test.
        assertTrue(snooze > 4 * 60000 && snooze <= 5 * 60000);
        // 3000 ms is the length AppTestBase gives every sound, so the looper is advanced past one
        // playback before ringPlayRun is checked.
        idle(3000);
        assertTrue(AlarmReceiver.ringPlayRun);
        // The stored 40 percent is applied on a scale of 15 with integer division: 40 * 15 / 100 =
        // 600 / 100 = 6.
        assertEquals(40 * 15 / 100, activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_RING));

        // still firing an hour later: it cancels itself
        AlarmReceiver.alarmStartAt -= 61 * 60 * 1000;
        // With alarmStartAt moved back 61 minutes, the alarm now looks more than an hour old, so
        // creating the active activity again cancels it and unschedules it.
        Robolectric.buildActivity(AlarmActiveActivity.class, active).create();
        assertEquals("Alarm telah dibatalkan secara otomatis.", spoken());
        assertFalse(AlarmReceiver.alarmSet);
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void voiceAndSwitchCancelTheAlarm() {
        say("alarm jam 7");
        say("batalkan alarm");
        assertEquals("Alarm sudah Lia batalkan.", spoken());
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(SmartLightActivity.AlarmSw.isChecked());

        // An alarm set directly, without voice, is cancelled by clicking the switch, which
        // unschedules it and clears alarmSet.
        SmartLightActivity.setAlarm(8, 15);
        SmartLightActivity.AlarmSw.performClick();
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(AlarmReceiver.alarmSet);
    }
}
