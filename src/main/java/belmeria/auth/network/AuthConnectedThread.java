/*
 * Runs a socket reader loop that splits the input stream into frames and passes each payload to
 * AuthConnectionService.parseReceivedData. A frame is read as a 2-byte header, then a 4-byte
 * length, then the remaining length−6 bytes. Any read failure ends the loop; unless cancel was
 * called first, it also reports AuthConnectionService.connectionLost. write sends raw bytes on the
 * same socket from the caller's thread. cancel clears the running flag before closing the socket,
 * so the read it unblocks exits quietly.
 */
package belmeria.auth.network;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import belmeria.utils.Utils;
import belmeria.utils.XLogger;

public class AuthConnectedThread extends Thread {

    private final String TAG = "CONNECTED_THREAD";

    private final XLogger Log = XLogger.getInstance();

    private final Socket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    /**
     * Set true when run starts and cleared by cancel. After an IOException it is checked to tell a
     * deliberate shutdown from a lost connection.
     */
    private boolean alive = false;

    public AuthConnectedThread(Socket socket) {
        Log.d(TAG, "Create ConnectedThread", true);
        mmSocket = socket;
        // If stream creation fails, the error is only logged and the stream fields stay null.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e, true);
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread", true);
        this.setName("CONNECTED THREAD");
        alive = true;
        while (alive) {
            try {
                // readPayload returns exactly the requested count or throws, so a short or closed
                // stream leaves the loop through the catch below.
                byte[] header = readPayload(2);
                int bytes = header.length;
                if ((bytes != -1) && (bytes == 2)) {
                    Log.d(TAG, "RCV HEADER = " + header.toString(), false);
                    byte[] length = readPayload(4);
                    bytes = length.length;
                    if ((bytes != -1) && (bytes == 4)) {
                        String tmp_str = "";
                        // Walks the length bytes from last to first, so the fourth byte received
                        // becomes the most significant hex digits. This matches the little-endian
                        // order AuthCommand writes. Adding 256 turns negative signed bytes into
                        // 128..255.
                        for (int i = length.length - 1; i >= 0; i--) {
                            String tmp;
                            if (length[i] < 0) {
                                tmp = Integer.toHexString(length[i] + 256);
                            } else {
                                tmp = Integer.toHexString(length[i]);
                            }
                            Log.d(TAG, "formatting string: " + tmp, false);
                            tmp_str = tmp_str + Utils.zeroPad2(tmp);
                        }

                        // Parsed as a long so all four-byte values fit. A length below 6 cannot
                        // even cover the header, and one above Integer.MAX_VALUE cannot be an
                        // array size; both end the thread through the catch.
                        long rcvLen = Long.parseLong(tmp_str, 16);
                        if (rcvLen < 6 || rcvLen > Integer.MAX_VALUE) {
                            throw new IOException("Invalid packet length: " + rcvLen);
                        }
                        int R_LEN = (int) rcvLen;

                        Log.d(TAG, "RCV LENGTH = " + R_LEN, false);
                        // The declared length counts the six header bytes already consumed. A
                        // value of 26, for example, leaves 20 payload bytes.
                        R_LEN -= 6;
                        byte[] cmd = readPayload(R_LEN);
                        Log.d(TAG, "RCV LENGTH (CMD) = " + cmd.length, false);
                        AuthConnectionService.parseReceivedData(cmd);
                    }

                }

            } catch (IOException e) {
                Log.e(TAG, "disconnected", e, true);
                // After cancel, closing the socket makes the blocked read throw. The thread then
                // stops without reporting a lost connection.
                if (!alive) break;
                AuthConnectionService.connectionLost();
                break;
            }
        }
    }

    /**
     * Returns an empty array for a length of 0. It loops because a single read may return fewer
     * bytes than asked for.
     */
    private byte[] readPayload(int len) throws IOException {
        // Reads in chunks of at most 8192 bytes and lets the output stream grow as data arrives. A
        // large declared length is therefore not allocated before its bytes have arrived.
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int n = mmInStream.read(buf, 0, Math.min(buf.length, remaining));
            if (n == -1) throw new EOFException("Stream closed before end of packet");
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void write(byte[] buffer) {
        Log.d(TAG, "ConnectionService: ConnectedThread - write()", false);
        try {
            mmOutStream.write(buffer);
            // The log line decodes the bytes with the platform default charset.
            String str = new String(buffer);
            Log.i("SCKT", str, false);
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e, true);
            AuthConnectionService.connectionLost();
        }
    }

    public void cancel() {
        Log.d(TAG, "ConnectionService: ConnectedThread - cancel()", true);
        // Cleared before the socket is closed so that run's catch block sees the cancellation.
        alive = false;
        try {
            mmSocket.shutdownInput();
            mmSocket.shutdownOutput();
            mmSocket.close();
            this.interrupt();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e, true);
        }
    }
}
