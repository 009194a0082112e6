package lorbetro.xbt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import lorbetro.log.Log;

/**
 * Opens an RFCOMM (serial port profile) socket to the box, retrying every 5000 ms until it
 * connects or cancel() is called, then hands the socket to XbtService.
 */
public class XbtReconnectThread extends Thread
{
    private static final String TAG = "XBT_RECONNECT_THREAD";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int RECONNECT_INTERVAL = 5000;

    private final BluetoothDevice mmDevice;
    private BluetoothSocket mmSocket;
    private boolean alive = false;
    private boolean cancel = false;

    public XbtReconnectThread(BluetoothDevice device)
    {
        mmDevice = device;
    }

    @Override
    public void run()
    {
        alive = true;

        while (alive)
        {
            try {
                Log.d(TAG, "RECONNECTING...");
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until connected or failed; cancel() closes this socket, which makes a
                // pending connect() throw.
                mmSocket.connect();
                // The loop ends only this way or through cancel().
                alive = false;
            } catch (IOException e) {
                Log.e(TAG, "RECONNECT FAILED", e);
                try {
                    if (mmSocket != null)
                        mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "SOCKET CLOSING FAILED", e2);
                }
                mmSocket = null;
                try {
                    sleep(RECONNECT_INTERVAL);
                } catch (InterruptedException e1) {
                    // An interrupt only shortens the wait; the loop goes on until it connects or
                    // cancel() is called.
                    Log.e(TAG, "Error", e1);
                }
                continue;
            }

            // Reached only after a successful connect; after cancel() mmSocket may be null, but
            // then it is not handed over.
            break;
        }
        // Cleared under the lock of reconnect(), connected() and stop(), so connected() does not
        // cancel (and close) the socket this thread has just opened; a newer thread is left alone.
        synchronized (XbtService.getInstance()) {
            if (XbtService.reconnectThread == this)
                XbtService.reconnectThread = null;
        }

        // After cancel() the opened socket is not handed over.
        if (!cancel)
            XbtService.connectionEstablished(mmSocket, mmDevice);
    }

    public void cancel()
    {
        Log.w(TAG, "ReconnectThread - cancel()");
        cancel = true;
        alive = false;
        // Read once, because run() may set the field to null between the check and close().
        BluetoothSocket socket = mmSocket;
        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
    }
}
