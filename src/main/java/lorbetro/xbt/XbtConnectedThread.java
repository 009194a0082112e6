/*
 * Bridges the box's Bluetooth socket and the service. The run loop on this thread blocks on the
 * input stream and passes each complete frame on. Other threads call write, which goes to the same
 * socket's output stream. cancel closes the socket, which breaks the pending read. Both the read
 * and write paths report a lost connection, so it can be reported twice.
 */
package lorbetro.xbt;

import android.bluetooth.BluetoothSocket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lorbetro.log.Log;
import lorbetro.utils.Utils;

/**
 * Runs the link to the FULL box: cuts the incoming stream into frames (see BluetoothCommand) and
 * hands each to XbtService.parseReceivedData; writes the frames the queue sends. A read or write
 * error, also the one that cancel() causes, reports the connection lost.
 */
public class XbtConnectedThread extends Thread
{
    private static final String TAG = "XBT_CONNECTED_THREAD";

    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private boolean alive = false;

    public XbtConnectedThread(BluetoothSocket socket)
    {
        Log.d(TAG, "Create ConnectedThread");
        mmSocket = socket;
        // If the socket gives no streams, the fields stay null; the error is only logged.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    public void run()
    {
        Log.i(TAG, "BEGIN ConnectedThread");
        alive = true;
        while (alive)
        {
            try {
                // Bytes before STX are skipped, so a broken frame costs only itself.
                int b = mmInStream.read();
                // The end of the stream is turned into an exception, so it leaves through the same
                // lost-connection path as a read error.
                if (b == -1)
                    throw new EOFException("Stream closed");
                if ((byte) b != BluetoothCommand.STX)
                    continue;

                byte[] length = readBytes(2);
                int len = Utils.bytes2ToInt(length[0], length[1]);
                // After STX and the two length bytes come len + 3 bytes: port, packet number, data
                // and LRC. With len 4 that is 7 bytes, in a 10-byte frame.
                byte[] rest = readBytes(len + BluetoothCommand.FRAME_OVERHEAD - 3);

                byte[] frame = new byte[len + BluetoothCommand.FRAME_OVERHEAD];
                frame[0] = (byte) b;
                frame[1] = length[0];
                frame[2] = length[1];
                System.arraycopy(rest, 0, frame, 3, rest.length);
                // The whole frame goes on, from STX to LRC.
                XbtService.parseReceivedData(frame);
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                XbtService.connectionLost();
                break;
            }
        }
    }

    /**
     * read may return fewer bytes than asked for, so it is repeated until len bytes have arrived.
     */
    private byte[] readBytes(int len) throws IOException
    {
        byte[] buf = new byte[len];
        int offset = 0;
        while (offset < len)
        {
            int n = mmInStream.read(buf, offset, len - offset);
            if (n == -1)
                throw new EOFException("Stream closed before end of frame");
            offset += n;
        }
        return buf;
    }

    public void write(byte[] buffer)
    {
        try {
            mmOutStream.write(buffer);
            // Flushed on each call, so each frame is handed to the socket at once.
            mmOutStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
            XbtService.connectionLost();
        }
    }

    public void cancel()
    {
        Log.d(TAG, "ConnectedThread - cancel()");
        // Cleared before closing, so that if the pending read returns normally, the loop still
        // stops.
        alive = false;
        try {
            mmSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }
}
