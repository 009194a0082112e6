/*
 * Keeps one TCP link to the bank host in static fields and relays data between it and the ECR over
 * Bluetooth. connectToServer opens the link, reports the result to the ECR as a HemsConnectResult,
 * and starts a thread that forwards each chunk read from the host inside a HemsSocketMessage.
 * sendData needs a prior successful connect. disconnectFromServer clears alive so the listener
 * stops without reporting a host drop.
 */
package lorbetro.dev.pos.fd.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.dev.pos.fd.hems.HemsConnectResult;
import lorbetro.dev.pos.fd.hems.HemsSocketMessage;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class ServerConnection {

    private static final String TAG = "FD_SOCKET";
    private static Socket socket;
    private static InputStream inStream;
    private static OutputStream outStream;
    private static final byte[] readBuffer = new byte[3000];
    private static boolean alive = false;

    /**
     * dest is a raw 4- or 16-byte IP address; any other length makes getByAddress throw
     * UnknownHostException, which is reported to the ECR as no connection. Connecting waits up to
     * 12000 ms.
     */
    public static void connectToServer(final byte[] dest, final int port) {

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByAddress(dest), port), 12000);
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
            // send CONNECTED STATUS MESSAGE to ECR
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte)2,
                    (new HemsConnectResult(HemsConfig.BANK_DEST_IND, (byte)0x00, HemsConnectResult.STATE_CONNECTED)).getBytes()));
            Log.d(TAG, "Connection established, start to listen...");
            // Start a new thread to listen
            Thread listenThread = new Thread("Host listening thread") {
                public void run() {
                    startListen();
                }
            };
            // The CONNECTED status has already gone to the ECR, so forwarded host data follows it.
            listenThread.start();

        } catch (UnknownHostException e) {
            Log.e(TAG, "Unknown Host Error connecting", e);
            // send DISCONNECTED ERROR MESSAGE to ECR
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte)2,
                    (new HemsConnectResult(HemsConfig.BANK_DEST_IND, (byte)0x00, HemsConnectResult.STATE_NO_CONNECTION)).getBytes()));
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Socket timeout connecting", e);
            // send DISCONNECTED ERROR MESSAGE to ECR
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte)2,
                    (new HemsConnectResult(HemsConfig.BANK_DEST_IND, (byte)0x00, HemsConnectResult.STATE_NO_CONNECTION)).getBytes()));
        } catch (IOException e) {
            Log.e(TAG, "IO Error connecting", e);
            // send DISCONNECTED ERROR MESSAGE to ECR
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte)2,
                    (new HemsConnectResult(HemsConfig.BANK_DEST_IND, (byte)0x00, HemsConnectResult.STATE_NO_CONNECTION)).getBytes()));
        }
    }

    private static void startListen() {

        alive = true;
        while(alive) {
            try {
                byte[] rcv = new byte[2041];
                // A read returns up to 2041 bytes of whatever has arrived, so a chunk may hold
                // part of a host message or several; chunks go out as read.
                int recl = inStream.read(rcv);
                if(recl == -1) {
                    Log.w(TAG, "inStream closed!");
                    // End of stream is turned into an IOException so it takes the same
                    // disconnect-and-report path as a read error.
                    throw new IOException();
                }
                Log.d(TAG, "RECL = "+recl);
                byte[] response = new byte[recl];
                System.arraycopy(rcv, 0, response, 0, recl);
                Log.d(TAG, "RCV: [" + response.length + "] " + Utils.binToPrintable(response));
                // send response to ECR
                XbtService.sendCommand(BluetoothCommand.makeCommand((byte)2,
                        (new HemsSocketMessage(HemsConfig.getBankSocketNum(), response)).getBytes()));
                try {
                    // Data arriving during this 1500 ms pause waits in the socket buffer for the
                    // next read.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "TIMEOUT!", e);
                break;
            } catch (IOException e) {
                Log.e(TAG, "Error listening socket", e);
                // When disconnectFromServer closed the socket, the blocked read throws with alive
                // already false, so no DISCONNECTED_HOST is sent. Only a failure while alive
                // closes the socket here and reports the host drop.
                if(alive) {
                    disconnectFromServer();
                    // send DISCONNECTED ERROR MESSAGE to ECR
                    XbtService.sendCommand(BluetoothCommand.makeCommand((byte)2,
                            (new HemsConnectResult(HemsConfig.BANK_DEST_IND, (byte)0x00, HemsConnectResult.STATE_DISCONNECTED_HOST)).getBytes()));
                }
                break;
            }
        }
    }

    public static void sendData(byte[] data) {
        Log.d(TAG, "sending data...");
        try {
            Log.d(TAG, "DATA = [" + data.length + "] " + Utils.binToPrintable(data));
            // outStream is null before the first connect. After a disconnect it is the closed
            // stream, and the IOException is only logged.
            outStream.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Error sending data", e);
        }
    }

    public static void disconnectFromServer() {
        Log.d(TAG, "disconnecting from server...");
        // Clearing alive before close lets the listener, woken by the closed socket, treat the
        // close as requested.
        alive = false;
        try {
            if(socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error disconnecting from host", e);
        }
    }
}
