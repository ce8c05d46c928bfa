/*
 * Tests the setup screen against a StandIns.Light object on loopback whose config map the tests
 * seed and read. Before each test, location is turned on, the phone joins Wi-Fi network Home, the
 * light is started with networks Home and Office, and the target field is pointed at its port.
 * Setup then waits until the app sets deviceFound. Tests tap buttons and then wait on a toast, a
 * dialog or a static field, because the app's tasks run in the background and post results back to
 * the main looper. Two tests cover device search instead: one finds a hidden network, the other
 * times out.
 */
package com.seldelor.smartlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

public class LightSetupTest extends AppTestBase {

    /**
     * Started fresh before each test and stopped after it; tests seed and read its config map.
     */
    StandIns.Light light;

    @Before
    public void startLight() throws Exception {
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);
        joinWifi("Home", "127.0.0.1");
        // The network list given here is what a Wi-Fi scan returns;
        // scannedNetworkPickedFillsTheSsid expects exactly these two items.
        light = new StandIns.Light(0, "127.0.0.255", 4210, Arrays.asList("Home", "Office"));
        SmartLightActivity.Ex_TargetIp.setText("127.0.0.1:" + light.port());
        // Nothing in a test can talk to the light until the app has found it.
        waitFor(() -> SmartLightActivity.deviceFound);
    }

    @After
    public void stopLight() {
        light.stop();
    }

    void tap(int button) {
        activity.findViewById(button).performClick();
    }

    /** Taps button and waits for the toast that ends its task. */
    String tapAndWait(int button) {
        // Clearing earlier toasts keeps a toast from setup or a previous tap from being taken as
        // this task's result.
        ShadowToast.reset();
        tap(button);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    void connect() {
        tap(R.id.btn_Connect);
        // firstDisplayUpd turns false once the light's values have been shown the first time.
        waitFor(() -> !SmartLightActivity.firstDisplayUpd);
    }

    @Test
    public void monitorShowsTheSsidChangeAndTheLightsLines() {
        // One more looper pass lets queued monitor lines reach the list's adapter.
        idle(10);
        Adapter monitor = ((ListView) activity.findViewById(R.id.lv_Monitor)).getAdapter();
        List<Object> lines = new ArrayList<>();
        for (int i = 0; i < monitor.getCount(); i++) lines.add(monitor.getItem(i));
        assertTrue(lines.contains("(APP) SSID change detected! (SSID:Home IP:127.0.0.1)"));
        assertTrue(lines.contains("SMART-LIGHT A4:CF:12:00:00:01 light:0 brightness:50 radar:0"));
    }

    @Test
    public void connectFillsTheFieldsFromTheLight() {
        connect();
        // These are the light's starting values: SMTP port 465, user admin, brightness 50, UDP
        // port 4210, light off.
        assertEquals("465", SmartLightActivity.Ex_Smtpport.getText().toString());
        assertEquals("admin", SmartLightActivity.Ex_AccUserNm.getText().toString());
        assertEquals(50, SmartLightActivity.Brightness.getProgress());
        assertEquals("4210", SmartLightActivity.Tv_ApUDPPORT.getText().toString());
        assertFalse(SmartLightActivity.LightSw.isChecked());
    }

    @Test
    public void saveSendsOnlyAChangedConfig() {
        connect();
        // Saving unchanged fields sends nothing; after three edits the light's config holds them,
        // the switch going out as 1, and a further save again finds nothing changed.
        assertEquals("Nothing was changed.", tapAndWait(R.id.btn_Save));
        SmartLightActivity.Ex_Smtpport.setText("587");
        SmartLightActivity.Brightness.setProgress(80);
        SmartLightActivity.LightSw.setChecked(true);
        assertEquals("Config saved successfully.", tapAndWait(R.id.btn_Save));
        assertEquals("587", light.config.get("smtpport"));
        assertEquals("80", light.config.get("brightness"));
        assertEquals("1", light.config.get("lightsw"));
        assertEquals("Nothing was changed.", tapAndWait(R.id.btn_Save));
    }

    @Test
    public void scannedNetworkPickedFillsTheSsid() {
        tap(R.id.btn_ScanWifi);
        // ProgressDialog is a kind of AlertDialog, so the progress dialog shown while scanning is
        // skipped until the list dialog appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Home", "Office"}, shadowOf(dialog).getItems());
        // Item 1 is Office, the second scanned network.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Office", SmartLightActivity.Ex_WlanSsid.getText().toString());
    }

    @Test
    public void connectWifiSendsTheNetwork() {
        SmartLightActivity.Ex_WlanSsid.setText("Office");
        SmartLightActivity.Ex_WlanPsw.setText("rahasia");
        assertEquals("Command was successfully sent.", tapAndWait(R.id.btn_ConctWifi));
        assertEquals("Office", light.config.get("wlanssid"));
        assertEquals("rahasia", light.config.get("wlanpsw"));
    }

    @Test
    public void commandsAreSentAndRestoreDefaultResetsTheLight() {
        // Seeding port 25 makes the restore-default command visible: afterwards the light is back
        // to 465.
        light.config.put("smtpport", "25");
        for (int button : new int[]{R.id.btn_Restart, R.id.btn_RestoreDef, R.id.btn_FixEep, R.id.btn_Update}) {
            assertEquals("Command was successfully sent.", tapAndWait(button));
        }
        assertEquals("465", light.config.get("smtpport"));
    }

    @Test
    public void unreachableLightFailsTheSaveAndExits() {
        connect();
        // With the light stopped, saving fails; the app then clears deviceFound and closes its
        // dialog.
        light.stop();
        SmartLightActivity.Ex_Smtpport.setText("587");
        assertEquals("Save config failed!", tapAndWait(R.id.btn_Save));
        assertFalse(SmartLightActivity.deviceFound);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherTaskRunningIsRefused() {
        // Any non-null task makes the app refuse a new one with the WaitTask_txt toast.
        SmartLightFunction.mSmartMonTask = new SmartLightFunction.SmartMonTask("", 0);
        assertEquals(activity.getString(R.string.WaitTask_txt), tapAndWait(R.id.btn_Restart));
    }

    @Test
    public void searchFindsTheHiddenLightAndTakesItsDhcpServerAsTarget() throws Exception {
        // With deviceFound false, Connect searches by Wi-Fi scan instead of using the known
        // target.
        SmartLightActivity.deviceFound = false;
        ScanResult hidden = new ScanResult();
        // A network with an empty SSID, identified only by the light's MAC address in lower case.
        hidden.SSID = "";
        hidden.BSSID = "a4:cf:12:00:00:01";
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte, the reverse of ipToInt below.
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1
        ShadowWifiManager wifi = shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class));
        wifi.setDhcpInfo(dhcp);
        tap(R.id.btn_Connect);
        // a network broadcast before the scan's results is not taken as them
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle(10);
        wifi.setScanResults(Arrays.asList(hidden));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(10);
        // The scan result alone sets the target MAC, before any network is joined.
        assertEquals("a4:cf:12:00:00:01", SmartLightActivity.TargetMAC);
        joinWifi("SMART-LIGHT", "127.0.0.1");
        // After joining the light's network, the app takes the DHCP server address as the target
        // IP.
        idle(1000);
        assertEquals("127.0.0.1", SmartLightActivity.Ex_TargetIp.getText().toString());
        // The command link is checked once the background task has finished and cleared
        // mSmartMonTask.
        waitFor(() -> SmartLightFunction.mSmartMonTask == null);
        assertEquals("http://127.0.0.1/command.req", SmartLightActivity.link);
    }

    @Test
    public void ipToIntPacksAnAddressWithHighOctets() throws Exception {
        // The first octet goes in the highest byte: 192, 168, 1, 1 become C0, A8, 01, 01, giving
        // 0xC0A80101.
        assertEquals(0xC0A80101, SmartLightUtils.ipToInt(InetAddress.getByName("192.168.1.1")));
    }

    @Test
    public void searchWithoutTheLightTimesOut() {
        SmartLightActivity.deviceFound = false;
        tap(R.id.btn_Connect);
        // Running the timeout runnable directly skips the real delay; it shows the time-out toast
        // and closes the search dialog.
        SmartLightActivity.mWifiScanTmOut.run();
        idle(10);
        assertEquals("Searching device time out!!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
