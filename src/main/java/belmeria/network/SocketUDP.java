/*
 * Wraps one connected UDP DatagramSocket to a single host and port, sending byte arrays and
 * reading one datagram per waitForPackets call. Received datagrams and failures go to at most one
 * SocketListener. Each read hands the payload to dataReceived. Each caught I/O, address or
 * argument error is logged with its stack trace and then signalled through socketCrashed. The
 * socket field is the shared state: once it is null, as after close, sendData returns false and
 * waitForPackets logs and returns without reading.
 */
package belmeria.network;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import belmeria.utils.XLogger;

public class SocketUDP
{
    /**
     * Single listener slot; addSocketListener replaces any previous listener rather than adding to
     * a list.
     */
    private SocketListener socketListener;

    public void addSocketListener(SocketListener listener)
    {
        socketListener = listener;
    }
    public void processCommand(String remainStr)
    {
    }
    public void removeSocketListener()
    {
        socketListener = null;
    }

    /**
     * Data is delivered only when a listener is set and the payload is non-null; otherwise it is
     * dropped without logging.
     */
    public void fireDataReceived(final Object jObj)
    {
        if (socketListener != null)
        {
            if (jObj != null)
                socketListener.dataReceived(jObj);
        }
    }
    public void fireSocketCrashed()
    {
        if (socketListener != null)
            socketListener.socketCrashed();
    }

    private int port;

    // connection
    private DatagramSocket socket = null;
    private InetAddress ipAddress;
    private DatagramPacket packet = null;

    public SocketUDP(String ip, String portStr)
    {
        // parseInt runs outside the try, so a non-numeric port throws NumberFormatException out of
        // the constructor instead of being logged.
        port = Integer.parseInt(portStr);
        try
        {
            ipAddress = InetAddress.getByName(ip);
            socket = new DatagramSocket();

            // Connecting fixes the remote peer, so the socket exchanges datagrams only with this
            // address and port.
            socket.connect(ipAddress, port);
        }
        catch (SocketException e)
        {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            XLogger.getInstance().e("SOCKET", errors.toString(), true);
            pw.close();

            fireSocketCrashed();
        }
        catch (UnknownHostException e)
        {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            XLogger.getInstance().e("SOCKET", errors.toString(), true);
            pw.close();

            fireSocketCrashed();
        }
    }
    /**
     * Returns true only when the datagram was handed to a non-null socket. A null socket returns
     * false with no log and no crash callback, while a failed send returns false after logging and
     * firing socketCrashed.
     */
    public boolean sendData(byte[] dataStr)
    {
        try
        {
            // A new packet per call carries the whole array as payload, addressed to the same host
            // and port the socket is connected to.
            packet = new DatagramPacket(dataStr, dataStr.length, ipAddress, port);
            if (socket != null)
            {
                socket.send(packet);

                return true;
            }
            return false;
        }
        catch (UnknownHostException e)
        {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            XLogger.getInstance().e("SOCKET", errors.toString(), true);
            pw.close();

            fireSocketCrashed();

            return false;
        }
        catch (IOException e)
        {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            XLogger.getInstance().e("SOCKET", errors.toString(), true);
            pw.close();

            fireSocketCrashed();

            return false;
        }
        catch (IllegalArgumentException e)
        {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            XLogger.getInstance().e("SOCKET", errors.toString(), true);
            pw.close();

            fireSocketCrashed();

            return false;
        }
    }
    // Одна итерация чтения сокета
    public void waitForPackets()
    {
        // A null socket means setup failed or close ran; nothing is read and no crash is reported.
        if(socket == null)
        {
            Log.w("SOCKET", "waitForPackets(): Socket is NULL, skip");
            return;
        }
        Log.w("SOCKET", "Socket iteration #");
        try
        {
            // receive blocks until a datagram arrives; DatagramSocket discards bytes beyond this
            // 1024-byte buffer, so larger datagrams reach the listener truncated.
            byte[] buf = new byte[1024];
            DatagramPacket dpkt = new DatagramPacket(buf, buf.length);
            socket.receive(dpkt);
            if (dpkt.getData() != null && dpkt.getLength() != 0)
            {
                // Copying exactly getLength bytes gives the listener an array sized to the
                // datagram, e.g. a 40-byte datagram yields a 40-byte array rather than the
                // 1024-byte buffer.
                byte[] readData = new byte[dpkt.getLength()];

                Log.d("SOCKET", "Received bytes: " + dpkt.getLength());

                System.arraycopy(dpkt.getData(), 0, readData, 0, dpkt.getLength());

                fireDataReceived(readData);
            }
            else
            {
                XLogger.getInstance().e("SOCKET", "Received data is null or data length = 0", true);
            }
        }
        catch (IOException e)
        {
            // An IOException, such as the one receive throws when close runs on another thread, is
            // logged and reported as a crash.
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            e.printStackTrace(pw);
            XLogger.getInstance().e("SOCKET", errors.toString(), true);
            pw.close();

            fireSocketCrashed();
        }
    }
    // закрытие сокета
    public void close()
    {
        if(socket != null)
        {
            // Below API level 24 the socket is disconnected before closing; from 24 on only a
            // warning is logged and close alone releases it.
            if(Build.VERSION.SDK_INT < 24)
            {
                socket.disconnect();
            }
            else
            {
                XLogger.getInstance().w("SOCKET", String.format("Not disconnecting socket due to API = %d", Build.VERSION.SDK_INT));
            }
            socket.close();
        }
        // Clearing both fields makes later sendData calls return false and waitForPackets skip
        // reading.
        packet = null;
        socket = null;
    }
}
