/*
 * Turns phone call state changes into app feedback. On ringing it shows a toast, requests a short
 * light flash over UDP, and sends a local "Msg" broadcast whose title is the caller's contact
 * name. Off-hook and idle only toggle a flag and show toasts.
 */
package com.seldelor.smartlight;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class SmartLightPhoneListener extends PhoneStateListener
{
    /**
     * Set on off-hook and cleared on idle, so the idle toast appears only after a call was
     * answered or placed, not after an unanswered ring.
     */
    private boolean onCall = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                Toast.makeText(SmartLightActivity.SmartLightAct, incomingNumber + " calls you", Toast.LENGTH_LONG).show();
                    Intent msgrcv = new Intent("Msg");
                    msgrcv.putExtra("package", "incallui");
                    msgrcv.putExtra("ticker", "");
                    // getContactFixName yields "" when no stored number matches the caller exactly
                    // after normalization.
                    msgrcv.putExtra("title", SmartLightPhoneAndMessage.getContactFixName(incomingNumber));
                    msgrcv.putExtra("text", "");

                //        short flash on the light
                    SmartLightActivity.sendUdp("", "?shortflash=30");
                    LocalBroadcastManager.getInstance(SmartLightActivity.SmartLightCtx).sendBroadcast(msgrcv);
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Toast.makeText(SmartLightActivity.SmartLightAct, "on call...", Toast.LENGTH_LONG).show();

                    onCall = true;
                break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if (onCall)
                    {
                        Toast.makeText(SmartLightActivity.SmartLightAct, "restart app after call", Toast.LENGTH_LONG).show();

                        onCall = false;
                    }
                break;

                default: break;
            }
        }

}
