/*
 * Runs a voice assistant and the set-up screen for a smart light, keeping nearly all state in
 * static fields that other classes read and write. onCreate builds the views, text-to-speech,
 * recognizer, receivers and a 100 ms poll. Recognized text goes through onSpeech into
 * commandTable, which either answers at once or installs a ClassCall handler that the poll then
 * drives through getData. Set-up buttons call SmartLightFunction with one-method callback
 * interfaces, and configs that are read back land in showConfig, which copies them into the static
 * fields and the views. Most static helpers rely on onCreate having set the context, handler and
 * views first.
 */
package com.seldelor.smartlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: the voice assistant and the set-up screen of the smart light. Its state is static,
 * as every other class reads it.
 */
public class SmartLightActivity extends Activity {

    // Context
    public static Context SmartLightCtx;
    /**
     * Holds the newest instance; onDestroy compares itself with it so that an older instance,
     * destroyed after a rotation, leaves the shared poll, speech and recognizer running for the
     * newer one.
     */
    public static SmartLightActivity SmartLightAct;
    /**
     * Set only by onResume and onPause, and passed to ShowMsg as its visible argument, so toasts
     * appear only while this screen is in the foreground.
     */
    public static boolean isSmartLightActVisible = false;
    /**
     * Main-looper handler, replaced on every onCreate; the poll, monitor updates, tone release and
     * delayed calls all post on it, so it must exist before any of them run.
     */
    public static Handler handler;
    /**
     * Created once as a daemon timer and kept across instances because of the null check, so a
     * recreated activity does not start a second timer thread.
     */
    public static Timer timer;
    public static final String AssName = "Lia";

    // Speech
    public static String onParResult = "";
    /**
     * Cleared by startListening and startClassCall before a new command starts.
     */
    public static String onLastParResult = "";
    /**
     * The command word that startClassCall matched, such as "alarm" or "hitung".
     */
    public static String startOnParReslt = "";
    /**
     * When it equals "answer", commandTable treats the next yes or no word as a confirmation;
     * commandTable empties it once the answer or a direct command has been handled.
     */
    public static String commandProcess = "";
    public static long lastParResMillis = 0;
    public static long onParResWaitDly = 1500;
    /**
     * The active speech handler; while it is non-null, poll calls its getData every 100 ms and
     * onSpeech stops sending text to commandTable.
     */
    public static ClassCall classcall = null;
    /**
     * Set true by startClassCall; onSpeech dispatches only while both this and cmdParResltFound
     * are false, and startListening clears both.
     */
    public static boolean cmdParResltWait = false;
    public static boolean cmdParResltFound = false;
    /**
     * True from startListening until a final result, a recognizer error or cancelSpeech.
     */
    public static boolean isSpeechRun = false;
    /**
     * Counts final results that matched no command; only ever incremented in the shown code.
     */
    public static int unknow = 0;
    /**
     * Created in onCreate with an Indonesian locale once initialised; shut down in onDestroy only
     * by the newest instance.
     */
    static TextToSpeech tts;
    static SpeechRecognizer speechRecognizer;

    // Alarm
    public static int alarmHour;
    public static int alarmMinut;
    public static String alarmSong = "";
    /**
     * Its checked state follows AlarmReceiver.alarmSet: setAlarmAt checks it, cancelAlarm unchecks
     * it, and a user uncheck cancels a set alarm.
     */
    public static Switch AlarmSw;
    public static AudioManager mAudioManager;
    /**
     * Default alarm ringtone, fetched in onCreate; cancelAlarm checks it for null before stopping
     * it.
     */
    public static Ringtone ringtone;

    // Music
    public static String musicPath = "";
    /**
     * Song words; a play command must contain one of these as well as a play word, and getSongVal
     * takes the title from the words after it.
     */
    public static List<String> cmdListLagu = Arrays.asList( "lagu", "musik" );
    /**
     * Full paths of the .mp3 files in the music directory, sorted; rebuilt by every getSongList
     * call.
     */
    public static List<String> listAllSong = new ArrayList<>();
    /**
     * Index in listAllSong of the track playing in "allsng" mode; wrapped to 0 past the end and
     * clamped when the list shrinks.
     */
    public static int allSongLastPlay = 0;
    /**
     * Extra plays asked for by "N kali": "3 kali" gives 2, "1 kali" gives 0.
     */
    public static int songRpt = 0;
    /**
     * Remaining repeats, counted down by the completion listener in playMusic.
     */
    public static int lastSongRpt = 0;
    public static SeekBar sbVolumeBooster;
    /**
     * At most one player at a time; stopMusic releases it and nulls the field before a new one is
     * made.
     */
    static MediaPlayer mediaPlayer;

    // Phone
    public static String newContactName = "";
    public static String newContactNumber = "";
    /**
     * Number dialled when a yes answer arrives and no new contact is pending.
     */
    public static String lastCallNumber = "";
    public static String lastCallName = "";
    static SmartLightPhoneAndMessage phoneAndMessage;

    // Math
    public static String finalMathResStr = "";
    public static String finalMathDataStr = "";
    public static String finalMathDataSpkStr = "";

    // Network
    public static WifiManager wifiManager;
    public static WifiInfo wifiInfo;
    /**
     * Address of the phone on the current network; getUdpIp builds the broadcast address from it.
     */
    public static String connectedSsid = "";
    public static String connectedIp = "";
    /**
     * The phone's own network, remembered by saveCurentNetwork and re-enabled by
     * restoreToTargetSsid.
     */
    public static String TargetSSID = "";
    public static String TargetIp = "";
    public static String TargetMAC = "";
    public static String link = "";
    /**
     * Default port, kept by showConfig when a config carries no udpport key.
     */
    public static String udpport = "4210";
    public static boolean deviceFound = false;
    public static boolean singleScan = false;
    public static boolean reqWifiReadySts = false;
    public static boolean restartUdp = false;
    public static TimerTask mWifiScanTmOut;
    public static TimerTask mWaitWifiReadyTmOut;

    // Config, as last read from the light
    public static String mac = "", apip = "", netMsk = "", wlanssid = "", wlanpsw = "", wlanssid2 = "", wlanpsw2 = "",
            remoteid = "", remotepsw = "", adminacc = "", adminpsw = "", email = "", emailfrom = "", smtp = "",
            smtpport = "", smtpusr = "", smtppsw = "", svremail = "", sendemail = "", radardly = "", brightness = "",
            lightsw = "", radarsw = "", buzzersw = "";
    /**
     * True until the first showConfig call.
     */
    public static boolean firstDisplayUpd = true;
    /**
     * Written by the global layout listener in onCreate.
     */
    public static boolean kbShow = false;
    /**
     * Set true by the Save button just before the config is sent.
     */
    public static boolean savePrc = false;

    // Views
    public static EditText Ex_TargetIp, Ex_ApIp, Ex_ApMask, Ex_ApUdpPort, Ex_WlanSsid, Ex_WlanPsw, Ex_WlanSsid2,
            Ex_WlanPsw2, Ex_RemoteId, Ex_RemotePsw, Ex_AccUserNm, Ex_AccPsw, Ex_Email, Ex_Emailfrom, Ex_Smtp,
            Ex_Smtpport, Ex_Smtpusr, Ex_Smtppsw, Ex_Radardly;
    public static Switch LightSw, RadarSw, BuzzerSw, EmailSw, SvrEmailSw;
    public static SeekBar Brightness;
    public static TextView Tv_ApIP, Tv_ApUDPPORT;
    /**
     * Backs the monitor list; addMonItm posts its additions to the main thread.
     */
    static ArrayAdapter<String> monitorAdapter;
    /**
     * Made non-cancelable in onCreate, so only showProgress with false closes it.
     */
    static ProgressDialog progressDialog;

    // Command words, matched whole-word
    static List<String> cmdListYes = Arrays.asList( "ya", "iya", "betul", "benar", "boleh", "oke", "ok" );
    static List<String> cmdListNo = Arrays.asList( "tidak", "jangan", "batal", "enggak", "nggak" );
    /**
     * Checked before cmdListAlarm, so a phrase such as "matikan alarm", which also holds "alarm",
     * cancels rather than starting an alarm dialogue.
     */
    static List<String> cmdListCancelAlarm = Arrays.asList( "batalkan alarm", "matikan alarm" );
    /**
     * Checked before the play command, so a stop phrase that also contains "lagu" or "musik" stops
     * playback.
     */
    static List<String> cmdListStopLagu = Arrays.asList( "stop lagu", "hentikan lagu", "matikan lagu", "stop musik", "hentikan musik", "matikan musik" );
    static List<String> cmdListAlarm = Arrays.asList( "alarm", "bangunkan", "ingatkan" );
    static List<String> cmdListSaveContact = Arrays.asList( "simpan nomor", "simpan kontak" );
    static List<String> cmdListWhoseNum = Arrays.asList( "nomor siapa" );
    /**
     * Checked before cmdListCall, so "nomor telepon" looks a contact up instead of starting a
     * call.
     */
    static List<String> cmdListPhoneNum = Arrays.asList( "nomor telepon" );
    static List<String> cmdListCall = Arrays.asList( "telepon", "hubungi" );
    /**
     * Checked before cmdListSms, so "baca sms baru" reads only unread messages.
     */
    static List<String> cmdListSmsUnread = Arrays.asList( "sms baru" );
    static List<String> cmdListSms = Arrays.asList( "baca sms" );
    static List<String> cmdListMath = Arrays.asList( "hitung" );
    static List<String> cmdListWrite = Arrays.asList( "tulis", "ketik" );
    static List<String> cmdListPlay = Arrays.asList( "putar", "mainkan" );
    static List<String> cmdListSlow = Arrays.asList( "pelan", "lambat" );
    /**
     * Words getNameVal strips from the text; the slow words are included so a request to speak
     * slowly does not end up inside the contact name.
     */
    static List<String> cmdListNameCmd = Arrays.asList( "nomor telepon", "telepon", "hubungi", "pelan", "lambat" );

    /** Runs the waiting speech handler until it clears classcall. */
    static final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if( classcall != null ) classcall.getData();
            handler.postDelayed( this, 100 );
        }
    };

    /**
     * Registered per instance in onCreate and unregistered in that instance's onDestroy.
     */
    private BroadcastReceiver wifiReceiver;

    /**
     * Each interface carries one asynchronous result from SmartLightFunction; boolean ones report
     * success, and the JSON ones carry a reply whose "dtsts" field the buttons compare with "OK".
     */
    public interface getConnectionCallback { void getConnectionCall( boolean sts ); }
    public interface readConfigCallback { void readConfigCall( JSONObject jsonObj ); }
    public interface saveConfigCallback { void saveConfigCall( boolean sts ); }
    public interface readRmtUpdtrCfgCallback { void readRmtUpdtrCfgCall( JSONObject jsonObj ); }
    public interface writeRmtUpdtrCfgCallback { void writeRmtUpdtrCfgCall( JSONObject jsonObj ); }
    public interface readRmtUpdtrReqStsCallback { void readRmtUpdtrReqStsCall( JSONObject jsonObj ); }
    public interface writeRmtUpdtrStsCallback { void writeRmtUpdtrStsCall( JSONObject jsonObj ); }
    public interface scanWifiCallback { void scanWifiCall( JSONObject jsonObj ); }
    public interface connectWifiCallback { void connectWifiCall( String data ); }
    public interface connectTargetApCallback { void connectTargetApCall( boolean sts ); }
    public interface isWifiAvailableCallback { void isWifiAvailableCall( boolean sts ); }
    public interface waitWifiReadyCallback { void waitWifiReadyCall( String data ); }
    public interface sendConfigCbCallback { void sendConfigCbCall( boolean sts ); }
    public interface sendScanWifiCbCallback { void sendScanWifiCbCall( boolean sts ); }
    public interface sendConctWifiCbCallback { void sendConctWifiCbCall( boolean sts ); }
    public interface sendRestartCbCallback { void sendRestartCbCall( boolean sts ); }
    public interface sendRestoreDefCbCallback { void sendRestoreDefCbCall( boolean sts ); }
    public interface sendFixEepCbCallback { void sendFixEepCbCall( boolean sts ); }
    public interface sendUpdateCbCallback { void sendUpdateCbCall( boolean sts ); }

    /**
     * Order matters: views, context and handler are set before the services, receivers and poll
     * that use them, and the permission request comes last.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_smart_light );

        // Binds every set-up field into the static view fields that showConfig and
        // SmartLightFunction read.
        Ex_TargetIp = findViewById( R.id.Ex_TargetIp );
        Ex_ApIp = findViewById( R.id.Ex_ApIp );
        Ex_ApMask = findViewById( R.id.Ex_ApMask );
        Ex_ApUdpPort = findViewById( R.id.Ex_ApUdpPort );
        Ex_WlanSsid = findViewById( R.id.Ex_WlanSsid );
        Ex_WlanPsw = findViewById( R.id.Ex_WlanPsw );
        Ex_WlanSsid2 = findViewById( R.id.Ex_WlanSsid2 );
        Ex_WlanPsw2 = findViewById( R.id.Ex_WlanPsw2 );
        Ex_RemoteId = findViewById( R.id.Ex_RemoteId );
        Ex_RemotePsw = findViewById( R.id.Ex_RemotePsw );
        Ex_AccUserNm = findViewById( R.id.Ex_AccUserNm );
        Ex_AccPsw = findViewById( R.id.Ex_AccPsw );
        Ex_Email = findViewById( R.id.Ex_Email );
        Ex_Emailfrom = findViewById( R.id.Ex_Emailfrom );
        Ex_Smtp = findViewById( R.id.Ex_Smtp );
        Ex_Smtpport = findViewById( R.id.Ex_Smtpport );
        Ex_Smtpusr = findViewById( R.id.Ex_Smtpusr );
        Ex_Smtppsw = findViewById( R.id.Ex_Smtppsw );
        Ex_Radardly = findViewById( R.id.Ex_Radardly );
        LightSw = findViewById( R.id.LightSw );
        RadarSw = findViewById( R.id.RadarSw );
        BuzzerSw = findViewById( R.id.BuzzerSw );
        EmailSw = findViewById( R.id.EmailSw );
        SvrEmailSw = findViewById( R.id.SvrEmailSw );
        AlarmSw = findViewById( R.id.AlarmSw );
        Brightness = findViewById( R.id.Brightness );
        sbVolumeBooster = findViewById( R.id.sbVolumeBooster );
        Tv_ApIP = findViewById( R.id.Tv_ApIP );
        Tv_ApUDPPORT = findViewById( R.id.Tv_ApUDPPORT );
        monitorAdapter = new ArrayAdapter<>( this, android.R.layout.simple_list_item_1 );
        ( (ListView) findViewById( R.id.lv_Monitor ) ).setAdapter( monitorAdapter );
        progressDialog = new ProgressDialog( this );
        progressDialog.setCancelable( false );

        // Published before anything that reads SmartLightCtx or SmartLightAct, such as the alarm,
        // clipboard and dialog helpers.
        SmartLightCtx = this;
        SmartLightAct = this;
        mAudioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        ringtone = RingtoneManager.getRingtone( this, RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM ) );
        // The application context is used for WifiManager so the service is not tied to this
        // activity instance.
        wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        // a new instance (after a rotation) takes the poll over from the one it replaces
        if( handler != null ) handler.removeCallbacks( poll );
        handler = new Handler( Looper.getMainLooper() );
        // A daemon timer does not keep the process alive when it is the only thread left.
        if( timer == null ) timer = new Timer( true );
        musicPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC ).getPath() + "/";

        // Initialisation is asynchronous, and the language is set only when it reports success.
        tts = new TextToSpeech( this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit( int status ) {
                // Matches the recognizer language "id-ID" set in startListening.
                if( status == TextToSpeech.SUCCESS ) tts.setLanguage( new Locale( "id", "ID" ) );
            }
        } );
        // One recognizer per instance; its events reach onSpeech through SpeechListener.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer( this );
        speechRecognizer.setRecognitionListener( new SpeechListener() );

        // Given the content resolver so it can read messages and contacts.
        phoneAndMessage = new SmartLightPhoneAndMessage( getContentResolver() );
        ( (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE ) ).listen( new SmartLightPhoneListener(), PhoneStateListener.LISTEN_CALL_STATE );

        // Catches network state, scan results and Wi-Fi on/off changes for SmartLightWifiReceiver.
        IntentFilter wifiFilter = new IntentFilter( WifiManager.NETWORK_STATE_CHANGED_ACTION );
        wifiFilter.addAction( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );
        wifiFilter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
        wifiReceiver = new SmartLightWifiReceiver();
        registerReceiver( wifiReceiver, wifiFilter );

        // Local "Msg" broadcasts announce an incoming call, using the "title" extra as the caller.
        LocalBroadcastManager.getInstance( this ).registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                String title = intent.getStringExtra( "title" );
                // A null or empty title gives the generic announcement without a caller.
                if( title == null || title.equals( "" ) ) Speak( "Ada telepon masuk." );
                else Speak( "Ada telepon dari " + title );
            }
        }, new IntentFilter( "Msg" ) );

        // The UDP listener runs as a service so it is not tied to this activity.
        startService( new Intent( this, UDPListenerService.class ) );
        // Fills listAllSong before any play command can use it.
        getSongList( musicPath );
        // Starts the poll that drives speech handlers.
        handler.post( poll );

        // The bar starts at the current music volume, so moving it changes volume from where it
        // already is.
        sbVolumeBooster.setProgress( mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) );
        sbVolumeBooster.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // fromUser is ignored, so playMusic's setProgress also writes the volume, with the
                // same value it has just set.
                mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, progress, 0 );
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
            }
        } );
        // cancelAlarm clears AlarmReceiver.alarmSet before unchecking the switch, so its own
        // uncheck reaches this listener with the flag false and does not call cancelAlarm again.
        AlarmSw.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if( !isChecked && AlarmReceiver.alarmSet ) cancelAlarm();
            }
        } );
        // The keyboard counts as shown when more than a quarter of the root height lies below the
        // visible frame: root 2000 px, visible bottom 1200, 800 > 500, so kbShow is true.
        final View root = findViewById( android.R.id.content );
        root.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame( visible );
                kbShow = root.getRootView().getHeight() - visible.bottom > root.getRootView().getHeight() / 4;
            }
        } );
        setButtons();

        // Only the permissions not yet granted are collected and requested, under request code 1.
        List<String> request = new ArrayList<>();
        for( String permission : new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION } ) {
            if( checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED ) request.add( permission );
        }
        // Nothing is requested when every permission is already granted.
        if( !request.isEmpty() ) requestPermissions( request.toArray( new String[0] ), 1 );
    }

    @Override
    protected void onResume() {
        super.onResume();
        isSmartLightActVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isSmartLightActVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Always unregistered, because each instance registers its own receiver.
        unregisterReceiver( wifiReceiver );
        // the static poll, speech and recognizer belong to the newest instance
        if( SmartLightAct == this ) {
            // The poll is removed before tts and the recognizer are released, so getData cannot
            // run against a torn-down instance.
            handler.removeCallbacks( poll );
            tts.shutdown();
            speechRecognizer.destroy();
        }
        super.onDestroy();
    }

    //*************************************************************************************
    // Set-up screen

    private void setButtons() {
        // Starts a new recognition and drops any handler still waiting.
        findViewById( R.id.btn_Mic ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startListening();
            }
        } );
        // Joins the light's access point first, then reads its config; a failed read shows a
        // message and calls SmartLightFunction.exit.
        findViewById( R.id.btn_Connect ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SmartLightFunction.connectTargetAp( new connectTargetApCallback() {
                    @Override
                    public void connectTargetApCall( boolean sts ) {
                        // On a failed connection nothing further happens here.
                        if( !sts ) return;
                        showProgress( "Reading config...", true );
                        // Sends the form body "command=getconfig".
                        SmartLightFunction.readConfig( encode( "command", "getconfig" ), new readConfigCallback() {
                            @Override
                            public void readConfigCall( JSONObject jsonObj ) {
                                showProgress( "", false );
                                if( jsonObj.optString( "dtsts" ).equals( "OK" ) ) showConfig( jsonObj );
                                else {
                                    ShowMsg( isSmartLightActVisible, "Read config failed!", 0, SmartLightCtx, false );
                                    SmartLightFunction.exit();
                                }
                            }
                        } );
                    }
                } );
            }
        } );
        // Sends only when SmartLightFunction.isDataChange reports a change; afterwards the screen
        // and static fields are refreshed from packConfig, whatever sts says.
        findViewById( R.id.btn_Save ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if( SmartLightFunction.isDataChange() ) {
                    savePrc = true;
                    SmartLightFunction.sendConfigCb( new sendConfigCbCallback() {
                        @Override
                        public void sendConfigCbCall( boolean sts ) {
                            try {
                                // A packConfig result that is not valid JSON is only logged, and
                                // the screen keeps its current values.
                                showConfig( new JSONObject( SmartLightFunction.packConfig() ) );
                            } catch( JSONException e ) {
                                Log.d( "TEST", "packConfig: " + e.getMessage() );
                            }
                        }
                    } );
                }
                else ShowMsg( isSmartLightActVisible, "Nothing was changed.", 0, SmartLightCtx, false );
            }
        } );
        // This and the following device commands report only through the log; their sts values are
        // ignored.
        findViewById( R.id.btn_ScanWifi ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SmartLightFunction.sendScanWifiCb( new sendScanWifiCbCallback() {
                    @Override
                    public void sendScanWifiCbCall( boolean sts ) {
                        Log.d( "TEST", "Scan WiFi done" );
                    }
                } );
            }
        } );
        findViewById( R.id.btn_ConctWifi ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SmartLightFunction.sendConctWifiCb( new sendConctWifiCbCallback() {
                    @Override
                    public void sendConctWifiCbCall( boolean sts ) {
                        Log.d( "TEST", "Connect WiFi sent" );
                    }
                } );
            }
        } );
        findViewById( R.id.btn_Restart ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SmartLightFunction.sendRestartCb( new sendRestartCbCallback() {
                    @Override
                    public void sendRestartCbCall( boolean sts ) {
                        Log.d( "TEST", "Restart sent" );
                    }
                } );
            }
        } );
        findViewById( R.id.btn_RestoreDef ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SmartLightFunction.sendRestoreDefCb( new sendRestoreDefCbCallback() {
                    @Override
                    public void sendRestoreDefCbCall( boolean sts ) {
                        Log.d( "TEST", "Restore default sent" );
                    }
                } );
            }
        } );
        findViewById( R.id.btn_FixEep ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SmartLightFunction.sendFixEepCb( new sendFixEepCbCallback() {
                    @Override
                    public void sendFixEepCbCall( boolean sts ) {
                        Log.d( "TEST", "Fix EEPROM sent" );
                    }
                } );
            }
        } );
        findViewById( R.id.btn_Update ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                SmartLightFunction.sendUpdateCb( new sendUpdateCbCallback() {
                    @Override
                    public void sendUpdateCbCall( boolean sts ) {
                        Log.d( "TEST", "Update sent" );
                    }
                } );
            }
        } );
        // The body is "remoteid=…&remotepsw=…" built from the edit fields, each part URL-encoded
        // by encode.
        findViewById( R.id.btn_RmtRead ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                showProgress( "Reading remote config...", true );
                SmartLightFunction.readRmtUpdtrCfg( encode( "remoteid", Ex_RemoteId.getText().toString() ) + "&" + encode( "remotepsw", Ex_RemotePsw.getText().toString() ), new readRmtUpdtrCfgCallback() {
                    @Override
                    public void readRmtUpdtrCfgCall( JSONObject jsonObj ) {
                        showProgress( "", false );
                        if( jsonObj.optString( "dtsts" ).equals( "OK" ) ) showConfig( jsonObj );
                        else ShowMsg( isSmartLightActVisible, jsonObj.optString( "dtsts" ), 1, SmartLightCtx, false );
                    }
                } );
            }
        } );
        // Two steps: the config write must return "OK" before the status "UPDATE REQUESTED" is
        // written, and the progress dialog is closed on either path.
        findViewById( R.id.btn_RmtSave ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                showProgress( "Writing remote config...", true );
                SmartLightFunction.writeRmtUpdtrCfg( new writeRmtUpdtrCfgCallback() {
                    @Override
                    public void writeRmtUpdtrCfgCall( JSONObject jsonObj ) {
                        if( !jsonObj.optString( "dtsts" ).equals( "OK" ) ) {
                            showProgress( "", false );
                            ShowMsg( isSmartLightActVisible, jsonObj.optString( "dtsts" ), 1, SmartLightCtx, false );
                            return;
                        }
                        SmartLightFunction.writeRmtUpdtrSts( encode( "remoteid", Ex_RemoteId.getText().toString() ) + "&" + encode( "status", "UPDATE REQUESTED" ), new writeRmtUpdtrStsCallback() {
                            @Override
                            public void writeRmtUpdtrStsCall( JSONObject jsonObj ) {
                                showProgress( "", false );
                                ShowMsg( isSmartLightActVisible, jsonObj.optString( "dtsts" ), 1, SmartLightCtx, false );
                            }
                        } );
                    }
                } );
            }
        } );
        // On "OK" the "status" field is shown; otherwise the dtsts text itself is shown.
        findViewById( R.id.btn_RmtSts ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                showProgress( "Reading request status...", true );
                SmartLightFunction.readRmtUpdtrReqSts( encode( "remoteid", Ex_RemoteId.getText().toString() ), new readRmtUpdtrReqStsCallback() {
                    @Override
                    public void readRmtUpdtrReqStsCall( JSONObject jsonObj ) {
                        showProgress( "", false );
                        if( jsonObj.optString( "dtsts" ).equals( "OK" ) ) ShowMsg( isSmartLightActVisible, "Request status: " + jsonObj.optString( "status" ), 1, SmartLightCtx, false );
                        else ShowMsg( isSmartLightActVisible, jsonObj.optString( "dtsts" ), 1, SmartLightCtx, false );
                    }
                } );
            }
        } );
    }

    /**
     * Builds one form field: encode("remoteid", "a b") gives "remoteid=a+b"; callers join several
     * fields with "&".
     */
    static String encode( String key, String value ) {
        try {
            return URLEncoder.encode( key, "UTF-8" ) + "=" + URLEncoder.encode( value, "UTF-8" );
        } catch( UnsupportedEncodingException e ) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception; it
            // returns the bare key followed by "=".
            return key + "=";
        }
    }

    /** Stores a config as read from the light (or the remote updater) and shows it. */
    static void showConfig( JSONObject cfg ) {
        mac = cfg.optString( "mac" );
        apip = cfg.optString( "apip" );
        netMsk = cfg.optString( "apnetmask" );
        // Only udpport keeps its current value when missing; every other optString gives "" for a
        // missing key.
        udpport = cfg.optString( "udpport", udpport );
        wlanssid = cfg.optString( "wlanssid" );
        wlanpsw = cfg.optString( "wlanpsw" );
        wlanssid2 = cfg.optString( "wlanssid2" );
        wlanpsw2 = cfg.optString( "wlanpsw2" );
        remoteid = cfg.optString( "remoteid" );
        remotepsw = cfg.optString( "remotepsw" );
        adminacc = cfg.optString( "adminacc" );
        adminpsw = cfg.optString( "adminpsw" );
        email = cfg.optString( "email" );
        emailfrom = cfg.optString( "emailfrom" );
        smtp = cfg.optString( "smtp" );
        smtpport = cfg.optString( "smtpport" );
        smtpusr = cfg.optString( "smtpusr" );
        smtppsw = cfg.optString( "smtppsw" );
        svremail = cfg.optString( "svremail" );
        sendemail = cfg.optString( "sendemail" );
        radardly = cfg.optString( "radardly" );
        brightness = cfg.optString( "brightness" );
        lightsw = cfg.optString( "lightsw" );
        radarsw = cfg.optString( "radarsw" );
        // The buzzer field comes from the "alarmsw" key.
        buzzersw = cfg.optString( "alarmsw" );

        Ex_ApIp.setText( apip );
        Ex_ApMask.setText( netMsk );
        Ex_ApUdpPort.setText( udpport );
        Ex_WlanSsid.setText( wlanssid );
        Ex_WlanPsw.setText( wlanpsw );
        Ex_WlanSsid2.setText( wlanssid2 );
        Ex_WlanPsw2.setText( wlanpsw2 );
        Ex_RemoteId.setText( remoteid );
        Ex_RemotePsw.setText( remotepsw );
        Ex_AccUserNm.setText( adminacc );
        Ex_AccPsw.setText( adminpsw );
        Ex_Email.setText( email );
        Ex_Emailfrom.setText( emailfrom );
        Ex_Smtp.setText( smtp );
        Ex_Smtpport.setText( smtpport );
        Ex_Smtpusr.setText( smtpusr );
        Ex_Smtppsw.setText( smtppsw );
        Ex_Radardly.setText( radardly );
        // A switch is checked only for the exact string "1"; "0", "" or "true" leave it off.
        SvrEmailSw.setChecked( svremail.equals( "1" ) );
        EmailSw.setChecked( sendemail.equals( "1" ) );
        LightSw.setChecked( lightsw.equals( "1" ) );
        RadarSw.setChecked( radarsw.equals( "1" ) );
        BuzzerSw.setChecked( buzzersw.equals( "1" ) );
        // A brightness of all digits is used as is, so "75" gives 75; an empty or non-numeric
        // value gives 0.
        Brightness.setProgress( brightness.matches( "\\d+" ) ? Integer.parseInt( brightness ) : 0 );
        // The header labels repeat the access-point address and port.
        Tv_ApIP.setText( apip );
        Tv_ApUDPPORT.setText( udpport );
        firstDisplayUpd = false;
    }

    /** A toast when visible (type 0 short, 1 long); center puts it in the middle of the screen. */
    public static void ShowMsg( boolean visible, String msg, int type, Context ctx, boolean center ) {
        // Logged even when the screen is hidden and no toast is shown.
        Log.d( "TEST", "ShowMsg: " + msg );
        if( !visible ) return;
        Toast toast = Toast.makeText( ctx, msg, type == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
        if( center ) toast.setGravity( Gravity.CENTER, 0, 0 );
        toast.show();
    }

    /**
     * The message is used only when showing; a dismiss ignores it.
     */
    public static void showProgress( String msg, boolean show ) {
        if( show ) {
            progressDialog.setMessage( msg );
            progressDialog.show();
        }
        else progressDialog.dismiss();
    }

    /**
     * Posting to the handler lets callers on any thread add lines, since the adapter must be
     * changed on the main thread.
     */
    public static void addMonItm( final String line ) {
        Log.d( "TEST", "Monitor: " + line );
        handler.post( new Runnable() {
            @Override
            public void run() {
                monitorAdapter.add( line );
            }
        } );
    }

    /**
     * Expects an array under "ssid"; a missing or wrong-typed key shows "No Available wifi!" and
     * no dialog.
     */
    public static void ScanWifiDialog( JSONObject jsonObj ) {
        final String[] ssids;
        try {
            JSONArray list = jsonObj.getJSONArray( "ssid" );
            ssids = new String[list.length()];
            for( int i = 0; i < list.length(); i++ ) ssids[i] = list.getString( i );
        } catch( JSONException e ) {
            ShowMsg( isSmartLightActVisible, "No Available wifi!", 0, SmartLightCtx, false );
            return;
        }
        new AlertDialog.Builder( SmartLightAct ).setTitle( "Select WiFi" ).setItems( ssids, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // The choice only fills the SSID field; it reaches the light only when Save sends
                // the config.
                Ex_WlanSsid.setText( ssids[which] );
            }
        } ).show();
    }

    //*************************************************************************************
    // Speech

    static void startListening() {
        // Dropping the handler and both wait flags lets the first result of this session reach
        // commandTable again.
        classcall = null;
        cmdParResltWait = false;
        cmdParResltFound = false;
        onParResult = "";
        onLastParResult = "";
        // Free-form Indonesian recognition with partial results, so commands can be spotted before
        // the utterance ends.
        Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, "id-ID" );
        intent.putExtra( RecognizerIntent.EXTRA_PARTIAL_RESULTS, true );
        speechRecognizer.startListening( intent );
        isSpeechRun = true;
    }

    /**
     * Clears isSpeechRun directly, since a cancel need not produce any result callback.
     */
    public static void cancelSpeech() {
        speechRecognizer.cancel();
        isSpeechRun = false;
    }

    /**
     * QUEUE_ADD lines replies up behind speech already playing instead of cutting it off.
     */
    public static void Speak( String text ) {
        Log.d( "TEST", "Speak: " + text );
        tts.speak( text, TextToSpeech.QUEUE_ADD, null, "SmartLight" );
    }

    /**
     * Synthesises a sine tone at an 8000 Hz sample rate; volume is a percentage of full scale.
     * With hz 1000, seconds 0.5 and volume 50 there are 4000 samples peaking near 16383.
     */
    public static void playTone( double hz, float seconds, int volume ) {
        int rate = 8000;
        int count = (int) ( rate * seconds );
        short[] samples = new short[count];
        for( int i = 0; i < count; i++ ) samples[i] = (short) ( Math.sin( 2 * Math.PI * i * hz / rate ) * Short.MAX_VALUE * volume / 100 );
        // Two bytes per 16-bit sample, so 4000 samples need 8000 bytes, raised to the platform
        // minimum if that is larger.
        int size = Math.max( count * 2, AudioTrack.getMinBufferSize( rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT ) );
        final AudioTrack track = new AudioTrack( AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM );
        track.play();
        track.write( samples, 0, count );
        // The track is released after the tone's length plus 100 ms, so playback is not cut short.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                track.release();
            }
        }, (long) ( seconds * 1000 ) + 100 );
    }

    /**
     * Forwards results to onSpeech; the callbacks it does not need are empty.
     */
    class SpeechListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech( Bundle params ) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged( float rmsdB ) {
        }

        @Override
        public void onBufferReceived( byte[] buffer ) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        /**
         * An error only clears isSpeechRun; listening is not restarted here.
         */
        @Override
        public void onError( int error ) {
            Log.d( "TEST", "Speech error " + error );
            isSpeechRun = false;
        }

        /**
         * isSpeechRun is cleared before dispatch, so a handler started by this result sees
         * recognition as stopped.
         */
        @Override
        public void onResults( Bundle results ) {
            isSpeechRun = false;
            onSpeech( results, true );
        }

        @Override
        public void onPartialResults( Bundle partialResults ) {
            onSpeech( partialResults, false );
        }

        @Override
        public void onEvent( int eventType, Bundle params ) {
        }
    }

    /**
     * Only the top hypothesis is used, lowercased so the command lists match.
     */
    static void onSpeech( Bundle results, boolean isFinal ) {
        ArrayList<String> texts = results.getStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION );
        if( texts == null || texts.isEmpty() ) return;
        onParResult = texts.get( 0 ).toLowerCase();
        Log.d( "TEST", ( isFinal ? "Result: " : "Partial: " ) + onParResult );
        // Text goes to commandTable only when no handler is active and neither wait flag is set.
        if( classcall == null && !cmdParResltWait && !cmdParResltFound ) commandTable( onParResult, isFinal );
    }

    /**
     * Returns false, changing nothing, when no word from the list appears; otherwise it resets
     * contact and answer state, installs the handler and records the matched word. The handler
     * object is built by the caller before this test, so its constructor runs on each check that
     * reaches it.
     */
    static boolean startClassCall( ClassCall call, String text, List<String> words ) {
        String word = SmartLightUtils.containsWordArrayIgnoreCaseWithReslt( text, words );
        if( word.equals( "" ) ) return false;
        newContactName = "";
        newContactNumber = "";
        commandProcess = "";
        classcall = call;
        cmdParResltWait = true;
        cmdParResltFound = false;
        onLastParResult = "";
        startOnParReslt = word;
        return true;
    }

    /**
     * The command table, first match wins. Partial results may only start a speech handler; the
     * other commands run on the final result.
     */
    static void commandTable( String text, boolean isFinal ) {
        // The yes/no check runs first, so a pending confirmation takes priority over every command
        // word.
        boolean yes = SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListYes );
        if( commandProcess.equals( "answer" ) && ( yes || SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListNo ) ) ) {
            // Partial results never answer a confirmation; only the final text does.
            if( !isFinal ) return;
            if( !yes ) Speak( "Baik, " + AssName + " batalkan." );
            else if( !newContactNumber.equals( "" ) ) {
                if( SmartLightPhoneAndMessage.writeContact( newContactName, newContactNumber ) ) Speak( "Nomor telepon " + newContactNumber + " sudah " + AssName + " simpan dengan nama " + newContactName );
                else Speak( "Maaf, " + AssName + " gagal menyimpan nomor telepon " + newContactNumber + "." );
            }
            else {
                Speak( AssName + " akan menghubungi nomor " + lastCallNumber );
                // The call itself starts 4 s later through setReqCall.
                setReqCall( lastCallNumber );
            }
            commandProcess = "";
            newContactName = "";
            newContactNumber = "";
            return;
        }
        // Computed once and passed to the contact lookups below.
        boolean slow = SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListSlow );
        if( SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListCancelAlarm ) ) {
            if( !isFinal ) return;
            cancelAlarm();
            Speak( "Alarm sudah " + AssName + " batalkan." );
        }
        else if( SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListStopLagu ) ) {
            // A partial stop result does nothing here but still falls through to the reset below.
            if( isFinal ) stopMusic();
        }
        else if( startClassCall( new GetAlarm(), text, cmdListAlarm ) ) return;
        else if( startClassCall( new GetContact(), text, cmdListSaveContact ) ) return;
        else if( SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListWhoseNum ) ) {
            if( !isFinal ) return;
            // Only the number is searched for; without any digit the user is asked to say one.
            String number = getSearchNumVal( text );
            if( number.equals( "" ) ) Speak( "Sebutkan nomor telepon yang ingin kamu cari." );
            else Speak( SmartLightPhoneAndMessage.getContactByNumber( number, slow ) );
        }
        else if( SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListPhoneNum ) ) {
            if( isFinal ) Speak( SmartLightPhoneAndMessage.getContactByName( getNameVal( text ), slow ) );
        }
        else if( startClassCall( new GetPhone(), text, cmdListCall ) ) return;
        else if( SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListSmsUnread ) ) {
            if( isFinal ) Speak( SmartLightPhoneAndMessage.getMessageUnread() );
        }
        else if( SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListSms ) ) {
            if( isFinal ) Speak( phoneAndMessage.getMessageAll() );
        }
        else if( startClassCall( new GetMath(), text, cmdListMath ) ) return;
        else if( startClassCall( new GetClipBoard(), text, cmdListWrite ) ) return;
        else if( SmartLightUtils.containsWordArrayIgnoreCase( text, cmdListLagu ) && startClassCall( new GetSong(), text, cmdListPlay ) ) return;
        else if( isFinal ) {
            unknow++;
            Speak( "Maaf, " + AssName + " tidak mengerti maksud kamu, silahkan ulangi lagi." );
        }
        else return;
        // Reached after any direct command, so a pending confirmation is dropped once another
        // command runs.
        commandProcess = "";
        newContactName = "";
        newContactNumber = "";
    }

    //*************************************************************************************
    // Parsers

    public static int getPersenVal( String s ) {
        // First number of up to nine digits followed by "%" or "persen": "volume 70 persen" gives
        // 70, and no match gives 0.
        Matcher m = Pattern.compile( "(\\d{1,9})\\s*(%|persen)" ).matcher( s );
        return m.find() ? Integer.parseInt( m.group( 1 ) ) : 0;
    }

    public static String getTimeVal( String s ) {
        // "7.30" or "7:30" gives "07.30"; failing that, "jam 5" gives "05.00"; otherwise "".
        Matcher m = Pattern.compile( "\\b(\\d{1,2})[.:](\\d{2})\\b" ).matcher( s );
        if( m.find() ) return String.format( Locale.ROOT, "%02d.%s", Integer.parseInt( m.group( 1 ) ), m.group( 2 ) );
        m = Pattern.compile( "\\bjam (\\d{1,2})\\b" ).matcher( s );
        if( m.find() ) return String.format( Locale.ROOT, "%02d.00", Integer.parseInt( m.group( 1 ) ) );
        return "";
    }

    public static String getSongVal( String s ) {
        // Reset on every call, so a request without "N kali" plays once.
        songRpt = 0;
        // "putar lagu hujan 3 kali": "3 kali" sets songRpt to 2 and is removed, leaving "putar
        // lagu hujan ".
        Matcher m = Pattern.compile( "\\b(\\d{1,4}) kali\\b" ).matcher( s );
        if( m.find() ) {
            // Math.max keeps "0 kali" and "1 kali" at no repeats.
            songRpt = Math.max( Integer.parseInt( m.group( 1 ) ) - 1, 0 );
            s = m.replaceFirst( "" );
        }
        String word = SmartLightUtils.containsWordArrayIgnoreCaseWithReslt( s, cmdListLagu );
        if( word.equals( "" ) ) return "";
        // Random words win over a title, giving "randomsng"; "semua lagu" gives "allsng".
        if( SmartLightUtils.containsWordArrayIgnoreCase( s, Arrays.asList( "acak", "sembarang" ) ) ) return "randomsng";
        if( SmartLightUtils.containsWordIgnoreCase( s, "semua " + word ) ) return "allsng";
        List<String> words = Arrays.asList( s.toLowerCase().trim().split( "\\s+" ) );
        // The title is every word after the song word: "putar lagu hujan" gives "hujan", and
        // nothing after it gives "".
        return String.join( " ", words.subList( words.indexOf( word ) + 1, words.size() ) );
    }

    public static String getContactNameVal( String s ) {
        // Every word after the first exact "nama": "simpan kontak nama kantor pusat" gives "kantor
        // pusat"; without "nama" the result is "".
        List<String> words = Arrays.asList( s.trim().split( "\\s+" ) );
        int i = words.indexOf( "nama" );
        return i < 0 ? "" : String.join( " ", words.subList( i + 1, words.size() ) );
    }

    public static String getSearchNumVal( String s ) {
        // The plus is kept only when the first digit match starts with it; all digits in the text
        // are then joined, so "+62 812 345" gives "+62812345".
        Matcher m = Pattern.compile( "\\+?\\d" ).matcher( s );
        if( !m.find() ) return "";
        return ( m.group().startsWith( "+" ) ? "+" : "" ) + s.replaceAll( "\\D", "" );
    }

    public static String getNameVal( String s ) {
        // Padding with spaces makes the list remove whole words only; "nomor telepon kantor"
        // becomes "kantor", because the two-word phrase is removed before "telepon".
        String name = " " + s.trim() + " ";
        for( String word : cmdListNameCmd ) name = name.replace( " " + word + " ", " " );
        return name.trim().replaceAll( "\\s+", " " );
    }

    public static String getVoiceTime( int h, int m ) {
        // getVoiceTime(7, 0) gives "jam 7" and getVoiceTime(7, 5) gives "jam 7 lewat 5 menit".
        return m == 0 ? "jam " + h : "jam " + h + " lewat " + m + " menit";
    }

    public static String getVoiceTimeNow() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis( System.currentTimeMillis() );
        return getVoiceTime( now.get( Calendar.HOUR_OF_DAY ), now.get( Calendar.MINUTE ) );
    }

    //*************************************************************************************
    // Alarm

    static PendingIntent alarmIntent() {
        // The same action and request code each time yield a matching PendingIntent, so a new
        // alarm replaces the old one and cancel finds it.
        Intent intent = new Intent( SmartLightCtx, AlarmReceiver.class ).setAction( AlarmReceiver.ACTION );
        // FLAG_IMMUTABLE is required on newer Android releases, which demand an explicit
        // mutability flag.
        return PendingIntent.getBroadcast( SmartLightCtx, AlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
    }

    static void setAlarmAt( long millis ) {
        ( (AlarmManager) SmartLightCtx.getSystemService( Context.ALARM_SERVICE ) ).set( AlarmManager.RTC_WAKEUP, millis, alarmIntent() );
        AlarmReceiver.alarmSet = true;
        // Checking the switch does not cancel, because its listener acts only on an uncheck.
        AlarmSw.setChecked( true );
    }

    public static void setAlarm( int h, int m ) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis( System.currentTimeMillis() );
        at.set( Calendar.HOUR_OF_DAY, h );
        at.set( Calendar.MINUTE, m );
        at.set( Calendar.SECOND, 0 );
        at.set( Calendar.MILLISECOND, 0 );
        // Times not after now move to tomorrow: at 22:00, setAlarm(6, 30) gives 06:30 today, which
        // has passed, so 06:30 tomorrow; a time equal to now also moves.
        if( at.getTimeInMillis() <= System.currentTimeMillis() ) at.add( Calendar.DAY_OF_YEAR, 1 );
        setAlarmAt( at.getTimeInMillis() );
    }

    public static void setSnoozeAlarm( int minutes ) {
        // The 1000L keeps the arithmetic in long: 10 minutes is 600000 ms from now.
        setAlarmAt( System.currentTimeMillis() + minutes * 60 * 1000L );
    }

    public static void cancelAlarm() {
        ( (AlarmManager) SmartLightCtx.getSystemService( Context.ALARM_SERVICE ) ).cancel( alarmIntent() );
        // Music is stopped only when the alarm started it, so a song the user asked for keeps
        // playing.
        if( ringtone != null ) ringtone.stop();
        if( AlarmReceiver.musicPlayRun ) stopMusic();
        AlarmReceiver.alarmActive = false;
        AlarmReceiver.alarmSet = false;
        AlarmReceiver.ringPlayRun = false;
        AlarmReceiver.musicPlayRun = false;
        // The flags are cleared before this uncheck, so the switch listener does not cancel again.
        AlarmSw.setChecked( false );
        AlarmSw.setTextColor( Color.BLACK );
    }

    //*************************************************************************************
    // Music

    public static String getSongList( String path ) {
        // An unreadable or missing directory leaves the list empty and returns "".
        listAllSong.clear();
        List<String> names = new ArrayList<>();
        File[] files = new File( path ).listFiles();
        if( files != null ) {
            // Sorting the File objects gives a stable play order for "allsng" mode.
            Arrays.sort( files );
            for( File file : files ) {
                if( !file.getName().toLowerCase().endsWith( ".mp3" ) ) continue;
                listAllSong.add( path + file.getName() );
                names.add( file.getName() );
            }
        }
        // Keeps the "allsng" index valid when songs were removed since the last scan.
        if( allSongLastPlay >= listAllSong.size() ) allSongLastPlay = 0;
        return String.join( ", ", names );
    }

    public static String getRealSongName( String path, String name ) {
        File[] files = new File( path ).listFiles();
        if( files != null ) {
            // Compares with the whole file name, extension included, ignoring case; no match
            // returns "".
            for( File file : files ) if( file.getName().equalsIgnoreCase( name ) ) return path + file.getName();
        }
        return "";
    }

    /**
     * Sets the volume and bar, rescans the directory, picks a file by mode, stops the current
     * player and plays the new one; an empty directory returns before the current song is stopped.
     */
    public static void playMusic( final String path, final String song, final int vol ) {
        mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, vol, 0 );
        sbVolumeBooster.setProgress( vol );
        getSongList( path );
        if( listAllSong.isEmpty() ) return;
        String file;
        if( song.equals( "randomsng" ) ) file = listAllSong.get( new Random().nextInt( listAllSong.size() ) );
        else if( song.equals( "allsng" ) ) file = listAllSong.get( allSongLastPlay );
        else file = getRealSongName( path, song );
        stopMusic();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
            mediaPlayer.setDataSource( file );
            // Synchronous prepare, so the file is opened on the calling thread before start.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion( MediaPlayer mp ) {
                    // In "allsng" mode each completion moves to the next song; at the end the
                    // index wraps and one repeat is used. With 3 songs and lastSongRpt 1 the list
                    // plays twice and then stops.
                    if( song.equals( "allsng" ) ) {
                        allSongLastPlay++;
                        if( allSongLastPlay >= listAllSong.size() ) {
                            allSongLastPlay = 0;
                            if( lastSongRpt == 0 ) return;
                            lastSongRpt--;
                        }
                        // Re-enters playMusic, which releases the finished player and rescans the
                        // folder.
                        playMusic( path, song, vol );
                    }
                    else if( lastSongRpt > 0 ) {
                        lastSongRpt--;
                        // A single song restarts on the same player until the repeats run out.
                        mp.start();
                    }
                }
            } );
            mediaPlayer.start();
            Log.d( "TEST", "Playing " + file + " at volume " + vol );
        } catch( Exception e ) {
            Log.d( "TEST", "Play failed: " + e.getMessage() );
        }
    }

    static void stopMusic() {
        // Safe to call when nothing is playing.
        if( mediaPlayer == null ) return;
        mediaPlayer.release();
        mediaPlayer = null;
    }

    //*************************************************************************************
    // Phone

    public static void writeClipboard( String label, String text ) {
        // Replaces the primary clip with plain text under the given label.
        ClipboardManager clipboard = (ClipboardManager) SmartLightCtx.getSystemService( Context.CLIPBOARD_SERVICE );
        clipboard.setPrimaryClip( ClipData.newPlainText( label, text ) );
    }

    public static void setReqCall( final String number ) {
        // The call is placed 4000 ms later on the main thread.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                SmartLightPhoneAndMessage.makeCallByNum( number );
            }
        }, 4000 );
    }

    //*************************************************************************************
    // UDP

    public static void sendUdp( String ip, String msg ) {
        UDP_Client client = new UDP_Client();
        // The target address and the message are joined without a separator into one string.
        client.Message = ip + msg;
        client.UdpSend();
    }

    public static String getUdpIp() {
        if( connectedIp.equals( "" ) ) return "255.255.255.255";
        return connectedIp.substring( 0, connectedIp.lastIndexOf( '.' ) + 1 ) + "255";
    }

    public static String getLocalIp() {
        return connectedIp;
    }

    public static void refreshUdp() {
        // The flag is set before the listener is stopped and started again.
        restartUdp = true;
        UDPListenerService.stopListen();
        UDPListenerService.startListenForUDPBroadcast();
    }

    public static void resetTargetIp() {
        // Clears the address and its field and marks the device as not found.
        TargetIp = "";
        Ex_TargetIp.setText( "" );
        deviceFound = false;
    }

    //*************************************************************************************
    // Wi-Fi

    public static String getSsid() {
        // The SSID from WifiInfo is wrapped in quotes, which are stripped here.
        return wifiManager.getConnectionInfo().getSSID().replace( "\"", "" );
    }

    public static void saveCurentNetwork() {
        String ssid = getSsid();
        // The light's own "SMART-LIGHT" network is never remembered as the phone's network.
        if( !ssid.equals( "SMART-LIGHT" ) ) TargetSSID = ssid;
    }

    public static void restoreToTargetSsid() {
        // Acts only when a network is remembered and the phone is not already on it; configured
        // SSIDs are stored quoted, so the comparison adds quotes.
        if( !TargetSSID.equals( "" ) && !getSsid().equals( TargetSSID ) ) {
            for( WifiConfiguration config : wifiManager.getConfiguredNetworks() ) {
                if( config.SSID.equals( "\"" + TargetSSID + "\"" ) ) wifiManager.enableNetwork( config.networkId, true );
            }
        }
        // The light's network is removed whether or not a switch back took place.
        SmartLightFunction.removeWiFiNetwork( "SMART-LIGHT" );
    }

    public static boolean isServiceOk() {
        LocationManager locationManager = (LocationManager) SmartLightCtx.getSystemService( Context.LOCATION_SERVICE );
        // Wi-Fi scan results need location turned on, so a disabled location shows a long toast
        // and returns false.
        if( locationManager.isLocationEnabled() ) return true;
        ShowMsg( isSmartLightActVisible, "Please turn on location, the WiFi search needs it.", 1, SmartLightCtx, false );
        return false;
    }

    public static boolean isMobileDataEnabled( Context ctx ) {
        NetworkInfo info = ( (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
        // True only when a mobile network is connected, not merely switched on; a device without
        // one gives false.
        return info != null && info.isConnected();
    }
}
