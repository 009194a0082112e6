/*
 * Holds a TCP link to the configured server and reads framed messages from it on its own thread.
 * sendData opens the socket lazily through connectToServer, which starts the reading thread the
 * first time, and then writes the bytes. run reads each frame as a 2-byte header, a 4-byte length
 * and a payload, and passes the payload to TcpCommandHandler.parseData. The socket, streams and
 * flags are static, so every instance shares them.
 */
package lorbetro.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.utils.Utils;

public class LCardServerConnection extends Thread
{
  private static final String TAG = "CCS_SOCKET";

  /**
   * connected stops a reconnect while a link is up, and alive keeps the read loop running.
   */
  private static Socket socket;
  private static boolean connected = false;
  private static boolean alive = false;
  private static InputStream inStream;
  private static OutputStream outStream;

  private synchronized boolean connectToServer()
  {
    try
    {
      Log.d(TAG, "Try to connect to CCS...");
      if (connected)
      {
        Log.w(TAG, "already connected");
        return true;
      }
      
      setName("CCS_THREAD");
      socket = new Socket(XBTConfig.CCS_SERVER_IP, XBTConfig.CCS_SERVER_PORT);
      // Reads block for at most 60 seconds. A timeout raises an IOException that ends the read
      // loop in run.
      socket.setSoTimeout(60000);
      inStream = socket.getInputStream();
      outStream = socket.getOutputStream();

      Log.w(TAG, "CCS thread " + this.getState());
      // A Thread can be started only once, so start is called only while this instance is still
      // NEW.
      if (this.getState() == Thread.State.NEW)
      {
        Log.d(TAG, "Connection established, start to listen...");
        connected = true;
        this.start();
      }
      else
      {
        Log.w(TAG, "already started!");
      }
      return true;

    }
    catch (UnknownHostException e)
    {
      Log.e(TAG, "Unknown Host Error connecting", e);
      sessionExpired();
      TcpCommandHandler.connectionProblem();
      return false;
    }
    catch (IOException e)
    {
      Log.e(TAG, "IO Error connecting", e);
      sessionExpired();
      TcpCommandHandler.connectionProblem();
      return false;
    }
  }
  
  @Override
  public void run()
  {
    Log.d(TAG, "run()");
    alive = true;
    connected = true;
    
    int bytesRead;
    int dataSize;
    int headerSize = 2;
    int sizeSize = 4;
    int totalBytesRead = 0;
    while (alive)
    {
      try
      {
        byte[] header = new byte[headerSize];
        bytesRead = readFully(header);
        if (bytesRead == -1)
        {
          Log.w(TAG, "inStream closed! (reading header)");
          throw new IOException();
        }
        if (bytesRead != headerSize) continue;
        
        byte[] sizeBytes = new byte[sizeSize];
        bytesRead = readFully(sizeBytes);
        if (bytesRead == -1)
        {
          Log.w(TAG, "inStream closed! (reading length)");
          throw new IOException();
        }
        if (bytesRead != sizeSize) continue;

        // length is little-endian and includes header and length fields
        String sizeStr = "";
        // Bytes are converted to hex from last to first, so the highest-order byte comes first.
        // For example, 10 00 00 00 gives 00000010, a frame of 16 bytes with a 10-byte payload.
        for (int i = sizeBytes.length - 1; i >= 0; i--)
        {
          String byteStr;
          if (sizeBytes[i] < 0)
            byteStr = Integer.toHexString(sizeBytes[i] + 256);
          else
            byteStr = Integer.toHexString(sizeBytes[i]);
          sizeStr += Utils.zeroPad2(byteStr);
        }
        long frameSize = Long.parseLong(sizeStr, 16);
        // Rejects lengths below the 6 bytes of header and length fields, and payloads too large
        // for an int-sized array, since four bytes allow values up to 0xFFFFFFFF.
        if (frameSize < headerSize + sizeSize || frameSize - headerSize - sizeSize > Integer.MAX_VALUE)
        {
          Log.w(TAG, "invalid length field: " + frameSize);
          throw new IOException("invalid length field: " + frameSize);
        }
        dataSize = (int) (frameSize - headerSize - sizeSize);
        byte[] data = new byte[dataSize];
        totalBytesRead = 0;
        bytesRead = inStream.read(data);
        if (bytesRead == -1)
        {
          Log.w(TAG, "inStream closed! (reading data)");
          throw new IOException();
        }
        totalBytesRead += bytesRead;
        // A single read may return fewer bytes than asked for, so reading continues at the current
        // offset until the payload is full.
        while (totalBytesRead != dataSize)
        {
          bytesRead = inStream.read(data, totalBytesRead, dataSize - totalBytesRead);
          if (bytesRead == -1)
          {
            Log.w(TAG, "inStream closed! (reading data)");
            throw new IOException();
          }
          totalBytesRead += bytesRead;
        }
        TcpCommandHandler.parseData(data);
        
      }
      catch (IOException e)
      {
        // End of stream, a read timeout and an invalid length are all handled the same way here.
        // The handler is told, the socket is closed and the thread ends.
        Log.e(TAG, "Error listening socket", e);
        TcpCommandHandler.socketTimeout();
        disconnectFromServer();
        break;
      }
    }
  }

  private int readFully(byte[] buf) throws IOException
  {
    int total = 0;
    while (total < buf.length)
    {
      int n = inStream.read(buf, total, buf.length - total);
      if (n == -1) return -1;
      total += n;
    }
    return total;
  }

  /**
   * True means the connection was available. A failed write is reported through
   * TcpCommandHandler.connectionProblem, not through the return value.
   */
  public boolean sendData(byte[] data)
  {
    if (connectToServer())
    {
      sendBytes(data);
      return true;
    }
    return false;
  }

  private void sendBytes(byte[] data)
  {
    Log.d(TAG, "sending data...");
    try
    {
      outStream.write(data);
    }
    catch (IOException e)
    {
      Log.e(TAG, "Error sending data", e);
      sessionExpired();
      TcpCommandHandler.connectionProblem();
    }
  }

  public void disconnectFromServer()
  {
    Log.d(TAG, "disconnecting from server...");
    // Clearing alive first ends the read loop. Closing the socket also makes a read that is
    // blocked in run fail.
    sessionExpired();

    try
    {
      if (socket != null)
      {
        socket.close();
        socket = null;
      }
    }
    catch (IOException e)
    {
      Log.e(TAG, "Error disconnecting from host", e);
    }
  }
  
  private void sessionExpired()
  {
    Log.w(TAG, "sessionExpired()");
    // Once CcsSender's reference is dropped, later sends create a new connection instead of
    // reusing this finished thread.
    alive = false;
    connected = false;
    CcsSender.sessionExpired();
  }

}
