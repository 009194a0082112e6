/*
 * Manages the TCP link to the chat server as a thread. sendData connects on demand and writes a
 * frame; on the first connect it also starts run, which reads length-prefixed frames and passes
 * each body to ChatParser. Socket, streams and the connected and alive flags are static, so every
 * instance shares them. Any connect, send or read error clears both flags and tells ChatSender to
 * drop this instance, so the next send goes through a new one.
 */
package belmeria.megachat.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import lorbetro.log.Log;
import lorbetro.utils.DataUtils;
import lorbetro.utils.Utils;

import belmeria.megachat.config.MegaChatConfig;

public class ChatServerConnection extends Thread
{
	private final String TAG = ChatServerConnection.class.getSimpleName();
	private static boolean connected, alive;
	private static OutputStream outStream;
	private static InputStream inStream;
	private static Socket socket;

	/**
	 * Establishes connection to the CHAT server
	 */
	private synchronized boolean connectToServer()
	{
		try
		{
			Log.d(TAG, "Try to connect to MEGACHAT...");
			if (connected)
			{
                Log.w(TAG, "already connected");
				return true;
			}
			socket = new Socket(MegaChatConfig.ipAddress, MegaChatConfig.port);
			// Reads block for at most 60 seconds; a silent server then raises
			// SocketTimeoutException, an IOException, which ends the read loop.
			socket.setSoTimeout(60000); //60 seconds
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();

			this.setName("CHAT_THREAD");
            Log.w(TAG, "CHAT thread " + getState());
            // A Thread can be started only once, so start runs only while this thread is still in
            // NEW state.
            if (getState() == State.NEW)
            {
                Log.d(TAG, "Connection established, start to listen...");
                connected = true;
                start();
            }
            else
                Log.w(TAG, "already started!");

		} catch (UnknownHostException e)
		{
			Log.e(TAG, "Unknown Host Error connecting", e);
			sessionExpired();
			ChatParser.connectionProblem();
			return false;
		}
		catch (IOException e)
		{
			Log.e(TAG, "IO Error connecting", e);
			sessionExpired();
			ChatParser.connectionProblem();
			return false;
		}
		return true;
	}

	/**
	 *****************  Process response from the CHAT SERVER
	 */

	@Override
	public void run() {
        alive = true;

        connected = true;
        while (alive) {
            try {  //it will be blocked here if nothing is in the inputStream

                // The two header bytes are read to advance the stream but are used only in logs.
                byte[] header = new byte[2];

                new DataInputStream(inStream).readFully(header);

                // 4-byte little-endian packet length, including the 6 header bytes
                byte[] arrlen = new byte[4];
                new DataInputStream(inStream).readFully(arrlen);

                // Builds a hex string from the last byte to the first, adding 256 to negative
                // signed bytes (-16 becomes f0); e.g. bytes 10 00 00 00 give "00000010", which is
                // 16, leaving 10 body bytes after subtracting 6.
                String strlen = "";
                for (int i = arrlen.length - 1; i >= 0; i--) {
                    if (arrlen[i] < 0)
                        strlen += Utils.zeroPad2(Integer.toHexString(256 + arrlen[i]));
                    else
                        strlen += Utils.zeroPad2(Integer.toHexString(arrlen[i]));
                }

                long packetLen = Long.parseLong(strlen, 16) - 6;
                // Rejects totals under 6 and anything too large for an int-sized array before
                // allocating.
                if (packetLen < 0 || packetLen > Integer.MAX_VALUE)
                    throw new IOException("Invalid packet length: " + (packetLen + 6));
                int len = (int) packetLen;
                byte[] rest;
                try {
                    rest = new byte[len];
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "Out of memory!", e);
                    Log.e(TAG, "header = " + DataUtils.binToPrintable(header));
                    Log.e(TAG, "length = " + DataUtils.binToPrintable(arrlen));
                    Log.e(TAG, "String HEX: " + strlen);
                    Log.e(TAG, "calculated length = " + (len + 6));
                    throw new IOException("Cannot allocate packet buffer", e);
                }
                int t = 0;
                // read may return fewer bytes than asked, so this loops until the whole body is
                // in; -1 means the stream ended mid-frame.
                while (t < len) {
                    int r = inStream.read(rest, t, len - t);
                    if (r == -1)
                        throw new IOException("Stream closed before end of packet");
                    t += r;
                }

                ChatParser.parseData(rest);
            } catch (IOException e) {
                Log.e(TAG, "Error listening socket", e);
                ChatParser.socketTimeout();
                // Any read failure, including the timeout, ends this thread for good; reading
                // resumes only through a new instance on the next send.
                sessionExpired();
                break;
            }
        }
    }

	public boolean sendData(byte[] data)
	{
		// Connects lazily on each send; connectToServer returns at once when already connected.
		if (connectToServer()) return sendBytes(data);
		else
			return false;
	}

	private boolean sendBytes(byte[] data)
	{
		try
		{
			outStream.write(data);
			return true;
		} catch (IOException e)
		{
			Log.e(TAG, "Error sending data", e);
			sessionExpired();
			ChatParser.connectionProblem();
			return false;
		}
	}

	public void disconnectFromServer() {
        Log.d(TAG, "disconnecting from server...");
        // Flags are cleared first, so the read loop exits when the closed socket makes its read
        // fail.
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

	private void sessionExpired() {
        alive = false;
        connected = false;
        ChatSender.sessionExpired();
    }
}
