/*
 * Launches SmartLightActivity under Robolectric for every test. Before launch it registers content
 * providers for the sms and contacts authorities and resets the app's static fields. After launch
 * it completes text-to-speech initialisation. Helpers let subclasses act like a user and like the
 * network: speak to the Mic button, create song files, catch a UDP datagram on loopback, run the
 * paused main looper, wait for background work, and join a Wi-Fi network. After each test the
 * activity goes through its full teardown and the static UDP listener is stopped, since static
 * state carries over to the next test.
 */
package com.seldelor.smartlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ContactsStandInProvider;
import standin.SmsInboxProvider;

/** Launches SmartLightActivity as Android would, with the host stand-ins registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Kept so close() can take the activity through pause, stop and destroy.
     */
    ActivityController<SmartLightActivity> controller;
    SmartLightActivity activity;

    @Before
    public void launch() {
        // MediaPlayer knows every sound (songs, the alarm ringtone) as 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Queries the app makes to the sms and com.android.contacts authorities resolve to these
        // provider classes.
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
        // The app's state is static and outlives one activity, as in one process.
        SmartLightActivity.connectedSsid = "";
        SmartLightActivity.connectedIp = "";
        SmartLightActivity.commandProcess = "";
        SmartLightActivity.deviceFound = false;
        SmartLightActivity.firstDisplayUpd = true;
        SmartLightActivity.udpport = "4210";
        SmartLightActivity.alarmSong = "";
        // A short stability wait of 20 ms keeps say() quick; its loop gives well over this in real
        // time.
        SmartLightActivity.onParResWaitDly = 20;
        // A leftover task would make the app refuse new ones, as anotherTaskRunningIsRefused
        // shows, so it is cleared.
        SmartLightFunction.mSmartMonTask = null;
        AlarmReceiver.alarmActive = false;
        // setup() takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(SmartLightActivity.class).setup();
        activity = controller.get();
        // Calling the init listener registered with the shadow TextToSpeech with SUCCESS puts the
        // app's speech engine in its ready state before any test speaks.
        shadowOf(SmartLightActivity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // The listener is stopped through a static method, so it is stopped separately from the
        // activity teardown.
        UDPListenerService.stopListen();
    }

    /** The user presses Mic and says text: partial then final results, then the handlers act. */
    void say(String text) {
        say(text, text);
    }

    void say(String partial, String text) {
        // Each Mic press creates a recognizer, and the newest one is the one given the results.
        activity.findViewById(R.id.btn_Mic).performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnPartialResults(results(partial));
        recognizer.triggerOnResults(results(text));
        // the handlers wait for the text to stay unchanged for onParResWaitDly ms of real time
        for (int i = 0; i < 20; i++) {
            sleep(5);
            idle(100);
        }
    }

    /** A song file in the Music folder. */
    static String addSong(String name) throws Exception {
        // musicPath is joined to the name directly, so it already ends with a separator; the file
        // is created empty, with any missing folders.
        File file = new File(SmartLightActivity.musicPath + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    /** The datagram that send makes the app broadcast, received where the light would be. */
    static String receiveUdp(Runnable send) throws Exception {
        SmartLightActivity.connectedIp = "127.0.0.1";
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.255", 4210))) {
            // A datagram that never comes fails the test with a timeout after 5 s instead of
            // hanging it.
            socket.setSoTimeout(5000);
            send.run();
            // A datagram longer than 256 bytes would be cut to the buffer size.
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            socket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength());
        }
    }

    static Bundle results(String text) {
        Bundle results = new Bundle();
        // One recognition candidate, as the recognizer's result list holds.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static String spoken() {
        return shadowOf(SmartLightActivity.tts).getLastSpokenText();
    }

    static List<String> allSpoken() {
        return shadowOf(SmartLightActivity.tts).getSpokenTextList();
    }

    static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs whatever falls due, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, as background tasks post back to it. */
    static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of a 20 ms sleep and 10 ms of looper time, so a condition gets at
        // least 10 s of real time before the test fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            sleep(20);
            idle(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The phone joins Wi-Fi network ssid with address ip, mobile data off. */
    void joinWifi(String ssid, String ip) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiManager reports the SSID wrapped in double quotes, so the shadow is given the same
        // form.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Removing the mobile network leaves Wi-Fi as the only network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The app learns of the new network only through this broadcast; idling delivers it to its
        // receiver.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        idle(10);
    }
}
