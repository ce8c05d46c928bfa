/*
 * Handles the app's traffic with a lighting device and with a remote web service. Each entry
 * method stores the caller's listener in a static field. It then either starts a SmartMonTask,
 * which POSTs form-encoded data and parses a one-line JSON reply, or runs Wi-Fi steps through the
 * activity's WifiManager. mSmartMonTask acts as a one-task guard: the *CbPrc senders refuse to
 * start while it is non-null, and the task clears it when it finishes. The task's command number
 * picks both the URL and which stored listener gets the reply. Joining the device runs
 * connectTargetAp, connectTargetApPrc, connectWifi and connectWifiPrc in turn, with timed waits
 * between steps.
 */
package com.seldelor.smartlight;

import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class SmartLightFunction {

    /**
     * Each field keeps only the most recent listener for its kind of request, because every entry
     * method overwrites it. If the same kind of request is started twice before the first reply
     * arrives, both replies go to the newer listener. onPostExecute checks each field for null
     * before calling it, so a reply with no listener is dropped.
     */
    public static SmartLightActivity.getConnectionCallback             getConnectioncback;
    public static SmartLightActivity.readConfigCallback                readConfigcback;
    public static SmartLightActivity.saveConfigCallback                saveConfigcback;
    public static SmartLightActivity.readRmtUpdtrCfgCallback           readRmtUpdtrCfgcback;
    public static SmartLightActivity.writeRmtUpdtrCfgCallback          writeRmtUpdtrCfgcback;
    public static SmartLightActivity.readRmtUpdtrReqStsCallback        readRmtUpdtrReqStscback;
    public static SmartLightActivity.writeRmtUpdtrStsCallback          writeRmtUpdtrStscback;
    public static SmartLightActivity.scanWifiCallback                  scanWificback;
    public static SmartLightActivity.connectWifiCallback               connectWificback;
    public static SmartLightActivity.connectTargetApCallback           connectTargetApcback;
    public static SmartLightActivity.sendConfigCbCallback              sendConfigCbcback;
    public static SmartLightActivity.sendScanWifiCbCallback            sendScanWifiCbcback;
    public static SmartLightActivity.sendConctWifiCbCallback           sendConctWifiCbcback;
    public static SmartLightActivity.sendRestartCbCallback             sendRestartCbcback;
    public static SmartLightActivity.sendRestoreDefCbCallback          sendRestoreDefCbcback;
    public static SmartLightActivity.sendFixEepCbCallback              sendFixEepCbcback;
    public static SmartLightActivity.sendUpdateCbCallback              sendUpdateCbcback;

    /**
     * Holds the running task, or null when idle. Only the *CbPrc senders check it before starting.
     * The plain entry methods such as readConfig always start a new task and overwrite it.
     * onPostExecute and onCancelled set it back to null.
     */
    public static SmartMonTask                                         mSmartMonTask = null;
    /**
     * Fallback reply used when a request yields nothing usable, so readers still get an object
     * whose dtsts key is ERROR instead of a null.
     */
    public static String                                               jsonErr = "{\"dtsts\":\"ERROR\"}";

    /**
     * No network request is made. The result comes from comparing the phone's current SSID with
     * the target SSID, and the listener is called before this method returns. connectedSsid must
     * be non-null, because equals is called on it.
     */
    static void getConnection(SmartLightActivity.getConnectionCallback cback) {
        getConnectioncback = cback;
        if( SmartLightActivity.connectedSsid.equals(SmartLightActivity.TargetSSID)) getConnectioncback.getConnectionCall(true);
        else getConnectioncback.getConnectionCall(false);
    }
    /**
     * Command 1 posts dataCfg to the device's command.req page. The listener always receives an
     * object: the parsed reply, or jsonErr when nothing was parsed.
     */
    static void readConfig(String dataCfg, SmartLightActivity.readConfigCallback cback) {
        readConfigcback = cback;
        mSmartMonTask = (SmartMonTask) new SmartMonTask(dataCfg,1).execute();
    }
    /**
     * Command 2 is the write path used by every send*CbPrc method. Its listener gets true only
     * when the reply parses and its status key equals OK.
     */
    static void saveConfig(String dataCfg, SmartLightActivity.saveConfigCallback cback) {
        saveConfigcback = cback;
        mSmartMonTask = (SmartMonTask) new SmartMonTask(dataCfg,2).execute();
    }
    /**
     * Command 4 goes to a remote web endpoint instead of the device, with a 15-second timeout
     * instead of 5 seconds.
     */
    static void readRmtUpdtrCfg(String dataCfg, SmartLightActivity.readRmtUpdtrCfgCallback cback) {
        readRmtUpdtrCfgcback = cback;
        mSmartMonTask = (SmartMonTask) new SmartMonTask(dataCfg,4).execute();
    }
    /**
     * Takes no data. writeConfigCbPrc builds the full form from the settings fields and sends it
     * as command 5, without checking for a running task.
     */
    static void writeRmtUpdtrCfg(SmartLightActivity.writeRmtUpdtrCfgCallback cback) {
        writeRmtUpdtrCfgcback = cback;
        writeConfigCbPrc();
    }
    /**
     * Command 6 goes to a remote endpoint, and a failed request reaches the listener as jsonErr.
     */
    static void readRmtUpdtrReqSts(String dataCfg, SmartLightActivity.readRmtUpdtrReqStsCallback cback) {
        readRmtUpdtrReqStscback = cback;
        mSmartMonTask = (SmartMonTask) new SmartMonTask(dataCfg,6).execute();
    }
    /**
     * Command 7 does not parse the reply. Its first line is wrapped as text under dtsts before the
     * listener sees it.
     */
    static void writeRmtUpdtrSts(String dataCfg, SmartLightActivity.writeRmtUpdtrStsCallback cback) {
        writeRmtUpdtrStscback = cback;
        mSmartMonTask = (SmartMonTask) new SmartMonTask(dataCfg,7).execute();
    }
    /**
     * Command 3 asks the device to scan. The listener gets the parsed object, or null when nothing
     * came back.
     */
    static void scanWifi(String dataCfg, SmartLightActivity.scanWifiCallback cback) {
        scanWificback = cback;
        mSmartMonTask = (SmartMonTask) new SmartMonTask(dataCfg,3).execute();
    }
    /**
     * The result reaches the listener asynchronously, as the SSID the phone ends up on or the word
     * ERROR when the network could not be added.
     */
    static void connectWifi(String dataSsid, String dataSsidPsw, SmartLightActivity.connectWifiCallback cback) {
        connectWificback = cback;
        connectWifiPrc(dataSsid,dataSsidPsw);
    }
    /**
     * When isServiceOk returns false, nothing happens and cback is never stored or called. The
     * current network is saved first, so exit() can return the phone to it later.
     */
    static void connectTargetAp(SmartLightActivity.connectTargetApCallback cback) {
        if( SmartLightActivity.isServiceOk()) {
            connectTargetApcback = cback;
            SmartLightActivity.saveCurentNetwork();
            // Turn on WiFi and Wait for WiFi ready
            if( !SmartLightActivity.wifiManager.isWifiEnabled()){
                SmartLightActivity.wifiManager.setWifiEnabled(true);
                SmartLightActivity.showProgress("Turn on WiFi...\nWaiting for WiFi ready...", true);
                SmartLightActivity.deviceFound = false;
                // new Handler() binds to the calling thread's Looper, so this branch needs a
                // thread with a Looper, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectTargetApPrc();
                    }
                }, 25000);
            }else{
                connectTargetApPrc();
            }
        }
    }
    /**
     * Each send* entry method stores its listener and then runs its *Prc worker. On failure those
     * workers call exit() and do not call the listener; only the scan worker calls its listener in
     * every case.
     */
    static void sendConfigCb(SmartLightActivity.sendConfigCbCallback cback) {
        sendConfigCbcback = cback;
        sendConfigCbPrc();
    }
    static void sendScanWifiCb(SmartLightActivity.sendScanWifiCbCallback cback) {
        sendScanWifiCbcback = cback;
        sendScanWifiCbPrc();
    }
    static void sendConctWifiCb(SmartLightActivity.sendConctWifiCbCallback cback) {
        sendConctWifiCbcback = cback;
        sendConctWifiCbPrc();
    }
    static void sendFixEepCb(SmartLightActivity.sendFixEepCbCallback cback){
        sendFixEepCbcback = cback;
        sendFixEepCbPrc();
    }
    static void sendRestartCb(SmartLightActivity.sendRestartCbCallback cback){
        sendRestartCbcback = cback;
        sendRestartCbPrc();
    }
    static void sendRestoreDefCb(SmartLightActivity.sendRestoreDefCbCallback cback){
        sendRestoreDefCbcback = cback;
        sendRestoreDefCbPrc();
    }
    static void sendUpdateCb(SmartLightActivity.sendUpdateCbCallback cback){
        sendUpdateCbcback = cback;
        sendUpdateCbPrc();
    }

    /**
     * Shared failure cleanup: it hides the progress dialog, clears deviceFound so the next attempt
     * rejoins the device, and asks the activity to restore the network saved earlier.
     */
    public static void exit(){
        SmartLightActivity.showProgress("", false);
        SmartLightActivity.deviceFound = false;
        SmartLightActivity.restoreToTargetSsid();
    }

    //*************************************************************************************

    static void sendUpdateCbPrc() {

        // The body starts empty, so if encoding failed an empty body would be posted. UTF-8
        // support is required on every Java platform, so the catch does not run in practice.
        // URLEncoder leaves these ASCII words unchanged, giving the body command=updt&dtsts=OK.
        String dataCfg= "";

        try{
            dataCfg = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("updt", "UTF-8");
            dataCfg += "&" + URLEncoder.encode("dtsts", "UTF-8") + "=" + URLEncoder.encode("OK", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // One task at a time. While another request is in flight the user sees the wait text, and
        // exit() also drops the device link.
        if( mSmartMonTask == null) {
            SmartLightActivity.showProgress("Sending command...",true);
                    // The command rides on the command-2 write path, so success means the device
                    // answered with status OK.
                    saveConfig(dataCfg, new SmartLightActivity.saveConfigCallback() {
                        @Override
                        public void saveConfigCall(boolean sts) {
                            SmartLightActivity.showProgress("", false);
                            if (sts) {
                                        SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Command was successfully sent.", 0, SmartLightActivity.SmartLightCtx, false);
                                        // Cleared before the listener runs, so the guard already
                                        // reads idle inside the listener.
                                        mSmartMonTask = null;
                                        sendUpdateCbcback.sendUpdateCbCall(true);
                            } else {
                                // A failed request with mobile data on gets a specific hint. Any
                                // failure still ends in exit().
                                if (SmartLightActivity.isMobileDataEnabled(SmartLightActivity.SmartLightAct.getApplicationContext())) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed...!\nPlease turn off MOBILE DATA!", 1, SmartLightActivity.SmartLightCtx, false);
                                } else {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Send command failed!", 0, SmartLightActivity.SmartLightCtx, false);
                                }
                                exit();
                            }
                        }
                    });
        }else {
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, SmartLightActivity.SmartLightAct.getString(R.string.WaitTask_txt), 0, SmartLightActivity.SmartLightCtx, false);
            exit();
        }
    }

    static void sendRestoreDefCbPrc() {

        String dataCfg= "";

        try{
            // Same flow as the update sender; only the command word differs, giving
            // command=restoredef&dtsts=OK.
            dataCfg = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("restoredef", "UTF-8");
            dataCfg += "&" + URLEncoder.encode("dtsts", "UTF-8") + "=" + URLEncoder.encode("OK", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if( mSmartMonTask == null) {
            SmartLightActivity.showProgress("Sending command...",true);
                    saveConfig(dataCfg, new SmartLightActivity.saveConfigCallback() {
                        @Override
                        public void saveConfigCall(boolean sts) {
                            SmartLightActivity.showProgress("", false);
                            if (sts) {
                                        SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Command was successfully sent.", 0, SmartLightActivity.SmartLightCtx, false);
                                        mSmartMonTask = null;
                                        // Reached only on success. On failure the listener is
                                        // skipped and exit() runs instead.
                                        sendRestoreDefCbcback.sendRestoreDefCbCall(true);
                            } else {
                                if (SmartLightActivity.isMobileDataEnabled(SmartLightActivity.SmartLightAct.getApplicationContext())) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed...!\nPlease turn off MOBILE DATA!", 1, SmartLightActivity.SmartLightCtx, false);
                                } else {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Send command failed!", 0, SmartLightActivity.SmartLightCtx, false);
                                }
                                exit();
                            }
                        }
                    });
        }else {
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, SmartLightActivity.SmartLightAct.getString(R.string.WaitTask_txt), 0, SmartLightActivity.SmartLightCtx, false);
            exit();
        }
    }

    static void sendRestartCbPrc() {

        String dataCfg= "";

        try{
            // Same flow again, with the body command=restart&dtsts=OK.
            dataCfg = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("restart", "UTF-8");
            dataCfg += "&" + URLEncoder.encode("dtsts", "UTF-8") + "=" + URLEncoder.encode("OK", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if( mSmartMonTask == null) {
            SmartLightActivity.showProgress("Sending command...",true);
                    saveConfig(dataCfg, new SmartLightActivity.saveConfigCallback() {
                        @Override
                        public void saveConfigCall(boolean sts) {
                            SmartLightActivity.showProgress("", false);
                            if (sts) {
                                        SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Command was successfully sent.", 0, SmartLightActivity.SmartLightCtx, false);
                                        mSmartMonTask = null;
                                        sendRestartCbcback.sendRestartCbCall(true);
                            } else {
                                if (SmartLightActivity.isMobileDataEnabled(SmartLightActivity.SmartLightAct.getApplicationContext())) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed...!\nPlease turn off MOBILE DATA!", 1, SmartLightActivity.SmartLightCtx, false);
                                } else {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Send command failed!", 0, SmartLightActivity.SmartLightCtx, false);
                                }
                                exit();
                            }
                        }
                    });
        }else {
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, SmartLightActivity.SmartLightAct.getString(R.string.WaitTask_txt), 0, SmartLightActivity.SmartLightCtx, false);
            exit();
        }
    }

    static void sendFixEepCbPrc() {
        String dataCfg= "";

        try{
            // Same flow, with the body command=fixeep&dtsts=OK.
            dataCfg = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("fixeep", "UTF-8");
            dataCfg += "&" + URLEncoder.encode("dtsts", "UTF-8") + "=" + URLEncoder.encode("OK", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if( mSmartMonTask == null) {
            SmartLightActivity.showProgress("Sending command...",true);
                    saveConfig(dataCfg, new SmartLightActivity.saveConfigCallback() {
                        @Override
                        public void saveConfigCall(boolean sts) {
                            SmartLightActivity.showProgress("", false);
                            if (sts) {
                                        SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Command was successfully sent.", 0, SmartLightActivity.SmartLightCtx, false);
                                        mSmartMonTask = null;
                                        sendFixEepCbcback.sendFixEepCbCall(true);
                            } else {
                                if (SmartLightActivity.isMobileDataEnabled(SmartLightActivity.SmartLightAct.getApplicationContext())) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed...!\nPlease turn off MOBILE DATA!", 1, SmartLightActivity.SmartLightCtx, false);
                                } else {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Send command failed!", 0, SmartLightActivity.SmartLightCtx, false);
                                }
                                exit();
                            }
                        }
                    });
        }else {
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, SmartLightActivity.SmartLightAct.getString(R.string.WaitTask_txt), 0, SmartLightActivity.SmartLightCtx, false);
            exit();
        }
    }

    static void sendConctWifiCbPrc() {

        String dataCfg= "";

        try{
            // Unlike the fixed-word commands, this one carries user text from the Wi-Fi fields.
            dataCfg = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("connectwifi", "UTF-8");
            // URLEncoder escapes form-breaking characters in user text. For example, an SSID typed
            // as My Net&1 is sent as My+Net%261, so the ampersand cannot start a new field.
            dataCfg += "&" + URLEncoder.encode("wlanssid", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_WlanSsid.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("wlanpsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_WlanPsw.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("dtsts", "UTF-8") + "=" + URLEncoder.encode("OK", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if( mSmartMonTask == null) {
            SmartLightActivity.showProgress("Sending command...",true);
                    saveConfig(dataCfg, new SmartLightActivity.saveConfigCallback() {
                        @Override
                        public void saveConfigCall(boolean sts) {
                            SmartLightActivity.showProgress("", false);
                            if (sts) {
                                        SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Command was successfully sent.", 0, SmartLightActivity.SmartLightCtx, false);
                                        mSmartMonTask = null;
                                        sendConctWifiCbcback.sendConctWifiCbCall(true);
                            } else {
                                if (SmartLightActivity.isMobileDataEnabled(SmartLightActivity.SmartLightAct.getApplicationContext())) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed...!\nPlease turn off MOBILE DATA!", 1, SmartLightActivity.SmartLightCtx, false);
                                } else {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Send command failed!", 0, SmartLightActivity.SmartLightCtx, false);
                                }
                                exit();
                            }
                        }
                    });
        }else {
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, SmartLightActivity.SmartLightAct.getString(R.string.WaitTask_txt), 0, SmartLightActivity.SmartLightCtx, false);
            exit();
        }
    }

    static void sendScanWifiCbPrc() {

        String dataCfg= "";

        try{
            // The body has no dtsts pair, only command=scnwifi.
            dataCfg = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("scnwifi", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The same single-task guard as the other senders. The scan uses command 3, so its result
        // comes back as a JSON object instead of a boolean.
        if( mSmartMonTask == null) {
            SmartLightActivity.showProgress("Please wait...\nSmart IP Monitor is scanning wifi...",true);
                    scanWifi(dataCfg, new SmartLightActivity.scanWifiCallback() {
                        @Override
                        public void scanWifiCall(JSONObject jsonObj) {
                            SmartLightActivity.showProgress("", false);
                            // A null object means the request failed, the reply could not be
                            // parsed, or the device replied with the literal text null.
                            if (jsonObj != null) {
                                // The dialog is built from the device's reply. This worker does
                                // not read the object's contents itself.
                                SmartLightActivity.ScanWifiDialog(jsonObj);
                            } else {
                                if (SmartLightActivity.isMobileDataEnabled(SmartLightActivity.SmartLightAct.getApplicationContext())) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed...!\nPlease turn off MOBILE DATA!", 1, SmartLightActivity.SmartLightCtx, false);
                                } else {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "No Available wifi!", 0, SmartLightActivity.SmartLightCtx, false);
                                }
                            }
                            // Unlike the other senders, the listener is told true whether or not a
                            // list came back. No exit() runs here, so the device link is kept
                            // after a failed scan.
                            sendScanWifiCbcback.sendScanWifiCbCall(true);
                        }
                    });
        }else {
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, SmartLightActivity.SmartLightAct.getString(R.string.WaitTask_txt), 0, SmartLightActivity.SmartLightCtx, false);
            exit();
        }
    }

    //*************************************************************************************

    static boolean isDataChange(){

        // While the form is first being filled from device data, nothing counts as changed. This
        // check comes first, so it wins over the keyboard check.
        if( SmartLightActivity.firstDisplayUpd) return false;

        // An open keyboard is treated as a pending edit without comparing any fields.
        if( SmartLightActivity.kbShow) return true;

        // Every field is compared even after one differs. The result is true when at least one
        // edited value differs from the last value loaded from the device.
        boolean change = false;

        if( !SmartLightActivity.Ex_ApIp.getText().toString().equals( SmartLightActivity.apip)) change = true;
        if( !SmartLightActivity.Ex_ApMask.getText().toString().equals( SmartLightActivity.netMsk)) change = true;
        if( !SmartLightActivity.Ex_ApUdpPort.getText().toString().equals( SmartLightActivity.udpport)) change = true;
        if( !SmartLightActivity.Ex_WlanSsid.getText().toString().equals( SmartLightActivity.wlanssid)) change = true;
        if( !SmartLightActivity.Ex_WlanPsw.getText().toString().equals( SmartLightActivity.wlanpsw)) change = true;
        if( !SmartLightActivity.Ex_WlanSsid2.getText().toString().equals( SmartLightActivity.wlanssid2)) change = true;
        if( !SmartLightActivity.Ex_WlanPsw2.getText().toString().equals( SmartLightActivity.wlanpsw2)) change = true;
        if( !SmartLightActivity.Ex_RemoteId.getText().toString().equals( SmartLightActivity.remoteid)) change = true;
        if( !SmartLightActivity.Ex_RemotePsw.getText().toString().equals( SmartLightActivity.remotepsw)) change = true;
        if( !SmartLightActivity.Ex_AccUserNm.getText().toString().equals( SmartLightActivity.adminacc)) change = true;
        if( !SmartLightActivity.Ex_AccPsw.getText().toString().equals( SmartLightActivity.adminpsw)) change = true;
        if( !SmartLightActivity.Ex_Email.getText().toString().equals( SmartLightActivity.email)) change = true;
        if( !SmartLightActivity.Ex_Emailfrom.getText().toString().equals( SmartLightActivity.emailfrom)) change = true;
        if( !SmartLightActivity.Ex_Smtp.getText().toString().equals( SmartLightActivity.smtp)) change = true;
        if( !SmartLightActivity.Ex_Smtpport.getText().toString().equals( SmartLightActivity.smtpport)) change = true;
        if( !SmartLightActivity.Ex_Smtpusr.getText().toString().equals( SmartLightActivity.smtpusr)) change = true;
        if( !SmartLightActivity.Ex_Smtppsw.getText().toString().equals( SmartLightActivity.smtppsw)) change = true;
        // Switch states go through toStrSwitch, so they are compared in the same string form that
        // the stored values use.
        if( !SmartLightUtils.toStrSwitch(SmartLightActivity.SvrEmailSw).equals(SmartLightActivity.svremail)) change = true;
        if( !SmartLightActivity.Ex_Radardly.getText().toString().equals(SmartLightActivity.radardly)) change = true;
        // The seek bar's integer is turned into text before comparing. For example, progress 75
        // gives "75", which matches a stored "75" and leaves change unset.
        if( !String.valueOf(SmartLightActivity.Brightness.getProgress()).equals(SmartLightActivity.brightness)) change = true;
        if( !SmartLightUtils.toStrSwitch(SmartLightActivity.RadarSw).equals(SmartLightActivity.radarsw)) change = true;
        if( !SmartLightUtils.toStrSwitch(SmartLightActivity.BuzzerSw).equals(SmartLightActivity.buzzersw)) change = true;
        if( !SmartLightUtils.toStrSwitch(SmartLightActivity.LightSw).equals(SmartLightActivity.lightsw)) change = true;
        if( !SmartLightUtils.toStrSwitch(SmartLightActivity.EmailSw).equals(SmartLightActivity.sendemail)) change = true;

        return change;
    }

    static String packConfig() {

        // Builds a JSON version of the same settings that getDataCfg sends as a form, with
        // matching keys.
        JSONObject Objdata = new JSONObject();

        try {
            Objdata.put("mac",SmartLightActivity.mac);
            Objdata.put("remoteid",SmartLightActivity.Ex_RemoteId.getText().toString());
            Objdata.put("remotepsw",SmartLightActivity.Ex_RemotePsw.getText().toString());
            Objdata.put("apip",SmartLightActivity.Ex_ApIp.getText().toString());
            Objdata.put("apnetmask",SmartLightActivity.Ex_ApMask.getText().toString());
            Objdata.put("udpport",SmartLightActivity.Ex_ApUdpPort.getText().toString());
            Objdata.put("wlanssid",SmartLightActivity.Ex_WlanSsid.getText().toString());
            Objdata.put("wlanpsw",SmartLightActivity.Ex_WlanPsw.getText().toString());
            Objdata.put("wlanssid2",SmartLightActivity.Ex_WlanSsid2.getText().toString());
            Objdata.put("wlanpsw2",SmartLightActivity.Ex_WlanPsw2.getText().toString());
            Objdata.put("adminacc",SmartLightActivity.Ex_AccUserNm.getText().toString());
            Objdata.put("adminpsw",SmartLightActivity.Ex_AccPsw.getText().toString());
            Objdata.put("email",SmartLightActivity.Ex_Email.getText().toString());
            Objdata.put("emailfrom",SmartLightActivity.Ex_Emailfrom.getText().toString());
            Objdata.put("smtp",SmartLightActivity.Ex_Smtp.getText().toString());
            Objdata.put("smtpport",SmartLightActivity.Ex_Smtpport.getText().toString());
            Objdata.put("smtpusr",SmartLightActivity.Ex_Smtpusr.getText().toString());
            Objdata.put("smtppsw",SmartLightActivity.Ex_Smtppsw.getText().toString());
            Objdata.put("svremail",SmartLightUtils.toStrSwitch(SmartLightActivity.SvrEmailSw));
            Objdata.put("sendemail",SmartLightUtils.toStrSwitch(SmartLightActivity.EmailSw));
            Objdata.put("radardly",SmartLightActivity.Ex_Radardly.getText().toString());
            Objdata.put("brightness",String.valueOf(SmartLightActivity.Brightness.getProgress()));
            Objdata.put("lightsw",SmartLightUtils.toStrSwitch(SmartLightActivity.LightSw));
            Objdata.put("radarsw",SmartLightUtils.toStrSwitch(SmartLightActivity.RadarSw));
            // The alarmsw key carries the buzzer switch. isDataChange compares that switch against
            // the buzzersw field.
            Objdata.put("alarmsw",SmartLightUtils.toStrSwitch(SmartLightActivity.BuzzerSw));
            Objdata.put("dtsts","OK");
        } catch (Exception e) {
        }

        return Objdata.toString();
    }

    /**
     * Builds the command-2 and command-5 form body, command=putconfig followed by each setting and
     * a closing dtsts=OK, from the current field values rather than the stored ones.
     */
    static String getDataCfg(){

        String dataCfg= "";

        try{
            dataCfg = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("putconfig", "UTF-8");
            // SmartLightActivity.mac must be non-null. URLEncoder.encode throws
            // NullPointerException on null, and this catch only handles
            // UnsupportedEncodingException.
            dataCfg += "&" + URLEncoder.encode("mac", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.mac, "UTF-8");
            dataCfg += "&" + URLEncoder.encode("remoteid", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_RemoteId.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("remotepsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_RemotePsw.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("apip", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_ApIp.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("apnetmask", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_ApMask.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("udpport", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_ApUdpPort.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("wlanssid", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_WlanSsid.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("wlanpsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_WlanPsw.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("wlanssid2", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_WlanSsid2.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("wlanpsw2", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_WlanPsw2.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("adminacc", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_AccUserNm.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("adminpsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_AccPsw.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_Email.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("emailfrom", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_Emailfrom.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("smtp", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_Smtp.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("smtpport", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_Smtpport.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("smtpusr", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_Smtpusr.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("smtppsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_Smtppsw.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("svremail", "UTF-8") + "=" + URLEncoder.encode(SmartLightUtils.toStrSwitch(SmartLightActivity.SvrEmailSw), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("sendemail", "UTF-8") + "=" + URLEncoder.encode(SmartLightUtils.toStrSwitch(SmartLightActivity.EmailSw), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("radardly", "UTF-8") + "=" + URLEncoder.encode(SmartLightActivity.Ex_Radardly.getText().toString(), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("brightness", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(SmartLightActivity.Brightness.getProgress()), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("lightsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightUtils.toStrSwitch(SmartLightActivity.LightSw), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("radarsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightUtils.toStrSwitch(SmartLightActivity.RadarSw), "UTF-8");
            // Sent under the key alarmsw but read from the buzzer switch, matching packConfig.
            dataCfg += "&" + URLEncoder.encode("alarmsw", "UTF-8") + "=" + URLEncoder.encode(SmartLightUtils.toStrSwitch(SmartLightActivity.BuzzerSw), "UTF-8");
            dataCfg += "&" + URLEncoder.encode("dtsts", "UTF-8") + "=" + URLEncoder.encode("OK", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return dataCfg;
    }

    static void sendConfigCbPrc() {
        if( mSmartMonTask == null) {
            SmartLightActivity.showProgress("Sending data...", true);

                    saveConfig(getDataCfg(), new SmartLightActivity.saveConfigCallback() {
                        @Override
                        public void saveConfigCall(boolean sts) {
                            SmartLightActivity.showProgress("", false);
                            // Cleared whatever the outcome, before the result is checked.
                            SmartLightActivity.savePrc = false;
                            if (sts) {
                                        SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Config saved successfully.", 0, SmartLightActivity.SmartLightCtx, false);
                                        // The stored address and its label are updated only after
                                        // the device confirms. A failed save keeps the old value.
                                        SmartLightActivity.apip = SmartLightActivity.Ex_ApIp.getText().toString();
                                        SmartLightActivity.Tv_ApIP.setText(SmartLightActivity.apip);
                                        mSmartMonTask = null;
                                        // The listener runs before the UDP port bookkeeping below,
                                        // so it still sees the old udpport value.
                                        sendConfigCbcback.sendConfigCbCall(true);
                                        // Port handling happens only when the edited port differs
                                        // from the stored one. For example, stored 5000, field
                                        // 5001, listener on 5000: udpport becomes 5001, the label
                                        // updates, and refreshUdp runs. If the listener is already
                                        // on 5001, only the stored value and label change.
                                        if (!SmartLightActivity.Ex_ApUdpPort.getText().toString().equals(SmartLightActivity.udpport)) {
                                            SmartLightActivity.udpport = SmartLightActivity.Ex_ApUdpPort.getText().toString();
                                            SmartLightActivity.Tv_ApUDPPORT.setText(SmartLightActivity.udpport);
                                            if( !UDPListenerService.getPort().toString().equals(SmartLightActivity.udpport)) SmartLightActivity.refreshUdp();
                                        }
                            } else {
                                if (SmartLightActivity.isMobileDataEnabled(SmartLightActivity.SmartLightAct.getApplicationContext())) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed...!\nPlease turn off MOBILE DATA!", 1, SmartLightActivity.SmartLightCtx, false);
                                } else {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Save config failed!", 0, SmartLightActivity.SmartLightCtx, false);
                                }
                                exit();
                            }
                        }
                    });
        }else {
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, SmartLightActivity.SmartLightAct.getString(R.string.WaitTask_txt), 0, SmartLightActivity.SmartLightCtx, false);
            exit();
        }
    }

    static void writeConfigCbPrc() {

        // Posts the same form as a device save, but command 5 sends it to the remote endpoint with
        // a 15-second timeout. It overwrites mSmartMonTask without checking the guard.
        mSmartMonTask = (SmartMonTask) new SmartMonTask(getDataCfg(),5).execute();
    }

    public static void connectTargetApPrc(){

        // First checks that the device's access point is visible. The device's fixed SSID is used
        // both for this check and for the join below.
        SmartLightWifiReceiver.isWifiAvailable("SMART-LIGHT", new SmartLightActivity.isWifiAvailableCallback() {
            @Override
            public void isWifiAvailableCall(boolean sts) {
                if( sts) {
                    // deviceFound means an earlier pass already joined the device and read its
                    // address, so the join is skipped.
                    if( SmartLightActivity.deviceFound){
                        SmartLightActivity.showProgress("", false);
                        connectTargetApcback.connectTargetApCall(true);
                    }else {
                        SmartLightActivity.showProgress("Connecting to device...", true);
                        // Joins the device with a fixed pre-shared key. connectWifi reports back
                        // the SSID the phone actually ended up on.
                        connectWifi("SMART-LIGHT", "12345678", new SmartLightActivity.connectWifiCallback() {
                            @Override
                            public void connectWifiCall(String data) {
                                // Any other name, including ERROR from a failed addNetwork, means
                                // the join did not land on the device.
                                if (!data.equals("SMART-LIGHT")) {
                                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "WiFi connection failed!", 0, SmartLightActivity.SmartLightCtx, false);
                                    SmartLightActivity.showProgress("", false);
                                    SmartLightActivity.deviceFound = false;
                                    exit();
                                } else {
                                    SmartLightActivity.showProgress("Waiting for connection ready...",true);
                                    // Waits one second after the join before reading the DHCP
                                    // data.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The DHCP server address on the device's network is
                                            // taken as the device's own address. toInetAddress
                                            // turns the packed integer into the text placed in the
                                            // target field.
                                            SmartLightActivity.TargetIp = SmartLightUtils.toInetAddress(SmartLightActivity.wifiManager.getDhcpInfo().serverAddress);
                                            SmartLightActivity.Ex_TargetIp.setText(SmartLightActivity.TargetIp);
                                            // Moves the cursor to the end and drops focus, so the
                                            // filled-in address is not left selected for editing.
                                            SmartLightActivity.Ex_TargetIp.setSelection(SmartLightActivity.Ex_TargetIp.getText().length());
                                            SmartLightActivity.Ex_TargetIp.clearFocus();
                                            SmartLightActivity.showProgress("", false);
                                            SmartLightActivity.deviceFound = true;
                                            connectTargetApcback.connectTargetApCall(true);
                                        }
                                    }, 1000);

                                }
                            }
                        });
                    }
                } else {
                    // The device's SSID was not seen, so the attempt ends with a message and the
                    // shared cleanup.
                    SmartLightActivity.showProgress("", false);
                    SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "No device found!", 1, SmartLightActivity.SmartLightCtx, false);
                    exit();
                }
            }
        });
    }

    public static void connectWifiPrc( String ssid, String ssid_psw){
        SmartLightActivity.wifiInfo = SmartLightActivity.wifiManager.getConnectionInfo();
        // getSSID wraps the name in double quotes, so they are stripped before comparing with the
        // plain ssid argument.
        String ssid_tmp = SmartLightActivity.wifiInfo.getSSID().replace("\"", "");
        // If the phone is already on the requested network, the listener gets that name at once,
        // with no reconfiguration.
        if( !ssid_tmp.equals(ssid)){
            int netId = 0;
            // A saved entry is reused, but updateWifiConfig first rewrites it with the fixed
            // device key and settings, whatever ssid_psw holds.
            WifiConfiguration conf = updateWifiConfig(ssid);
            if( conf != null){
                netId = conf.networkId;
            }else{
                WifiConfiguration conf1 = new WifiConfiguration();
                conf1.SSID = "\"" + ssid + "\"";
                // An empty password makes a new entry an open network. Otherwise the key is stored
                // quoted, as WifiConfiguration expects for a passphrase.
                if( ssid_psw.equals("")){
                    conf1.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }else {
                    conf1.preSharedKey = "\"" + ssid_psw + "\"";
                }
                conf1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf1.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf1.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                // addNetwork returns -1 when the system rejects the entry, and that is checked
                // below.
                netId = SmartLightActivity.wifiManager.addNetwork(conf1);
                SmartLightActivity.wifiManager.saveConfiguration();
            }
            Log.d("TEST","netId: "+netId);
            if( netId != -1){
                // Passing true tells the system to prefer this network over the others, so the
                // phone moves to it.
                SmartLightActivity.wifiManager.enableNetwork(netId, true);
            }else{
                connectWificback.connectWifiCall("ERROR");
                return;
            }
            // The result is read only after the receiver reports Wi-Fi ready. It is whatever SSID
            // the phone then holds, which may not be the one requested.
            SmartLightWifiReceiver.waitWifiReady(new SmartLightActivity.waitWifiReadyCallback() {
                @Override
                public void waitWifiReadyCall(String data) {
                    SmartLightActivity.wifiInfo = SmartLightActivity.wifiManager.getConnectionInfo();
                    String ssid = SmartLightActivity.wifiInfo.getSSID().replace("\"", "");
                    Log.d("TEST","Connect to SSID: "+ssid);
                    connectWificback.connectWifiCall(ssid);
                }
            });
        }else{
            connectWificback.connectWifiCall(ssid);
        }
    }

    static WifiConfiguration updateWifiConfig(String TargetSSID){
        // Rewrites a saved network in place, so later joins use the device's fixed key and
        // settings.
        List<WifiConfiguration> config = SmartLightActivity.wifiManager.getConfiguredNetworks();
        for(int i = 0; i < config.size(); i++){
            // Saved SSIDs are stored quoted, so the target is quoted before the exact comparison.
            // Only the first match is rewritten and returned.
            if (config.get(i).SSID.contentEquals("\""+TargetSSID+"\"")){
                config.get(i).preSharedKey = "\"12345678\"";
                config.get(i).allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.get(i).allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.get(i).allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.get(i).allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                // Marks the entry as hidden, so the phone probes for it even when it is not
                // broadcast, and keeps it enabled.
                config.get(i).hiddenSSID = true;
                config.get(i).status = WifiConfiguration.Status.ENABLED;
                SmartLightActivity.wifiManager.updateNetwork(config.get(i));
                SmartLightActivity.wifiManager.saveConfiguration();
                return config.get(i);
            }
        }
        // Null tells callers that no saved entry exists and they must add one.
        return null;
    }
    static void enableHiddenWiFi(String TargetSSID){
        WifiConfiguration conf = updateWifiConfig(TargetSSID);
        // An existing entry was just rewritten by updateWifiConfig, so no duplicate is added.
        if( conf != null) return;
        WifiConfiguration wconfig = new WifiConfiguration();
        wconfig.SSID = "\""+TargetSSID+"\"";
        wconfig.preSharedKey = "\"12345678\"";
        wconfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wconfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wconfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wconfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wconfig.hiddenSSID = true;
        wconfig.status = WifiConfiguration.Status.ENABLED;
        // The return value is ignored, so a rejected entry goes unnoticed here.
        SmartLightActivity.wifiManager.addNetwork(wconfig);
        SmartLightActivity.wifiManager.saveConfiguration();

    }
    static void removeWiFiNetwork(String TargetSSID){
        // Does nothing while Wi-Fi is off.
        if( !SmartLightActivity.wifiManager.isWifiEnabled()) return;
        List<WifiConfiguration> config = SmartLightActivity.wifiManager.getConfiguredNetworks();
        for(int i = 0; i < config.size(); i++){
            // Unlike updateWifiConfig, this keeps looping and removes every saved entry with the
            // matching quoted SSID.
            if (config.get(i).SSID.contentEquals("\""+TargetSSID+"\"")){
                Log.d("TEST","Remove networkId: "+config.get(i).networkId);
                SmartLightActivity.wifiManager.removeNetwork(config.get(i).networkId);
                SmartLightActivity.wifiManager.saveConfiguration();
            }
        }
    }
    /**
     * Background Async Task that posts a command and reads the JSON reply.
     **/
    public static class SmartMonTask extends AsyncTask<Void, Void, Boolean>{

        /**
         * The form-encoded request body. Command 0 replaces it in the constructor.
         */
        String data;
        /**
         * The parsed reply. It stays null when the request fails, the reply cannot be parsed, or
         * the reply is the text null.
         */
        JSONObject jsonObj;
        Integer sCmd;
        /**
         * Used for both the connect timeout and the read timeout, in milliseconds.
         */
        int ConTimeout;
        /**
         * The raw first reply line. It stays null when the request fails before reading, and
         * command 7 uses that to tell a failure from an empty reply.
         */
        StringBuilder sb;

        SmartMonTask(String indata, Integer cmd) {
            String TargetIp = "";
            if( SmartLightActivity.Ex_TargetIp.length()>6) {
                TargetIp = SmartLightActivity.Ex_TargetIp.getText().toString();
            }else{
                TargetIp = "192.168.1.231";
            }
            data = indata;
            sCmd = cmd;
            // The URL is kept in a static activity field that doInBackground reads later, not in
            // the task itself.
            SmartLightActivity.link="http://"+TargetIp+"/command.req";
            ConTimeout = 5000;
            // The command number sets the request. 0 swaps the body for a getconnection command. 4
            // to 7 point at remote endpoints with a 15-second timeout. Any other number keeps the
            // device URL, the caller's body and the 5-second timeout.
            switch( sCmd){
                case 0:
                    try {
                        data = URLEncoder.encode("command", "UTF-8") + "=" + URLEncoder.encode("getconnection", "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    SmartLightActivity.link = "http://vendor-api.example/mobile-api/mReadUpdtrConfig.php";
                    ConTimeout = 15000;
                    break;
                case 5:
                    SmartLightActivity.link = "http://vendor-api.example/mobile-api/mWriteUpdtrConfig.php";
                    ConTimeout = 15000;
                    break;
                case 6:
                    SmartLightActivity.link = "http://vendor-api.example/mobile-api/mAccessUpdtrDb.php";
                    ConTimeout = 15000;
                    break;
                case 7:
                    SmartLightActivity.link = "http://vendor-api.example/mobile-api/mUpdateRmtStatus.php";
                    ConTimeout = 15000;
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Runs on a background thread. Each attempt opens one connection and writes the
                // request before reading the reply.
                URL url = new URL(SmartLightActivity.link);
                URLConnection conn = url.openConnection();

                // Enabling output makes an HTTP connection send a POST, with the form as its body.
                conn.setDoOutput(true);
                conn.setConnectTimeout(ConTimeout);
                conn.setReadTimeout(ConTimeout);

                // Uses the platform's default charset. The body is already URL-encoded ASCII, so
                // the bytes come out the same either way.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();
                wr.close();

                // Cancellation is checked between stages. A cancelled task then goes to
                // onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    return false;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                sb = new StringBuilder();
                // Only the first line of the reply is read, so a JSON reply must fit on one line
                // to be parsed whole.
                String line = reader.readLine();

                if (line != null) {
                    if (isCancelled()) {
                        return false;
                    }
                    sb.append(line);
                }
                reader.close();

                // A reply of exactly null leaves jsonObj null without an error. An empty reply
                // makes the JSONObject constructor throw, which the catch turns into false with
                // jsonObj still null.
                if( !sb.toString().equals("null")) jsonObj = new JSONObject(sb.toString());

                if (isCancelled()) {
                    return false;
                }

            } catch (Exception e) {
                    // Any failure, whether connection, timeout, I/O or JSON parsing, ends here.
                    // onPostExecute still runs and sees only what was set before the failure.
                    return false;
            }

            // Success returns null. onPostExecute never reads this value and decides from jsonObj
            // and sb instead.
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread. The command number picks which stored listener receives the
            // result.
            switch (sCmd) {
                case 0:
                    try {
                        if( getConnectioncback != null) {
                            // For command 0 the guard is cleared before the listener runs, as long
                            // as a listener is set.
                            mSmartMonTask = null;
                            if( jsonObj != null) {
                                // A reply without a status key makes get throw. The empty catch
                                // then swallows it, and the listener is never called.
                                if (jsonObj.get("status").toString().equals("OK")){
                                    getConnectioncback.getConnectionCall(true);
                                }else{
                                    getConnectioncback.getConnectionCall(false);
                                }
                            }else{
                                getConnectioncback.getConnectionCall(false);
                            }
                        }
                    }catch(Exception e){
                    }
                    break;
                case 1:
                    try {
                        if( readConfigcback != null){
                            // The read also updates deviceFound: any parsed reply marks the device
                            // as found, and a missing one clears the flag.
                            if( jsonObj == null){
                                jsonObj = new JSONObject(jsonErr);
                                SmartLightActivity.deviceFound = false;
                            }else{
                                SmartLightActivity.deviceFound = true;
                            }
                            readConfigcback.readConfigCall(jsonObj);
                        }
                    }catch(Exception e){
                    }
                    break;
                case 2:
                    try {
                        if( saveConfigcback != null){
                            if( jsonObj == null){
                                SmartLightActivity.deviceFound = false;
                                saveConfigcback.saveConfigCall(false);
                            }else{
                                SmartLightActivity.deviceFound = true;
                                // A parsed reply without a status key makes getString throw, so
                                // the save listener is silently skipped.
                                if( jsonObj.getString("status").equals("OK")){
                                    saveConfigcback.saveConfigCall(true);
                                }else{
                                    saveConfigcback.saveConfigCall(false);
                                }
                            }
                        }
                    }catch(Exception e){
                    }
                    break;
                case 3:
                    try {
                        if( scanWificback != null){
                            // The scan listener gets the object as is, and null is a possible
                            // value.
                            scanWificback.scanWifiCall(jsonObj);
                        }
                    }catch(Exception e){
                    }
                    break;
                case 4:
                    try {
                        if( readRmtUpdtrCfgcback != null){
                            // Replaces a missing reply with jsonErr, so the listener always
                            // receives an object.
                            if( jsonObj == null) jsonObj = new JSONObject(jsonErr);
                            readRmtUpdtrCfgcback.readRmtUpdtrCfgCall(jsonObj);
                        }
                    }catch(Exception e){
                    }
                    break;
                case 5:
                    try {
                        if( writeRmtUpdtrCfgcback != null){
                            if( jsonObj == null){
                                jsonObj = new JSONObject(jsonErr);
                                // The error object's dtsts value is replaced with a more specific
                                // message before delivery.
                                jsonObj.put("dtsts","ERROR: Write remote config failed!");
                           }
                            writeRmtUpdtrCfgcback.writeRmtUpdtrCfgCall(jsonObj);
                        }
                    }catch(Exception e){
                    }
                    break;
                case 6:
                    try {
                        if( readRmtUpdtrReqStscback != null){
                            if( jsonObj == null) jsonObj = new JSONObject(jsonErr);
                            readRmtUpdtrReqStscback.readRmtUpdtrReqStsCall(jsonObj);
                        }
                    }catch(Exception e){
                    }
                    break;
                case 7:
                    try {
                        if( writeRmtUpdtrStscback != null){
                            // When sb is still null, nothing was read. Otherwise the raw line is
                            // wrapped, so a reply of done arrives as a dtsts value of done.
                            if( sb == null){
                                jsonObj = new JSONObject(jsonErr);
                            }else {
                                jsonObj = new JSONObject().put("dtsts", sb.toString());
                            }
                            writeRmtUpdtrStscback.writeRmtUpdtrStsCall(jsonObj);
                        }
                    }catch(Exception e){
                    }
                    break;
                default:
                    break;
            }
            // Runs for every command, after the listener returns, so the guard reads idle once
            // onPostExecute ends.
            mSmartMonTask = null;
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task is cancelled. It hides progress and
            // shows a message, but no listener is called.
            SmartLightActivity.showProgress("",false);
            mSmartMonTask = null;
            SmartLightActivity.ShowMsg(SmartLightActivity.isSmartLightActVisible, "Connection failed!", 0, SmartLightActivity.SmartLightCtx, false);
        }
    }
}
