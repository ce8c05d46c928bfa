/*
 * Runs the app interactively inside Robolectric: main starts the nested Phone class through
 * JUnitCore. Phone.run seeds contacts, SMS and songs, launches the activity and fakes a Wi-Fi
 * connection, then turns each console line into speech or a UI action. After every action, settle
 * advances the main looper in 50 ms steps alongside real time. Between steps, phone() plays
 * Android's part: it fires due alarms, starts requested services and activities, grants permission
 * requests, and echoes toasts and dialogs.
 */
package com.seldelor.smartlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ContactsStandInProvider;
import standin.SmsInboxProvider;

/**
 * The start example: launches SmartLightActivity under Robolectric and plays the phone around it.
 * The phone's data comes from the file named as the first argument; the user types on standard
 * input: a plain line is said, or /tap LABEL, /type FIELD_ID TEXT, /pick N, /ring NUMBER,
 * /wait SECONDS, /screen PNG, /quit.
 */
public class SmartLightStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The path travels as a system property because JUnitCore creates the test class itself;
        // an empty path makes loadPhoneData seed nothing.
        System.setProperty("smartlight.data", args.length > 0 ? args[0] : "");
        // Each failure is printed as its stack trace; System.exit then ends the JVM even if the
        // app left threads running.
        JUnitCore.runClasses(Phone.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {

        SmartLightActivity activity;
        Application app;
        /**
         * Number of toasts already echoed; phone() prints again only when the shadow's total grows
         * past it.
         */
        int toastsShown = 0;
        int monitorShown = 0;
        /**
         * The last dialog printed: /pick clicks into it, and it keeps the same dialog from being
         * printed twice.
         */
        AlertDialog dialogShown;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            // what the app logs (speech, messages, monitor lines), but the toasts, printed as shown
            ShadowLog.stream = new PrintStream(new OutputStream() {
                final StringBuilder line = new StringBuilder();
                boolean printing;

                @Override
                public void write(int b) {
                    // Bytes are collected into a line until a newline, each byte becoming one
                    // char.
                    if (b != '\n') {
                        line.append((char) b);
                        return;
                    }
                    // A line starting with a level letter and a slash opens a new log entry and
                    // decides, for it and its continuation lines, whether to print. Only D/TEST
                    // entries that are not ShowMsg are printed, so "D/TEST: hello" prints "hello"
                    // with the 8-character tag cut off.
                    if (line.toString().matches("[VDIWEA]/.*")) printing = line.indexOf("D/TEST: ") == 0 && line.indexOf("D/TEST: ShowMsg: ") != 0;
                    if (printing) System.out.println(line.indexOf("D/TEST: ") == 0 ? line.substring(8) : line);
                    line.setLength(0);
                }
            }, true, "UTF-8");
            // Registers the SMS and contacts providers under the authorities the app queries, so
            // inbox and phonebook reads reach them.
            Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
            Robolectric.setupContentProvider(ContactsStandInProvider.class, "com.android.contacts");
            shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
            // Data is loaded before the activity is built, so the song listing done in onCreate
            // sees the seeded files.
            loadPhoneData(System.getProperty("smartlight.data"));
            activity = Robolectric.buildActivity(SmartLightActivity.class).setup().get();
            // Calls the speech engine's init listener with 0, which is TextToSpeech.SUCCESS, so
            // the app treats speech as ready.
            shadowOf(SmartLightActivity.tts).getOnInitListener().onInit(0);
            joinWifi();
            settle(1000);
            System.out.println("SmartLight runs; the phone's clock is " + SmartLightActivity.getVoiceTimeNow() + ". Say something, or /tap, /type, /pick, /ring, /wait, /screen, /quit.");

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line; (line = in.readLine()) != null && !line.equals("/quit"); ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Splits into at most three parts (command, first argument, rest of the line with
                // its spaces), which /type uses as the field text.
                String[] word = line.split(" ", 3);
                if (!line.startsWith("/")) say(line);
                else if (word[0].equals("/tap")) tap(line.substring(5).trim());
                else if (word[0].equals("/type") && word.length > 1) {
                    // The field is found by its resource id name, so "/type some_id hello world"
                    // sets "hello world"; with no text the field is emptied.
                    int id = activity.getResources().getIdentifier(word[1], "id", activity.getPackageName());
                    ((EditText) activity.findViewById(id)).setText(word.length > 2 ? word[2] : "");
                }
                else if (word[0].equals("/pick") && dialogShown != null) shadowOf(dialogShown).clickOnItem(Integer.parseInt(word[1]) - 1);
                else if (word[0].equals("/ring")) {
                    // Rings the shadow phone with the given number, which reaches the app's phone
                    // state listener.
                    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, word[1]);
                }
                else if (word[0].equals("/wait")) settle(Long.parseLong(word[1]) * 1000);
                else if (word[0].equals("/screen")) screen(word[1]);
                else System.out.println("? " + line);
                // Every command, unknown ones included, is followed by half a second of settling
                // so the app's reaction appears before the next line is read.
                settle(500);
            }
            System.out.println("bye");
        }

        /** Lines "contact NUMBER NAME", "sms NUMBER TEXT", "song SECONDS FILE.mp3". */
        void loadPhoneData(String path) throws Exception {
            // An empty path skips all seeding, including the media info provider below.
            if (path.isEmpty()) return;
            File music = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC);
            music.mkdirs();
            Map<String, Integer> durations = new HashMap<>();
            // Every data source gets its duration from this map, keyed by the data source string,
            // and unlisted files last 30000 ms. For example, "song 180 A.mp3" stores 180000 for
            // A.mp3.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(source.toString(), 30000), 0));
            for (String line : Files.readAllLines(Paths.get(path))) {
                String[] part = line.trim().split(" ", 3);
                // Lines with fewer than three words are skipped; the third part keeps the rest of
                // the line, so names, SMS texts and file names may contain spaces.
                if (part.length < 3) continue;
                if (part[0].equals("contact")) {
                    ContentValues raw = new ContentValues();
                    raw.putNull("account_type");
                    // The raw contact row is inserted first; its id, the last path segment of the
                    // returned URI, links the name and phone rows inserted next.
                    long id = Long.parseLong(app.getContentResolver().insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
                    insertData(id, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, part[2]);
                    insertData(id, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, part[1]);
                } else if (part[0].equals("sms")) {
                    ContentValues sms = new ContentValues();
                    sms.put("address", part[1]);
                    sms.put("body", part[2]);
                    sms.put("date", String.valueOf(System.currentTimeMillis()));
                    sms.put("read", 0);
                    app.getContentResolver().insert(SmartLightPhoneAndMessage.SMS_INBOX, sms);
                } else if (part[0].equals("song")) {
                    File song = new File(music, part[2]);
                    // The file is created empty; its duration is keyed by the same data source
                    // string the player will be given.
                    song.createNewFile();
                    durations.put(DataSource.toDataSource(song.getPath()).toString(), Integer.parseInt(part[1]) * 1000);
                }
            }
        }

        /**
         * Adds one ContactsContract data row of the given MIME type under the raw contact, with
         * the value in data1.
         */
        void insertData(long rawId, String mimeType, String value) {
            ContentValues data = new ContentValues();
            data.put("raw_contact_id", rawId);
            data.put("mimetype", mimeType);
            data.put("data1", value);
            app.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, data);
        }

        /** The phone is on Wi-Fi network "Home" with this machine's 127.0.0.1, mobile data off. */
        void joinWifi() throws Exception {
            WifiInfo info = ShadowWifiInfo.newInstance();
            // The SSID is wrapped in quotes, the form WifiInfo.getSSID returns for a UTF-8 network
            // name.
            shadowOf(info).setSSID("\"Home\"");
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // Clears the mobile network info, so only Wi-Fi is reported.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            // The broadcast is sticky, so receivers registered later still get this connected
            // state when they register.
            app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        }

        /** Partial then final results, then the clock and the handlers move on. */
        void say(String text) throws Exception {
            // Tapping the mic creates a new recognizer, so the latest one is the one the app
            // listens to.
            activity.findViewById(R.id.btn_Mic).performClick();
            ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
            recognizer.triggerOnPartialResults(results);
            recognizer.triggerOnResults(results);
            // Settles a little past onParResWaitDly, so any work the app delays by that much after
            // the results has run.
            settle(SmartLightActivity.onParResWaitDly + 500);
        }

        void tap(String label) {
            // Walks the whole window breadth-first: children are appended to the list as the index
            // moves along it, so the first match in level order is clicked.
            List<View> views = new ArrayList<>();
            views.add(activity.getWindow().getDecorView());
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
                // Buttons are TextViews and are matched by label, ignoring case; edit fields are
                // excluded so typed text is never tapped.
                if ((view instanceof TextView && !(view instanceof EditText)) && ((TextView) view).getText().toString().equalsIgnoreCase(label)) {
                    view.performClick();
                    return;
                }
            }
            System.out.println("? no button " + label);
        }

        void screen(String png) throws Exception {
            // Draws the view two levels below the content frame, so the layout must keep that
            // nesting.
            View content = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            int width = activity.getWindow().getDecorView().getWidth();
            // Measured at the window's width but with unbounded height, so content that would
            // scroll is drawn in full; a 1080-wide window with 2400 px of content gives a
            // 1080×2400 bitmap.
            content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(content.getMeasuredWidth(), content.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            // Filled white first, because views without a background would otherwise leave
            // transparent pixels.
            bitmap.eraseColor(0xFFFFFFFF);
            content.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Requests a normal layout pass, since the manual measure above left the view sized
            // for the picture.
            content.requestLayout();
            System.out.println("screen drawn to " + png);
        }

        /** Lets the app and its clock run for millis of real time, and until its HTTP task is done. */
        void settle(long millis) throws Exception {
            // Real time and looper time move together in 50 ms steps, with phone() run after each
            // step. Past the end time the loop continues while SmartLightFunction.mSmartMonTask is
            // set, for at most 1000 more steps (about 50 s). wait counts only after the end time,
            // because || skips it before then. For example, settle(500) with no task runs about 10
            // steps.
            long end = System.currentTimeMillis() + millis;
            for (long wait = 0; System.currentTimeMillis() < end || (SmartLightFunction.mSmartMonTask != null && wait++ < 1000); ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                phone();
            }
        }

        /** Android and the user around the app: services, activities, permissions, toasts, dialogs. */
        void phone() {
            // the app's clock is the machine's: AlarmManager sends an alarm once it has passed
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // At most one due alarm fires per step, its trigger time compared with the machine
            // clock.
            if (alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().getTriggerAtMs() <= System.currentTimeMillis()) {
                try {
                    alarms.getNextScheduledAlarm().operation.send();
                } catch (PendingIntent.CanceledException e) {
                    System.out.println("? alarm cancelled");
                }
            }
            // Drains started services: UDPListenerService is created and given one start command,
            // and any other intent is handled by SmartLightService as an intent service.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.getComponent().getClassName().equals(UDPListenerService.class.getName())) {
                    Robolectric.buildService(UDPListenerService.class, service).create().startCommand(0, 1);
                } else Robolectric.buildIntentService(SmartLightService.class, service).handleIntent();
            }
            // Drains started activities: calls are only printed, AlarmActiveActivity is created,
            // and permission requests are granted for every name they list.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CALL.equals(started.getAction())) System.out.println("[phone] calling " + started.getData());
                else if (started.getComponent() != null && started.getComponent().getClassName().equals(AlarmActiveActivity.class.getName())) {
                    Robolectric.buildActivity(AlarmActiveActivity.class, started).create();
                } else if (started.hasExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) {
                    String[] names = started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    shadowOf(app).grantPermissions(names);
                    System.out.println("[user] allows " + String.join(", ", names));
                }
            }
            // Only the latest toast text is printed, so when several appear within one step the
            // earlier ones are not echoed.
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Progress dialogs are ignored; a newly shown dialog is printed once, with items
            // numbered from 1, the numbers /pick expects.
            if (dialog != null && dialog != dialogShown && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                dialogShown = dialog;
                System.out.println("[dialog] " + shadowOf(dialog).getTitle());
                CharSequence[] items = shadowOf(dialog).getItems();
                for (int i = 0; items != null && i < items.length; i++) System.out.println("  " + (i + 1) + ". " + items[i]);
            }
        }
    }
}
