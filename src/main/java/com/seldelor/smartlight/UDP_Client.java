/*
 * Sends the Message field as one UDP broadcast datagram to getUdpIp at port udpport, off the main
 * thread through an AsyncTask. Each UdpSend call creates a new task and a new socket, and closes
 * the socket in finally whether or not the send worked. Errors are printed, not thrown, so the
 * caller gets no sign of failure.
 */
package com.seldelor.smartlight;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.seldelor.smartlight.SmartLightActivity.getUdpIp;
import static com.seldelor.smartlight.SmartLightActivity.udpport;

public class UDP_Client {

    /**
     * Must be set before UdpSend; if it is null, getBytes throws, the catch prints the error and
     * nothing is sent.
     */
    public String Message;
    private AsyncTask<Void, Void, Void> async_client;

    /* Sends Message as a UDP broadcast in the background */
    @SuppressLint("NewApi")
    public void UdpSend() {
        async_client = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DatagramSocket ds = null;
                try {
                    // Local port is 100 below the target port, shared by sends that run at once
                    ds = new DatagramSocket(null);
                    ds.setReuseAddress(true);
                    // For example, if udpport is "5000", the socket binds local port 4900 and
                    // sends to port 5000; reuse is enabled before bind so sends running at once
                    // can share that port.
                    ds.bind(new InetSocketAddress((Integer.parseInt(udpport)) -100));

                    // Encoded with the platform's default charset.
                    byte[] data = Message.getBytes();
                    DatagramPacket dp = new DatagramPacket(data, data.length, InetAddress.getByName(getUdpIp()), (Integer.parseInt(udpport)));
                    ds.setBroadcast(true);
                    ds.send(dp);

                    Log.d("TEST", "UDP Send Broadcast Message \"" + Message + "\" to \"" + getUdpIp() + "\".");

                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    if (ds != null) {
                        ds.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        };

        // From API 11 executeOnExecutor with the thread pool lets several sends run at once; older
        // versions fall back to execute.
        if (Build.VERSION.SDK_INT >= 11)//honeycomb
            async_client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            async_client.execute();
    }
}
