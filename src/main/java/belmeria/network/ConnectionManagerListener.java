/*
 * Callbacks through which ConnectionManager reports messages, link status, sequence saves and
 * sends.
 */
package belmeria.network;

public interface ConnectionManagerListener {
	void dataReceived(Object data);
	
	/**
	 * Updates alive/not alive status
	 * */
	void updateAVLstatus(boolean status);

    void saveSequence();

    void registerDataSent();
}
