/*
 * Lazily holds one shared ChatServerConnection; dropping the reference on expiry or disconnect
 * makes the next getChatConnection build a fresh connection, whose listener thread can then be
 * started anew.
 */
package belmeria.megachat.network;

public class ChatSender
{
	public ChatSender()
	{
	}

	private static ChatServerConnection chatConnection;
	private static ChatSender thisPointer;
	public static ChatSender getInstance()
	{
		if (thisPointer == null)
		{
			thisPointer = new ChatSender();
		}
		return thisPointer;
	}

	public static ChatServerConnection getChatConnection()
	{
		if (chatConnection == null) chatConnection = new ChatServerConnection();
		return chatConnection;
	}

	public static void sessionExpired()
	{
		chatConnection = null;
	}
	public static void disconnect()
	{
		if (chatConnection != null) chatConnection.disconnectFromServer();
		chatConnection = null;
	}
}
