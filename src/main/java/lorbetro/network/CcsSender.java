/*
 * Keeps one shared LCardServerConnection, created on demand under a lock. sessionExpired only
 * drops it, while disconnect also closes its socket.
 */
package lorbetro.network;

public class CcsSender
{
  private static CcsSender thisPointer = null;
  
  private static LCardServerConnection ccsConnection = null;

  public static CcsSender getInstance()
  {
    if (thisPointer == null)
    {
      thisPointer = new CcsSender();
    }
    return thisPointer;
  }
  
  public synchronized static LCardServerConnection getCcsConnection()
  {
    if (ccsConnection == null)
    {
      ccsConnection = new LCardServerConnection();
    }
    return ccsConnection;
  }

  /**
   * Once the reference is dropped, the next getCcsConnection builds a fresh connection thread.
   */
  public static void sessionExpired()
  {
    ccsConnection = null;
  }

  public static void disconnect()
  {
    if (ccsConnection != null)
    {
      ccsConnection.disconnectFromServer();
    }
    ccsConnection = null;
  }

}
