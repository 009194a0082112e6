/*
 * Keeps one static TCP connection to the payment terminal and moves raw bytes over it.
 * connectToServer opens the socket and stores its streams, which receive and sendData then use, so
 * it must succeed before either is called. Its outcome goes back over XbtService as a
 * connection-status command with code 0, 9996 or 9997. All state is static, so every caller shares
 * the one connection until disconnectFromServer closes it.
 */
package lorbetro.dev.pos.point.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import lorbetro.dev.pos.point.PointCommandManager;
import lorbetro.dev.pos.point.commands.ConnectionRequest;
import lorbetro.utils.DataUtils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class POSServerConnection {
    private static final String TAG = "POS_SOCKET";

    /**
     * Set by connectToServer; the two streams below are taken from it and are not cleared by
     * disconnectFromServer.
     */
    private static Socket socket;
    private static InputStream inStream;
    private static OutputStream outStream;

    /**
     * Reused by every receive call; its 3000 bytes cap how much one call can return, and callers
     * get a copy of the filled part.
     */
    private static final byte[] readBuffer = new byte[3000];

    /**
     * Socket connection to POS terminal
     * For Socket communication need to connect to: SocketServer on specific port.
     *
     * @param request - connection request with connection settings.
     */
    public static void connectToServer(ConnectionRequest request) {
        try {
            socket = new Socket();
            // Both timeouts in the request are in seconds and become milliseconds here, so 10
            // gives 10000 ms; per the Socket API, zero means no limit.
            socket.connect(new InetSocketAddress(request.getIp(), request.getPort()), request.getConnectTimeout() * 1000);
            socket.setSoTimeout(request.getReceiveTimeout() * 1000); //set sockets SO_TIMEOUT

            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();

            //inform PC POS that terminal is connected and ready to receive data
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.connectionStatus(new String(request.df1), "0")));
            Log.d(TAG, "Connection established, start to listen...");

        } catch (UnknownHostException unkHost) {
            Log.e(TAG, "Unknown Host Error connecting", unkHost);

            //inform PC POS that connection fail by host error
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.connectionStatus(new String(request.df1), "9997")));
        } catch (SocketTimeoutException timeoutException) {
            // SocketTimeoutException extends IOException, so this handler must stay above the
            // IOException one to report the distinct code 9996.
            Log.e(TAG, "Socket connection timeout!", timeoutException);

            //inform PC POS that connection fail by timeout error
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.connectionStatus(new String(request.df1), "9996")));
        } catch (IOException ioe) {
            Log.e(TAG, "IO Error connecting", ioe);

            //inform PC POS that connection fail by IO error
            XbtService.sendCommand(BluetoothCommand.makeCommand((byte) 2, PointCommandManager.connectionStatus(new String(request.df1), "9997")));
        }
    }

    /**
     * Polls until maxLen bytes (cut to 3000 if larger) have arrived or timeout seconds pass, and
     * returns what was read, or an empty array. Each read asks for no more than available()
     * reports, so an idle stream gives zero-byte reads and the loop spins to the deadline instead
     * of blocking. Example: maxLen 10 with 4 then 6 bytes arriving stops after the second read and
     * returns 10 bytes.
     */
    public static byte[] receive(int timeout, int maxLen) throws Exception {
        int recvLen = 0;
        long loTO = System.currentTimeMillis() + timeout * 1000;
        int recvlen = maxLen > readBuffer.length ? readBuffer.length : maxLen;
        Log.i(TAG, "Receive max " + maxLen + " timeout " + timeout);
        Log.i(TAG, "Recvlen start " + recvlen);
        try {
            do {
                int check = inStream.available();
                int read = 0;
                // Capping at the bytes still wanted keeps the total within maxLen and inside the
                // buffer.
                if (check > recvlen) {
                    read = recvlen;
                } else {
                    read = check;
                }
                read = inStream.read(readBuffer, recvLen, read);
                if (read > 0) {
                    recvLen = recvLen + read;
                    recvlen = recvlen - read;
                }

            } while (loTO > System.currentTimeMillis() && (recvlen > 0));
            if (recvLen > 0) {
                Log.i(TAG, "Received data " + recvLen + " " + DataUtils.binToPrintable(readBuffer, 0, recvLen));
                return Arrays.copyOfRange(readBuffer, 0, recvLen);
            } else {
                Log.i(TAG, "Timeout");
                return new byte[0];
            }
        } catch (Exception ioException) {
            // Any failure, including a null stream before connectToServer has run, is rethrown
            // wrapped in a plain Exception.
            throw new Exception("Failed to receive",ioException);
        }
    }

    /**
     * Write failures are only logged; the caller gets no signal that the data was not sent.
     */
    public static void sendData(byte[] data) {
        Log.d(TAG, "sending data...");
        try {
            outStream.write(data);
        } catch (IOException ioException) {
            Log.e(TAG, "Error sending data", ioException);
        }
    }

    public static void disconnectFromServer() {
        Log.d(TAG, "disconnecting from server...");
        try {
            // Closing the socket also closes its streams; the null guard makes a repeated call do
            // nothing.
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error disconnecting from host", e);
        }
    }
}
