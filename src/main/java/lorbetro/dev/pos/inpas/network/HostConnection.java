/*
 * Keeps a single static TCP connection to a host and buffers what it receives until the command
 * manager asks for it. connectToServer opens the socket, reports the outcome through
 * InpassCommandManager.hostConnectDisconnect and starts a listener thread, which appends each
 * chunk read from the socket to a shared receive buffer. A caller later pulls the whole buffer
 * with obtainReceivedData, which hands it to InpassCommandManager.hostReceivedData and empties it.
 * sendData and disconnectFromServer report their outcomes to the same manager, so results come
 * back through callbacks rather than return values.
 */
package lorbetro.dev.pos.inpas.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

import lorbetro.dev.pos.inpas.InpassCommandManager;
import lorbetro.log.Log;
import lorbetro.utils.Utils;

public class HostConnection {

    private static final String TAG = "HostConnection";

    /**
     * Shared by the static methods; sendData and the listener use the streams, so connectToServer
     * must have succeeded before either runs.
     */
    private static Socket socket;
    private static InputStream inStream;
    private static OutputStream outStream;

    private static final byte[] readBuffer = new byte[3000];
    private static boolean alive = false;

    /**
     * Filled by the listener thread between calls to obtainReceivedData; receivedDataOffset is
     * both the count of valid bytes and the next write position.
     */
    private static byte[] receivedData = new byte[3000];
    private static int receivedDataOffset = 0;

    public static void connectToServer(String ip, int port) {
        try {
            Log.d(TAG, String.format(Locale.getDefault(), "Connecting to %s:%d", ip, port));

            socket = new Socket(ip, port);
            // A read that waits more than 15 seconds with no data throws SocketTimeoutException,
            // which ends the listener loop.
            socket.setSoTimeout(15000);

            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();

            // Success is reported before the listener thread starts, so incoming bytes may wait in
            // the socket until that thread's first read.
            InpassCommandManager.hostConnectDisconnect(true);
            Log.d(TAG, "Connection established, start to listen...");
            new Thread("Host listening thread") {
                public void run() {
                    startListen();
                }
            }.start();
        }
        catch (UnknownHostException uhe) {
            Log.e(TAG, "Unknown Host Error connecting", uhe);
            InpassCommandManager.hostConnectDisconnect(false);
        }
        catch (IOException ioe) {
            Log.e(TAG, "IO Error connecting", ioe);
            InpassCommandManager.hostConnectDisconnect(false);
        }
    }

    /**
     * Starts a new listener on the streams that are already open, for example after a timeout
     * ended the previous one; it does not reconnect.
     */
    public static void listen() {
        Log.d(TAG, "start to listen...");
        new Thread("Host listening thread") {
            public void run() {
                startListen();
            }
        }.start();
    }

    private static void startListen() {
        int numRead;
        byte[] data;
        // Checked only at the top of each pass, so clearing it cannot interrupt a read that is
        // already blocked.
        alive = true;

        while (alive) {
            try {
                // Each read returns at most 2041 bytes, fewer than the 3000-byte receive buffer,
                // so one chunk always fits when the buffer is empty.
                data = new byte[2041];
                numRead = inStream.read(data);
                // At end of stream read returns -1 and the loop stops listening.
                if (numRead != -1) {
                    Log.d(TAG, "RECL = " + numRead);
                    byte[] dataReceived = new byte[numRead];

                    System.arraycopy(data, 0, dataReceived, 0, numRead);

                    Log.d(TAG, "RCV: [" + dataReceived.length + "] " + Utils.binToPrintable(dataReceived));

                    dataAvailable(dataReceived);

                    // Pauses 1.5 seconds after each chunk; bytes that arrive meanwhile stay in the
                    // socket and come back together on the next read.
                    try {Thread.sleep(1500);}
                    catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                }
                else {
                    Log.d(TAG, "End of stream, stop listening");
                    break;
                }
            }
            catch (SocketTimeoutException ste) {
                // A 15-second silence ends listening until listen is called again.
                Log.e(TAG,  "TIMEOUT!", ste);
                break;
            }
            catch (IOException ioe) {
                Log.e(TAG, "Error listening socket", ioe);
                break;
            }
        }
    }

    private static void dataAvailable(byte[] data) {
        Log.i(TAG, String.format(Locale.getDefault(), "Data available: %d", data.length));
        // A chunk that does not fit is dropped whole, not truncated: with 2000 bytes stored and
        // 1200 arriving, 1200 > 1000 free, so nothing is copied and the offset stays 2000.
        if (data.length > receivedData.length - receivedDataOffset) {
            Log.e(TAG, String.format(Locale.getDefault(), "Receive buffer full (%d of %d bytes used), dropping %d bytes",
                    receivedDataOffset, receivedData.length, data.length));
            return;
        }
        System.arraycopy(data, 0, receivedData, receivedDataOffset, data.length);
        receivedDataOffset += data.length;
    }

    /**
     * Delivers everything buffered so far as one array and resets the buffer, so the next response
     * starts at offset zero; with nothing buffered it reports failure with null.
     */
    public static void obtainReceivedData() {
        if (receivedDataOffset != 0) {
            // single EOT byte
            if (receivedDataOffset == 1 && receivedData[0] == 4) {
                receivedDataOffset = receivedDataOffset;
            }
            // copyOfRange takes exactly the receivedDataOffset valid bytes and leaves out any
            // stale bytes beyond them.
            InpassCommandManager.hostReceivedData(true, Arrays.copyOfRange(receivedData, 0, receivedDataOffset));
            receivedDataOffset = 0;
        }
        else {
            Log.e(TAG, "No data available!");
            InpassCommandManager.hostReceivedData(false, null);
        }
    }

    /**
     * Writes the whole array and reports true, or false if the write throws; outStream must have
     * been opened by connectToServer.
     */
    public static void sendData(byte[] data) {
        Log.d(TAG, "sending data...");
        try {
            Log.d(TAG, "DATA = [" + data.length + "] " + Utils.binToPrintable(data));
            outStream.write(data);
            InpassCommandManager.confirmationDataSent(true);
            
        }
        catch(IOException ioe) {
            Log.e(TAG, "Error sending data", ioe);
            InpassCommandManager.confirmationDataSent(false);
        }
    }

    public static void disconnectFromServer() {
        Log.d(TAG, "disconnecting from server...");
        // Clearing the flag stops the listener at its next pass; the close below also makes a
        // blocked read throw, which ends the loop through its catch.
        alive = false;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }

            // A successful disconnect reports true through the same callback as a successful
            // connect, and a call with no open socket also counts as success.
            InpassCommandManager.hostConnectDisconnect(true);
        }
        catch (IOException e) {
            Log.e(TAG, "Error disconnecting from host", e);
            InpassCommandManager.hostConnectDisconnect(false);
        }
    }
}
