/*
 * Prepares a FileReceiver on its own thread. It binds a UDP socket on a free port, starts the
 * keep-alive sender with a 5-second cutoff, and then launches the PacketReceiver thread.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.net.DatagramSocket;
import java.util.Timer;
import java.util.TimerTask;

final class ReceiverStarter implements Runnable {
    final FileReceiver receiver;

    ReceiverStarter(FileReceiver receiver) {
        this.receiver = receiver;
    }

    // creates the socket for the FileReceiver and starts the receiver
    @Override
    public final void run() {
        try {
            Log.d("Mkhan", "Creating and connecting socket");
            receiver.socket = null;

            // Example: a random value of 12345 gives 30000 + 345 = 30345 as the first port tried.
            int port = 30000 + NumberFormatter.getRandomNumber() % 1000;
            int count = 0;
            // try consecutive ports until one can be bound
            while (receiver.socket == null) {
                try {
                    receiver.socket = new DatagramSocket(port + count++);
                    // This one-second timeout drives the receiver's 30-timeout limit and its
                    // request resends.
                    receiver.socket.setSoTimeout(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Log.i("Mkhan", "Socket Created at : " +
                    receiver.socket.getLocalSocketAddress().toString());

            receiver.keepAliveRunning = true;
            receiver.keepAliveThread.start();
            receiver.timer = new Timer();
            // If no packet has arrived within 5 seconds, the keep-alive thread is stopped anyway.
            receiver.timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    receiver.keepAliveRunning = false;
                    if (receiver.timer != null) {
                        receiver.timer.cancel();
                        receiver.timer = null;
                    }
                }

            }, 5000);
            // The inner-class instance uses this receiver's socket, window and flags. It starts
            // only after the socket exists, because its loop reads from the socket at once.
            receiver.receiverThread = new Thread(receiver.new PacketReceiver(receiver.file));

            receiver.receiverThread.start();

        } catch (Exception ex) {
            Log.e("Mkhan37", "Socket exeption inside Start receiving function");
            ex.printStackTrace();
        }

    }
}
