/*
 * Finds a target Wi-Fi network and waits for a connection that has an IP address. Both results go
 * back through callbacks held in static fields. isWifiAvailable either answers at once or requests
 * one scan and arms a 45-second timeout. onReceive then handles the scan-results broadcast,
 * cancels that timeout and reports whether a match was seen. waitWifiReady arms a 30-second
 * timeout plus a flag that onReceive checks on each connected-network broadcast, passing back the
 * SSID once an address is assigned. On expiry, each timeout shows a message and calls exit.
 */
package com.seldelor.smartlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;
import java.util.TimerTask;

import static com.seldelor.smartlight.SmartLightActivity.*;
import static com.seldelor.smartlight.SmartLightFunction.enableHiddenWiFi;
import static com.seldelor.smartlight.SmartLightFunction.exit;

public class SmartLightWifiReceiver extends BroadcastReceiver {
    /**
     * SSID that scan results are matched against; isWifiAvailable sets it before the scan starts.
     */
    static String TargetSsid;
    /**
     * Static so the receiver instance that gets the broadcast can reach the callback registered by
     * isWifiAvailable.
     */
    public static SmartLightActivity.isWifiAvailableCallback isWifiAvailablecback;
    public static SmartLightActivity.waitWifiReadyCallback waitWifiReadycback;

    static void isWifiAvailable(String tgtssid, SmartLightActivity.isWifiAvailableCallback isWifiAvailable)
    {
        isWifiAvailablecback = isWifiAvailable;
        TargetSsid = tgtssid;

        // No scan is needed when the current SSID from getSsid is already SMART-LIGHT or a device
        // has already been found; the callback then gets true straight away.
        if (!getSsid().equals("SMART-LIGHT") && !SmartLightActivity.deviceFound) {
            showProgress("Searching for devices...", true);
            enableHiddenWiFi("SMART-LIGHT");

            // singleScan must be set before startScan, or onReceive would drop the results
            // broadcast this scan produces.
            singleScan = true;
            wifiManager.startScan();

            // The timeout posts its cleanup to handler, so the flag reset, message and exit run on
            // the handler's thread rather than the timer thread.
            mWifiScanTmOut = new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            singleScan = false;
                            // cancel stops the task's periodic repeat, and purge removes the
                            // cancelled task from the timer queue.
                            mWifiScanTmOut.cancel();
                            timer.purge();
                            ShowMsg(isSmartLightActVisible, "Searching device time out!!", 1, SmartLightCtx, false);
                            exit();
                        }
                    });
                }
            };

            // The period is 45 s, but the task cancels itself on its first run, so it fires at
            // most once, 45 s after the scan starts, unless scan results cancel it first.
            timer.schedule(mWifiScanTmOut, 45000, 45000);

        } else {
            showProgress("Connecting to device...", true);
            isWifiAvailablecback.isWifiAvailableCall(true);
        }
    }

    static void waitWifiReady(SmartLightActivity.waitWifiReadyCallback waitWifiReady)
    {
        waitWifiReadycback = waitWifiReady;
        // onReceive checks this flag and answers only while it is set.
        reqWifiReadySts = true;

        mWaitWifiReadyTmOut = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        reqWifiReadySts = false;
                        mWaitWifiReadyTmOut.cancel();
                        timer.purge();
                        ShowMsg(isSmartLightActVisible, "Waiting WiFi ready time out!", 1, SmartLightCtx, false);
                        exit();
                    }
                });
            }
        };

        // Fires once after 30 s unless onReceive sees an assigned IP address first.
        timer.schedule(mWaitWifiReadyTmOut, 30000, 30000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the activity is hidden, every broadcast is ignored, and any pending flag or
        // timeout stays as it is.
        if (isSmartLightActVisible) {

            List<ScanResult> scanResults;

            // Only network-state broadcasts carry this extra; for scan or Wi-Fi-state broadcasts
            // it is null, and this block is skipped.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                wifiManager = (WifiManager) SmartLightCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiInfo = wifiManager.getConnectionInfo();

                // SSIDs arrive quoted, so "\"SMART-LIGHT\"" becomes SMART-LIGHT before comparing.
                // An address of 0 means none is assigned yet, so a change is acted on only once
                // the new network has an IP address.
                if (!connectedSsid.equals(wifiInfo.getSSID().replace("\"", "")) && wifiInfo.getIpAddress() != 0) {
                    connectedSsid = wifiInfo.getSSID().replace("\"", "");
                    connectedIp = SmartLightUtils.toInetAddress(wifiInfo.getIpAddress());

                    resetTargetIp();
                    refreshUdp();
                    addMonItm("(APP) SSID change detected! (SSID:" + connectedSsid + " IP:" + connectedIp + ")");
                }

                if (reqWifiReadySts) {
                    // Waits for a nonzero address; the timeout is cancelled before the callback so
                    // it cannot fire after success.
                    if (wifiInfo.getIpAddress() != 0) {
                        mWaitWifiReadyTmOut.cancel();
                        timer.purge();
                        reqWifiReadySts = false;
                        waitWifiReadycback.waitWifiReadyCall(wifiInfo.getSSID().replace("\"", ""));
                    }
                }
            }

            // singleScan limits this to the results of the one scan requested in isWifiAvailable;
            // other broadcasts, and later ones until another scan is requested, are ignored.
            if (singleScan && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                mWifiScanTmOut.cancel();
                timer.purge();
                singleScan = false;
                boolean targetFound = false;
                scanResults = wifiManager.getScanResults();
                Log.d("TEST", "Results:" + scanResults);

                // Hidden networks report an empty SSID; the last match wins
                for(ScanResult sRslt : scanResults) {
                    if (sRslt.SSID.replace("\"", "").equals(TargetSsid) || sRslt.SSID.replace("\"", "").equals("")) {
                        targetFound = true;
                        // Each match overwrites TargetMAC, so the last matching entry in the list
                        // is the one kept.
                        TargetMAC = sRslt.BSSID;
                        Log.d("TEST", "Target found... SSID:" + sRslt.SSID + "  MAC:" + sRslt.BSSID);
                    }
                }

                if (targetFound) {
                    isWifiAvailablecback.isWifiAvailableCall(true);
                } else {
                    isWifiAvailablecback.isWifiAvailableCall(false);
                }

            }

            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            // This action is only logged; no state changes here.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Log.d("TEST", "Wifi Connection change!");
            }
        }
    }
}
