/*
 * Acts as a Bluetooth RFCOMM server on the standard Serial Port Profile UUID for one client at a
 * time, for whoever calls Open, Read, Write and Close (Hems passes it to Native.HemsStart). Open
 * blocks until a client connects, keeps its streams, tells listeners and returns the socket's
 * hashCode as a connection id. Read and Write then move bytes on that connection. Close drops the
 * connection, and Terminate additionally turns later Open calls into 500 ms sleeps.
 */
package com.alterel.trhems;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class HemsBluetoothAdapter {

    public static final String LOG_TAG = "HemsBluetoothAdapter";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mBtAdapter;

    private BluetoothSocket mSocket;
    private BluetoothServerSocket mServerSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * False until the first Open call, which only sets it and returns -1; listening begins on the
     * second call.
     */
    private boolean mInitialized;

    public interface ITerminalConnectListener {
        void onConnect(BluetoothDevice device);
    }

    private List<ITerminalConnectListener> mListeners = new ArrayList<ITerminalConnectListener>();
    /**
     * Atomic because Terminate may be called while another thread is blocked in Open.
     */
    private AtomicBoolean mTerminated = new AtomicBoolean();

    public void addListener(ITerminalConnectListener listener) {
        mListeners.add(listener);
    }
    public void removeListener(ITerminalConnectListener listener) {
        mListeners.remove(listener);
    }

    public HemsBluetoothAdapter() {
        mInitialized = false;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mSocket = null;
        mServerSocket = null;
    }

    /**
     * -1 - ошибка или подключения нет
     * иначе hashcode сокета - номер подключения
     */
    public int Open() {
        Log.d(LOG_TAG, "Open start " );
        int res = -1;
        if (mBtAdapter != null) {
            // First call: nothing is opened and -1 is returned, as also happens when the adapter
            // is disabled.
            if( mInitialized ) {
                if( mBtAdapter.isEnabled()) {
                    // After Terminate a caller that retries Open in a loop waits 500 ms per
                    // attempt and always gets -1.
                    if( !mTerminated.get() ) {
                        mServerSocket = null;
                        mSocket = null;
                        try {
                            // Open is not synchronized, so Close can run while accept is blocked;
                            // closing mServerSocket makes accept throw, which lands in the catch
                            // and returns -1.
                            BluetoothServerSocket serverSocket = this.mBtAdapter.listenUsingRfcommWithServiceRecord("", SPP_UUID);
                            mServerSocket = serverSocket;
                            Log.d(LOG_TAG, "socket accept");
                            BluetoothSocket socket = serverSocket.accept();
                            mSocket = socket;
                            Log.d(LOG_TAG, "socket accept end");
                            if (socket != null) {
                                mInputStream = socket.getInputStream();
                                mOutputStream = socket.getOutputStream();
                                // The connection id is the socket's hashCode; -1 stays the only
                                // failure value.
                                res = socket.hashCode();
                                for( ITerminalConnectListener l : mListeners ) {
                                    l.onConnect(socket.getRemoteDevice());
                                }
                            }
                            // The server socket is closed after one accept, so no second client
                            // can connect until the next Open call.
                            serverSocket.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            closeSockets();
                        }
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                mInitialized = true;
            }
        } else {
            Log.e(LOG_TAG, "No bluetooth adapter on this device");
        }

        Log.d(LOG_TAG, "Open return " + res );
        return res;
    }

    /**
     * Always returns 0; the connection is gone afterwards and Read and Write return -1 until the
     * next successful Open.
     */
    public synchronized int Close() {
        Log.d(LOG_TAG, "Close");
        closeSockets();
        Log.d(LOG_TAG, "Close end");
        return 0;
    }

    private synchronized void closeSockets() {
        Log.d(LOG_TAG, "Close mSocket " + (mSocket != null));
        // Streams are cleared before the sockets close; because this method shares the object lock
        // with Read and Write, no transfer runs halfway through.
        mInputStream = null;
        mOutputStream = null;
        if( mSocket != null ) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        Log.d(LOG_TAG, "Close mServerSocket " + (mServerSocket != null));
        if( mServerSocket != null ) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mServerSocket = null;
        }
    }

    public void Terminate() {
        mTerminated.set(true);
        Close();
    }

    /**
     * Returns size when all bytes were written, and -1 when there is no connection or the write
     * fails. size must not exceed data.length, otherwise write throws an unchecked exception that
     * is not caught here.
     */
    public synchronized int Write( byte [] data, int size ) {
        int res = -1;
        try {
            if (mOutputStream != null) {
                mOutputStream.write(data, 0, size);
                res = size;
            }
        }
         catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return res;
    }

    /**
     * Never blocks: returns 0 when available() reports nothing, the count from read(buffer)
     * otherwise, and -1 when there is no connection or an IOException occurs.
     */
    public synchronized int Read( byte [] buffer, int maxLen ) {
        int res = -1;
        try {
            if(  mInputStream != null )
            {
                if( mInputStream.available() > 0 ) {
                    res = mInputStream.read(buffer);
                } else res = 0;
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return res;
    }
}
