/*
 * Receives UDP packets on a background thread at the address from getUdpIp and the port udpport.
 * Messages from other hosts go to the monitor, and deviceFound is set. startListenForUDPBroadcast
 * starts a thread that loops over listenAndWaitAndThrowIntent. That method keeps one static socket
 * and creates it only when it is missing or closed. stopListen clears the loop flag and closes the
 * socket, which makes the blocked receive throw and ends the thread. restartUdp tells the error
 * handler that the stop was a planned restart, so no error is reported. onStartCommand starts
 * listening and onDestroy stops it.
 */
package com.seldelor.smartlight;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static com.seldelor.smartlight.SmartLightActivity.*;

public class UDPListenerService extends Service {

    /**
     * Shared by the listener thread and stopListen; closing it from outside is how a blocked
     * receive is interrupted.
     */
    static DatagramSocket socket;
    static Thread UDPBroadcastThread;
    static String UDP_BROADCAST = "UDPBroadcast";

    /**
     * Loop condition for the listener thread, cleared by stopListen.
     */
    private static Boolean shouldRestartSocketListen=true;

    // Waits for one UDP packet and logs it to the monitor
    private static void listenAndWaitAndThrowIntent(InetAddress broadcastIP, Integer port) throws Exception {

        // Datagrams longer than 4096 bytes are cut to fit the buffer.
        byte[] recvBuf = new byte[4096];

        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket(port, broadcastIP);
            socket.setBroadcast(true);
        }

        DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
        Log.d("TEST","Waiting for UDP broadcast");
        socket.receive(packet);

        String senderIP = packet.getAddress().getHostAddress();
        // getData returns the whole 4096-byte buffer, so a 5-byte message is followed by zero
        // bytes; trim removes them, because they count as whitespace.
        String message = new String(packet.getData()).trim();

        // Packets whose sender address equals the local IP, such as this app's own broadcasts, are
        // not shown and do not mark a device as found.
        if (!senderIP.equals(getLocalIp())) {
            addMonItm(message);
        }

        Log.d("TEST","Got UDB broadcast from " + senderIP + ", message: " + message);
        // A successful receive clears restartUdp, so a later error on this socket is reported
        // rather than treated as a restart.
        restartUdp = false;

        if (!senderIP.equals(getLocalIp())) {
            deviceFound = true;
        }
    }

    /**
     * Sends an app broadcast with action UDPBroadcast and the sender and message as extras.
     */
    private static void broadcastIntent(String senderIP, String message) {
        Intent intent = new Intent(UDP_BROADCAST);
        intent.putExtra("sender", senderIP);
        intent.putExtra("message", message);
        SmartLightCtx.sendBroadcast(intent);
    }

    static void startListenForUDPBroadcast() {
        Log.d("TEST","Starting UDP listener on port " + udpport);

        // On a restart the start message is not repeated.
        if (!restartUdp) {
            addMonItm("(APP) Start monitoring...");
        }

        shouldRestartSocketListen = true;

        UDPBroadcastThread = new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress broadcastIP = InetAddress.getByName(getUdpIp());
                    Integer port = Integer.valueOf(udpport);

                    // Each pass blocks for one packet; the loop ends when the flag is cleared or a
                    // receive throws.
                    while (shouldRestartSocketListen) {
                        listenAndWaitAndThrowIntent(broadcastIP, port);
                    }
                } catch (Exception e) {
                    // During a planned restart the error comes from the socket being closed on
                    // purpose, so only the flag is reset.
                    if (!restartUdp) {
                        addMonItm("(APP) No longer monitoring cause of error " + e.getMessage());
                        Log.d("TEST", "No longer listening for UDP broadcasts port " + udpport + " cause of error " + e.getMessage());
                    } else {
                        restartUdp = false;
                    }
                }
            }
        });
        UDPBroadcastThread.start();
    }

    static void stopListen() {
        shouldRestartSocketListen = false;

        if (socket != null)
            socket.close();
    }

    /**
     * Returns 0 while no socket has been created.
     */
    static Integer getPort() {
        if (socket == null)
            return 0;
        return socket.getLocalPort();
    }

    static InetAddress getIp() {
        if (socket == null) {
            try {
                return InetAddress.getByName("0.0.0.0");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return socket.getLocalAddress();
    }

    static boolean isEnabled() {
        // True only while a socket exists, is open and the listen loop has not been told to stop.
        return (socket != null && shouldRestartSocketListen && !socket.isClosed());
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        stopListen();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        shouldRestartSocketListen = true;
        startListenForUDPBroadcast();
        Log.d("TEST","Service started");
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
