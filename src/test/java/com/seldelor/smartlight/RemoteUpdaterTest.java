/*
 * Runs the remote-updater buttons against a local StandIns.RemoteUpdater reached through the JVM's
 * HTTP proxy properties. The tests save a config, read it back into the fields, ask for request
 * status, and write a status through SmartLightFunction.writeRmtUpdtrSts with a callback. Each
 * button's outcome is read from the toast it leaves. Failure paths are checked with a wrong
 * password and with the service stopped.
 */
package com.seldelor.smartlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

public class RemoteUpdaterTest extends AppTestBase {

    StandIns.RemoteUpdater remote;

    @Before
    public void startRemote() throws Exception {
        remote = new StandIns.RemoteUpdater(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(remote.port()));
        SmartLightActivity.Ex_RemoteId.setText("lampu1");
        SmartLightActivity.Ex_RemotePsw.setText("rahasia");
    }

    @After
    public void stopRemote() {
        remote.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Clears earlier toasts, clicks, and waits for a new toast; by then the latest dialog must be
     * closed. The toast's text is returned.
     */
    String tapAndWait(int button) {
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savedConfigIsReadBackAndItsRequestStatusShown() {
        SmartLightActivity.Ex_Smtpport.setText("2525");
        SmartLightActivity.Ex_WlanSsid.setText("Home");
        assertEquals("UPDATE REQUESTED", tapAndWait(R.id.btn_RmtSave));
        assertEquals("2525", remote.configs.get("lampu1").get("smtpport"));

        SmartLightActivity.Ex_Smtpport.setText("");
        SmartLightActivity.Ex_WlanSsid.setText("");
        activity.findViewById(R.id.btn_RmtRead).performClick();
        // firstDisplayUpd going false marks that the read reply has been put into the fields.
        waitFor(() -> !SmartLightActivity.firstDisplayUpd);
        assertEquals("2525", SmartLightActivity.Ex_Smtpport.getText().toString());
        assertEquals("Home", SmartLightActivity.Ex_WlanSsid.getText().toString());

        assertEquals("Request status: UPDATE REQUESTED", tapAndWait(R.id.btn_RmtSts));
    }

    @Test
    public void statusReplyWithQuotesReachesTheCallback() throws Exception {
        tapAndWait(R.id.btn_RmtSave);
        JSONObject[] answer = new JSONObject[1];
        // The status is URL-encoded so its quotes survive the query string; the callback's JSON
        // must still carry them in dtsts.
        SmartLightFunction.writeRmtUpdtrSts("remoteid=lampu1&status=" + URLEncoder.encode("UPDATE \"v2\" REQUESTED", "UTF-8"), json -> answer[0] = json);
        waitFor(() -> answer[0] != null);
        assertEquals("UPDATE \"v2\" REQUESTED", answer[0].optString("dtsts"));
    }

    @Test
    public void wrongPasswordShowsTheServiceError() {
        tapAndWait(R.id.btn_RmtSave);
        SmartLightActivity.Ex_RemotePsw.setText("salah");
        assertEquals("ERROR: wrong remote password", tapAndWait(R.id.btn_RmtRead));
    }

    @Test
    public void unreachableServiceStillAnswersEachCallback() {
        // With the service stopped, every button and the status writer still answer, each with an
        // error.
        remote.stop();
        assertEquals("ERROR: Write remote config failed!", tapAndWait(R.id.btn_RmtSave));
        assertEquals("ERROR", tapAndWait(R.id.btn_RmtRead));
        assertEquals("ERROR", tapAndWait(R.id.btn_RmtSts));
        JSONObject[] answer = new JSONObject[1];
        SmartLightFunction.writeRmtUpdtrSts("remoteid=lampu1&status=x", json -> answer[0] = json);
        waitFor(() -> answer[0] != null);
        assertEquals("ERROR", answer[0].optString("dtsts"));
    }
}
