/*
 * Keeps one TCP connection to the configured ClickTaxi server open and reads framed messages from
 * it on this background thread. sendData connects on demand through connectToServer, which opens
 * the socket, stores its streams and starts the thread. run then reads a 2-byte start, a 4-byte
 * length, a 4-byte session id and the payload, and hands each payload to
 * ClickTaxiCommandHandler.parseData. Connect, read and write failures go through sessionExpired,
 * which clears the flags, closes the socket and notifies ClickTaxiSender. Socket, streams and
 * flags are static, so every instance shares them.
 */
package lorbetro.clicktaxi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.utils.Utils;

public class ClickTaxiServerConnection extends Thread {

    private static final String TAG = ClickTaxiServerConnection.class.getSimpleName();

    private static Socket socket;
    private static InputStream inStream;
    private static OutputStream outStream;

    /**
     * connected is true once a socket is open and the listener is started; alive keeps the read
     * loop in run going.
     */
    private static boolean connected = false, alive = false;

    /**
     * Returns true at once if a connection already exists. Otherwise it opens a new socket and, on
     * any failure, tears the session down, reports connectionProblem and returns false.
     */
    private synchronized boolean connectToServer() {
        try {
            Log.d(TAG, "Try to connect to ClickTaxi...");

            if (connected) {
                Log.w(TAG, "already connected");
                return true;
            }

            setName("CLICKTAXI_THREAD");
            socket = new Socket(XBTConfig.CLICKTAXI_SERVER_IP, XBTConfig.CLICKTAXI_SERVER_PORT);
            // A read that blocks for more than 20000 ms throws a SocketTimeoutException, an
            // IOException, which ends the loop in run through socketTimeout.
            socket.setSoTimeout(20000);

            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();

            Log.w(TAG, "CLICKTAXI_THREAD thread " + getState());


            // A Thread can be started only once, so start is called only while the state is still
            // NEW.
            if (getState() == State.NEW) {
                Log.d(TAG, "Connection established, start to listen...");
                connected = true;
                start();
            } else {
                Log.w(TAG, "already started!");
            }
            return true;

        } catch (UnknownHostException e) {
            Log.e(TAG, "Unknown Host Error connecting", e);
            sessionExpired();
            ClickTaxiCommandHandler.connectionProblem();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IO Error connecting", e);
            sessionExpired();
            ClickTaxiCommandHandler.connectionProblem();
            return false;
        }
    }


    @Override
    public void run() {

        Log.d(TAG, "run()");

        alive = true;
        connected = true;

        while (alive) {
            try {

                //read 2 bytes of start bytes (0xDD, 0xFF)
                byte[] firstBytes = new byte[2];
                // These two bytes are read and dropped without checking their values.
                readFully(firstBytes);

                byte[] lengthBytes = new byte[4];
                readFully(lengthBytes);

                // The length counts the whole frame, including the 10 header bytes read so far.
                int totalLength = Utils.byteArrayToIntHack(lengthBytes);
                Log.d(TAG, "LENGTH = " + totalLength);


                byte[] sessIDbytes = new byte[4];
                readFully(sessIDbytes);
                int sessID = Utils.byteArrayToIntHack(sessIDbytes);
                Log.d(TAG, "SSID = " + sessID);


                //2 = beginning
                // 4 = realLength bytes
                // 4 = sessId
                int realLength = totalLength - 2 - lengthBytes.length - sessIDbytes.length;
                // A totalLength of 25 leaves a 15-byte payload, and 10 leaves an empty one. Below
                // 10 the value is negative, so the session is closed and the loop stops instead of
                // allocating the array.
                if (realLength < 0) {
                    Log.e(TAG, "Invalid message length " + totalLength);
                    ClickTaxiCommandHandler.connectionProblem();
                    sessionExpired();
                    alive = false;
                    continue;
                }
                byte[] data = new byte[realLength];

                int bytesRead = 0;
                while(bytesRead < realLength){
                    int n = inStream.read(data, bytesRead, realLength-bytesRead);
                    if (n == -1)
                        throw new EOFException("Stream closed while reading message");
                    bytesRead += n;
                }

                ClickTaxiCommandHandler.parseData(data);


            } catch (IOException e) {
                // This also catches the EOFException from a closed stream and the failure caused
                // when sessionExpired closes the socket from another thread.
                Log.e(TAG, "Error listening socket", e);
                ClickTaxiCommandHandler.socketTimeout();
                sessionExpired();
                alive = false;
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "Array index fail", e);
                ClickTaxiCommandHandler.connectionProblem();
                sessionExpired();
                alive = false;
            }
        }

    }

    /**
     * read may return fewer bytes than asked for, so it loops until buf is full. A result of -1
     * means the peer closed the stream.
     */
    private void readFully(byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = inStream.read(buf, off, buf.length - off);
            if (n == -1)
                throw new EOFException("Stream closed while reading message");
            off += n;
        }
    }

    public boolean sendData(byte[] data){
        boolean isConnected = connectToServer();
        if (isConnected) {
            sendBytes(data);
            return true;
        }
        return false;
    }

    /**
     * Write errors are only logged and handled here, so sendData still returns true after a failed
     * write.
     */
    private void sendBytes(byte[] b) {
        Log.d(TAG, "sending data...");
        try {
            outStream.write(b);
        } catch (IOException e) {
            Log.e(TAG, "Error sending data", e);
            sessionExpired();
            ClickTaxiCommandHandler.connectionProblem();
        }
    }

    public synchronized void disconnectFromServer() {
        Log.d(TAG, "disconnecting from server...");

        // sessionExpired already closes the socket and sets it to null, so the block below usually
        // finds socket null.
        sessionExpired();

        try {
            if (socket != null) {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error disconnecting from host", e);
        }
    }

    /**
     * Clearing alive makes run exit after its current pass. Closing the socket makes a blocked
     * read fail at once instead of waiting for the timeout.
     */
    private synchronized void sessionExpired() {
        alive = false;
        connected = false;

        try {
            if (socket != null) {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error disconnecting from host", e);
        }

        ClickTaxiSender.sessionExpired();
    }

}
