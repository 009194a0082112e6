/*
 * Callbacks a socket uses to pass on received data and report a crash.
 */
package belmeria.network;

public interface SocketListener {
	void dataReceived(Object data);
	void socketCrashed();
}
