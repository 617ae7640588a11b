/*
 * Runs one request to qlogd over a local socket, off the calling thread: connect, write,
 * optionally read a reply, then always close. Failures are only logged, so a caller that passed a
 * handler gets no message at all when any step fails.
 */
package com.qualcomm.logkit.settings;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.OutputStream;

/**
 * Sends one 128-byte config packet to the qlogd socket; with a handler, the 128-byte reply is
 * handed on as a ConfigPacket in message 0.
 */
public class UnixSocketSendThread extends Thread {
    private byte[] mContent;
    private Handler mHandler;

    public UnixSocketSendThread(byte[] content, Handler handler) {
        mContent = content;
        mHandler = handler;
    }

    @Override
    public void run() {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress("qlogd", LocalSocketAddress.Namespace.RESERVED));
            OutputStream out = socket.getOutputStream();
            // Exactly 128 bytes are written. A shorter content array throws here, and the
            // exception is caught and logged below.
            out.write(mContent, 0, 128);
            out.flush();
            if (mHandler != null) {
                byte[] reply = new byte[128];
                // readFully blocks until all 128 reply bytes arrive; if the stream ends early it
                // throws.
                new DataInputStream(socket.getInputStream()).readFully(reply);
                mHandler.obtainMessage(0, new ConfigPacket(reply)).sendToTarget();
            }
        } catch (Exception e) {
            Log.e("UnixSocketSendThread", "" + e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                Log.e("UnixSocketSendThread", "" + e);
            }
        }
    }
}
