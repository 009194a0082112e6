/*
 * Serializes outgoing chat commands with Gson and wraps the JSON in a ChatMessageShell whose
 * payload is itself a JSON string. Each method then sends the framed bytes from a new thread,
 * through the shared connection obtained from ChatSender. PING also drains the acknowledged
 * message keys collected by ChatParser. After a successful send it echoes a typed message back to
 * the listener.
 */
package belmeria.megachat.network;

import com.google.gson.Gson;

import lorbetro.log.Log;

import belmeria.megachat.network.commands.ChatMessage;
import belmeria.megachat.network.commands.ChatMessageShell;
import belmeria.megachat.network.commands.ChatPing;
import belmeria.megachat.network.commands.Command;
import belmeria.megachat.network.commands.GetAddressees;

public class ChatCommandMaker
{
	private static final String TAG = "ChatCommandMaker";

	/**
	 * PING PONG FUNCTIONS
	 * */

	/**
	 *
	 * @param ping Ping object for dispatching
	 */
	public static void PING(final ChatPing ping)
	{
		Log.d(TAG, "chat ping");
		// Drains the pending keys: getReceivedMessages clears its list, so each key is sent once,
		// and it yields null when none are pending.
		ping.MSG_RECEIVED = ChatParser.getReceivedMessages();
		Gson gson = new Gson();
		final String cmd = gson.toJson(new ChatMessageShell(gson.toJson(ping)));
		Log.d(TAG, "SND: " +  cmd);
		// The connection is fetched on the calling thread, so the sender thread keeps this
		// instance even if ChatSender later replaces it.
		final ChatServerConnection ccs = ChatSender.getChatConnection();
		new Thread("Sender")
		{
			public void run()
			{
				if (ccs.sendData(Command.makeSndCommand(cmd)))
					if (ping.MSG != null && ping.MSG.TYPE != 0)
						ChatParser.pingFeedback(ping);
			}
		}.start();
	}

	/**
	 * GET ADDRESSEES FUNCTION
	 * */

	/**
	 *
	 * @param addresses GetAddressees object for sending
	 */
	public static void GET_ADDRESSEES(final GetAddressees addresses)
	{
		Log.d(TAG, "get addressees");
		Gson gson = new Gson();
		final String strCmd = gson.toJson(new ChatMessageShell(gson.toJson(addresses)));
		Log.d(TAG, "SND: " + strCmd);
		final ChatServerConnection ccs = ChatSender.getChatConnection();
		new Thread("Sender")
		{
			public void run()
			{
				ccs.sendData(Command.makeSndCommand(strCmd));
			}
		}.start();
	}

	/**
	 *
	 * @param cmd ChatMessage object for sending
	 */
	public static void SEND_CMD(final ChatMessage cmd)
	{
		Gson gson = new Gson();
		final String strCmd = gson.toJson(new ChatMessageShell(gson.toJson(cmd)));
		Log.d(TAG, "SND: " + strCmd);
		final ChatServerConnection ccs = ChatSender.getChatConnection();
		new Thread("Sender")
		{
			public void run() { ccs.sendData(Command.makeSndCommand(strCmd)); }
		}.start();
	}
}
