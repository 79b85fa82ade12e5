/*
 * Runs a UDP listener for a bound client: LocalBinder.start opens the socket and a named
 * background thread, receive loops until that socket closes, and stop, called by the client or by
 * onDestroy, closes it. Each datagram is split into lines, and every line with a name before '='
 * becomes its own broadcast, so one datagram can give several.
 */
package com.valbenex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valbenex.constant.BroadcastConstant;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Receives the recorder's pushes, UDP datagrams of "Type=Value" lines, and sends each line as a
 * local broadcast ACTION_DEVICE_NOTIFICATION with EXTRA.TYPE and EXTRA.VALUE.
 */
public class DeviceNotificationService extends Service {
    private static final String TAG = DeviceNotificationService.class.getSimpleName();

    /**
     * The port the recorder pushes its notifications to.
     */
    public static final int NOTIFICATION_PORT = 49130;

    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        binder.stop();
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        /**
         * Guarded by the binder's lock, so start and stop can be called from different threads.
         */
        private DatagramSocket socket = null;

        /**
         * Starts receiving on a background thread; a second call while receiving opens nothing new.
         */
        public synchronized void start() {
            if (socket != null) {
                return;
            }
            try {
                socket = new DatagramSocket(NOTIFICATION_PORT);
            } catch (SocketException e) {
                Log.e(TAG, "can not listen for device notifications: " + e);
                return;
            }
            // The thread keeps its own reference, so a stop that nulls the field and a later start
            // with a new socket do not change the socket this thread reads.
            DatagramSocket receiving = socket;
            new Thread(() -> receive(receiving), TAG).start();
        }

        /**
         * Closing the socket ends the receiving thread.
         */
        public synchronized void stop() {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    private void receive(DatagramSocket socket) {
        // One buffer is reused for every packet; a datagram longer than 1024 bytes is cut to that
        // size.
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // Closing the socket from stop makes receive throw, which ends the thread here.
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                int separator = line.indexOf('=');
                // A line without '=' (index -1) or with nothing before it (index 0) is skipped.
                if (separator <= 0) {
                    continue;
                }
                Intent intent = new Intent(BroadcastConstant.ACTION_DEVICE_NOTIFICATION);
                // Splits at the first '=', e.g. "Record=ON" gives type "Record" and value "ON",
                // and "a=b=c" gives type "a" and value "b=c"; trim also drops a trailing '\r'.
                intent.putExtra(BroadcastConstant.EXTRA.TYPE, line.substring(0, separator).trim());
                intent.putExtra(BroadcastConstant.EXTRA.VALUE, line.substring(separator + 1).trim());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }
}
