/*
 * Runs a background loop that, every ten seconds, either requests the message archive until one
 * arrives or sends a ping as the configured login. Stopping clears the loop's flag, interrupts its
 * sleep and disconnects.
 */
package belmeria.megachat.network;

import lorbetro.log.Log;

import belmeria.megachat.config.MegaChatConfig;
import belmeria.megachat.network.commands.ChatPing;

public class ChatSynchronizator
{
	private final String TAG = ChatSynchronizator.class.getSimpleName();
	private PingThread pingThread;

	//************* Synch functions *******************

	public void startChatSynchronization()
	{
		Log.i(TAG, "starting chat synchronization...");
		pingThread = new PingThread();
		pingThread.start();
	}


	public void stopChatSynchronization()
	{
		Log.i(TAG, "stopping chat synchronization...");
		if (pingThread != null)
		{
			pingThread.stopPing();
			// The interrupt wakes the sleep early; the exception is caught, and the loop then sees
			// isAlive false and ends.
			pingThread.interrupt();
			pingThread = null;
		}
		ChatSender.disconnect();
	}

	private class PingThread extends Thread
	{
		private final int TIMEOUT = 10000;
		private boolean isPingOn = false, isAlive = false;

		public PingThread()
		{
			this.setName("CHAT_PING");
			isAlive = true;
			isPingOn = true;
		}
		public void pause() { isPingOn = false; }
		public void unpause() {
			isPingOn = true;
		}
		public void stopPing()
		{
			isPingOn = false;
			isAlive = false;
		}

		@Override
		public void run()
		{
			while (isAlive)
			{
				// getArchive returns true when it sent an archive request, so no ping goes out in
				// that cycle.
				if (!ChatParser.getArchive())
				{
					ChatPing ping = new ChatPing();
					ping.FROM_OPERATOR = false;
					ping.SENDER = MegaChatConfig.login;
					ChatCommandMaker.PING(ping);
				}
				try
				{
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
