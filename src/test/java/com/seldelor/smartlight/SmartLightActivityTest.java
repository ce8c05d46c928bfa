/*
 * Checks that launching the activity wires up its parts: the speech engine, the Wi-Fi state
 * receiver, the phone state listener and the started UDPListenerService. It then checks that the
 * handler poll calls a waiting ClassCall, that recognized speech reaches the command table, and
 * that the phone listener's message is spoken.
 */
package com.seldelor.smartlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class SmartLightActivityTest extends AppTestBase {

    @Test
    public void launchCreatesAndConnectsTheParts() {
        assertNotNull(SmartLightActivity.tts);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getReceiversForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).get(0) instanceof SmartLightWifiReceiver);
        assertTrue(shadowOf(activity.getSystemService(TelephonyManager.class)).getListener() instanceof SmartLightPhoneListener);
        assertEquals(UDPListenerService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // the poll runs the waiting handler
        SmartLightActivity.classcall = new ClassCall() {
            @Override
            public void getData() {
                SmartLightActivity.classcall = null;
            }
        };
        // After 200 ms of looper time the poll has called getData, whose override clears the
        // field, so null shows the call happened.
        idle(200);
        assertEquals(null, SmartLightActivity.classcall);
        // the recognizer's listener reaches the command table
        say("apa kabar");
        assertEquals("Maaf, Lia tidak mengerti maksud kamu, silahkan ulangi lagi.", spoken());
        // "Msg" from the phone listener is spoken
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "0811");
        // A ringing call from a number with no contact gets the generic spoken reply after 100 ms.
        idle(100);
        assertEquals("Ada telepon masuk.", spoken());
    }
}
